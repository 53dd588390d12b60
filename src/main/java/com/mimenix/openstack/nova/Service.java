/*
 * Reads the Nova os-services listing. The constructor appends "/os-services" to a copy of the base
 * URL. getServiceList sends a GET through a new HttpRequest and turns each element of the
 * "services" array into a Service that holds only the listed fields, and getServiceByHost filters
 * that list by host name.
 */
package com.mimenix.openstack.nova;

import com.dorleLor.LoggerTool;
import com.mimenix.openstack.HttpClient.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

public class Service
{

	private String binary;
	private String host;
	private String zone;
	/**
	 * Filled from the reply's "state" key, not from a "status" key.
	 */
	private String status;
	/**
	 * Kept as the raw updated_at string, with no date parsing.
	 */
	private String updatedAt;
	/**
	 * Null when the reply's disabled_reason is JSON null.
	 */
	private String disabledReason;
	private HttpRequest httpRequest;
	private Map<String, String> header = new HashMap<String, String>();
	private StringBuilder url;

	public Service()
	{

	}

	public Service(HttpRequest httpRequest, Map<String, String> header, StringBuilder url)
	{
		StringBuilder urlTemp = new StringBuilder(url);
		this.header = header;
		this.url = urlTemp.append("/os-services");
		this.httpRequest = httpRequest;
	}

	public List<Service> getServiceList() throws Exception
	{
		// A new client replaces any passed to the constructor before each listing.
		this.httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(this.url);
		String response = this.httpRequest.httpGet(urlTemp.toString(), this.header);
		List<Service> serviceList = new ArrayList<Service>();

		try
		{
			serviceList = this.parseServiceList(response);
		}
		catch (JSONException e)
		{
			LoggerTool.m_logger.error(response);
			throw e;
		}

		return serviceList;
	}

	/**
	 * Fetches the full list on every call and keeps the services whose host equals the argument
	 * exactly, case included. If nothing matches, it logs an error and returns an empty list, not
	 * null.
	 */
	public List<Service> getServiceByHost(String host) throws Exception
	{
		List<Service> services = this.getServiceList();
		List<Service> serviceHost = new ArrayList<Service>();

		// Only records whether any match was seen, for the log line below; it does not count
		// matches.
		int found = 0;

		for (int i = 0; i < services.size(); i++)
		{
			if (services.get(i).getHost().equals(host))
			{
				found = 1;
				serviceHost.add(services.get(i));
			}
		}

		if (found == 0)
		{
			LoggerTool.m_logger.error("Cannot find this host: " + host);
		}

		return serviceHost;
	}

	private List<Service> parseServiceList(String response) throws Exception
	{
		List<Service> serviceList = new ArrayList<Service>();
		JSONObject json = JSONObject.fromObject(response);
		JSONArray servicesObject = json.getJSONArray("services");

		for (int i = 0; i < servicesObject.size(); i++)
		{
			JSONObject serviceObject = servicesObject.getJSONObject(i);
			Service service = this.parseService(serviceObject);
			serviceList.add(service);
		}

		return serviceList;
	}

	private Service parseService(JSONObject serviceObject) throws Exception
	{
		Service service = new Service();
		service.setBinary(serviceObject.getString("binary"));
		// JSONUtils.isNull catches a JSON null so that the field becomes Java null rather than a
		// string form of null.
		service.setDisabledReason(JSONUtils.isNull(serviceObject.get("disabled_reason")) ? null : serviceObject.getString("disabled_reason"));
		service.setHost(serviceObject.getString("host"));
		service.setStatus(serviceObject.getString("state"));
		service.setUpdatedAt(serviceObject.getString("updated_at"));
		service.setZone(serviceObject.getString("zone"));

		return service;
	}

	public String getBinary()
	{
		return binary;
	}

	public void setBinary(String binary)
	{
		this.binary = binary;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getZone()
	{
		return zone;
	}

	public void setZone(String zone)
	{
		this.zone = zone;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getUpdatedAt()
	{
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt)
	{
		this.updatedAt = updatedAt;
	}

	public String getDisabledReason()
	{
		return disabledReason;
	}

	public void setDisabledReason(String disabledReason)
	{
		this.disabledReason = disabledReason;
	}

}
