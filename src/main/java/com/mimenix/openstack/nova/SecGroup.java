/*
 * Wraps the Nova security-group REST resource. The constructor fixes a base URL ending in
 * "/os-security-groups". Each request method copies that URL, adds a path suffix and sends the
 * call through a new HttpRequest with the shared header map, then reads the JSON reply with
 * json-lib. List calls turn replies into SecGroup and Rule objects, and on a JSONException they
 * log the raw body and rethrow. Create, update, delete and rule calls return null on success; on
 * failure they return a fixed error message and log the reply.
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

public class SecGroup
{

	/**
	 * parseSecGroup fills these three fields for each listed group; the request methods take ids
	 * and names as arguments instead of reading them.
	 */
	private String secGroupId;
	private String secGroupName;
	private String secGroupDesc;
	/**
	 * Every request method replaces this with a new HttpRequest before its call, so the instance
	 * passed to the constructor is never used to send anything.
	 */
	private HttpRequest httpRequest;
	/**
	 * Starts empty for objects made with the no-argument constructor. The other constructor stores
	 * the caller's own map, so later changes to that map show up in every request.
	 */
	private Map<String, String> header = new HashMap<String, String>();
	/**
	 * Every method copies this before appending a suffix, so the base URL stays as the constructor
	 * built it.
	 */
	private StringBuilder url;

	public SecGroup()
	{

	}

	public SecGroup(HttpRequest httpRequest, Map<String, String> header, StringBuilder url)
	{
		// Copying first leaves the caller's builder unchanged; for example, a base of
		// ".../v2/tenant" becomes ".../v2/tenant/os-security-groups" only in this object.
		StringBuilder urlTemp = new StringBuilder(url);
		this.header = header;
		this.url = urlTemp.append("/os-security-groups");
		this.httpRequest = httpRequest;
	}

	/**
	 * Sends a GET to the base URL and converts the "security_groups" array, so an empty array
	 * gives an empty list.
	 */
	public List<SecGroup> getSecGroupList() throws Exception
	{
		this.httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(this.url);
		String response = this.httpRequest.httpGet(urlTemp.toString(), this.header);
		List<SecGroup> secGroupList = new ArrayList<SecGroup>();

		try
		{
			secGroupList = this.parseSecGroupList(response);
		}
		catch (JSONException e)
		{
			LoggerTool.m_logger.error(response);
			throw e;
		}

		return secGroupList;
	}

	/**
	 * Fetches one group by id and returns its rules. The reply and its "security_group" object are
	 * parsed before the try, so only errors raised inside parseRules get the response logged.
	 */
	public List<Rule> getSecGroupRules(String secGroupId) throws Exception
	{
		this.httpRequest = new HttpRequest();
		List<Rule> rulesList = new ArrayList<Rule>();
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(secGroupId);
		String response = this.httpRequest.httpGet(urlTemp.toString(), this.header);
		JSONObject json = JSONObject.fromObject(response);
		JSONObject secGroupObject = json.getJSONObject("security_group");

		try
		{
			rulesList = this.parseRules(secGroupObject);
		}
		catch (JSONException e)
		{
			LoggerTool.m_logger.error(response);
			throw e;
		}

		return rulesList;
	}

	/**
	 * Posts a name and description. The result is null if the reply has a "security_group" or
	 * "security_groups" object; if both lookups give a null object, it returns the error text and
	 * logs the reply.
	 */
	public String createSecGroup(String secGroupName, String secGroupDesc) throws Exception
	{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		StringBuilder send = new StringBuilder();
		// Values are escaped before they go inside the hand-built JSON. A null name or description
		// is appended by StringBuilder as the text null between the quotes.
		send.append("{\"security_group\": {\"name\": \"");
		send.append(escapeJson(secGroupName));
		send.append("\", ");
		send.append("\"description\": \"");
		send.append(escapeJson(secGroupDesc));
		send.append("\"}}");

		String response = this.httpRequest.httpPost(urlTemp.toString(), send.toString(), this.header);
		JSONObject json = JSONObject.fromObject(response);
		JSONObject secGroupObjects = json.getJSONObject("security_groups");
		JSONObject secGroupObject = json.getJSONObject("security_group");

		if (secGroupObjects.isNullObject() && secGroupObject.isNullObject())
		{
			ret = "The secgroup fails to create";
			LoggerTool.m_logger.error(response);
		}

		return ret;
	}

	/**
	 * Success is a null or empty reply; any other body is treated as a failure and logged. This
	 * method declares no checked exception.
	 */
	public String deleteSecGroup(String secGroupId)
	{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(secGroupId);
		String response = this.httpRequest.httpDelete(urlTemp.toString(), this.header);

		if (!("".equals(response)) && null != response)
		{
			ret = "The secgroup fails to delete!";
			LoggerTool.m_logger.error(response);
		}

		return ret;
	}

	/**
	 * Creates one rule in the given group and returns null when the reply holds a
	 * "security_group_rule" object.
	 */
	public String addRule(String secGroupId, String ipProtocal, int fromPort, int toPort, String ipRange) throws Exception
	{
		this.httpRequest = new HttpRequest();
		String ret = null;
		// This copy must still end in "/os-security-groups", because the next step swaps only its
		// last character.
		StringBuilder urlTemp = new StringBuilder(this.url);
		// "/os-security-groups" -> "/os-security-group-rules"
		urlTemp.replace(urlTemp.length() - 1, urlTemp.length(), "-rules");
		StringBuilder send = new StringBuilder();
		send.append("{\"security_group_rule\": {\"from_port\": ");
		send.append(fromPort);
		send.append(", ");
		send.append("\"group\": {}, ");
		send.append("\"ip_protocol\": \"");
		send.append(escapeJson(ipProtocal));
		send.append("\", ");
		send.append("\"to_port\":");
		send.append(toPort);
		send.append(", ");
		// parent_group_id is written without quotes, so secGroupId must be numeric text, for
		// example "12", for the body to stay valid JSON.
		send.append("\"parent_group_id\":");
		send.append(secGroupId);
		send.append(", ");
		send.append("\"cidr\": \"");
		send.append(escapeJson(ipRange));
		send.append("\"}}");

		String response = this.httpRequest.httpPost(urlTemp.toString(), send.toString(), this.header);
		JSONObject json = JSONObject.fromObject(response);
		JSONObject secGroupObject = json.getJSONObject("security_group_rule");

		if (secGroupObject.isNullObject())
		{
			ret = "The secgroup fails to add rule";
			LoggerTool.m_logger.error(response);
		}

		return ret;
	}

	/**
	 * Deletes a rule by id under the "-rules" path, built the same way as in addRule; a null or
	 * empty reply means success.
	 */
	public String deleteRule(String ruleId) throws Exception
	{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		// "/os-security-groups" -> "/os-security-group-rules"
		urlTemp.replace(urlTemp.length() - 1, urlTemp.length(), "-rules");
		urlTemp.append("/");
		urlTemp.append(ruleId);
		String response = this.httpRequest.httpDelete(urlTemp.toString(), this.header);

		if (!("".equals(response)) && null != response)
		{
			ret = "The rule fails to delete!";
			LoggerTool.m_logger.error(response);
		}

		return ret;
	}

	/**
	 * Puts a new name and description to the group's own URL. The result is null unless the reply
	 * lacks a "security_group" object.
	 */
	public String updateSecGroup(String secGroupId, String secGroupName, String secGroupDesc) throws Exception
	{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(secGroupId);

		StringBuilder send = new StringBuilder();
		send.append("{\"security_group\": {\"name\": \"");
		send.append(escapeJson(secGroupName));
		send.append("\", ");
		send.append("\"description\": \"");
		send.append(escapeJson(secGroupDesc));
		send.append("\"}}");

		String response = this.httpRequest.httpPut(urlTemp.toString(), send.toString(), this.header);
		JSONObject json = JSONObject.fromObject(response);
		JSONObject secGroupObject = json.getJSONObject("security_group");

		if (secGroupObject.isNullObject())
		{
			ret = "The secgroup fails to update";
			LoggerTool.m_logger.error(response);
		}

		return ret;
	}

	// Escapes a value for use inside a JSON string literal; null stays null.
	static String escapeJson(String value)
	{
		if (value == null)
		{
			return null;
		}

		StringBuilder escaped = new StringBuilder();

		// Walks each character. A quote or backslash gets a backslash in front, a control
		// character below 0x20 becomes a unicode escape, and everything else, non-ASCII included,
		// is copied as is.
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);

			if (c == '"' || c == '\\')
			{
				// For example, the input a"b becomes a\"b.
				escaped.append('\\').append(c);
			}
			else if (c < 0x20)
			{
				// Uses four lowercase hex digits, so a tab (code 9) becomes an escape ending in
				// 0009.
				escaped.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				escaped.append(c);
			}
		}

		return escaped.toString();
	}

	/**
	 * Maps each element of the group's "rules" array to a Rule, in reply order. ip_range is a
	 * nested object, and only its cidr string is kept.
	 */
	private List<Rule> parseRules(JSONObject secGroupObject) throws Exception
	{
		List<Rule> rulesList = new ArrayList<Rule>();
		JSONArray rulesObject = secGroupObject.getJSONArray("rules");

		for (int i = 0; i < rulesObject.size(); i++)
		{
			JSONObject ruleObject = rulesObject.getJSONObject(i);
			Rule rule = new Rule();
			rule.setFromPort(ruleObject.getInt("from_port"));
			rule.setIpProtocal(ruleObject.getString("ip_protocol"));
			rule.setIpRange(this.parseCidr(ruleObject.getJSONObject("ip_range")));
			rule.setSourceGroup(ruleObject.getString("group"));
			rule.setToPort(ruleObject.getInt("to_port"));
			rule.setRuleId(ruleObject.getString("id"));
			rulesList.add(rule);
		}

		return rulesList;
	}

	private String parseCidr(JSONObject json) throws Exception
	{
		return json.getString("cidr");
	}

	/**
	 * Parses the whole reply body and converts each element of "security_groups", keeping reply
	 * order.
	 */
	private List<SecGroup> parseSecGroupList(String response) throws Exception
	{
		List<SecGroup> secGroupList = new ArrayList<SecGroup>();
		JSONObject json = JSONObject.fromObject(response);
		JSONArray secGroupsObject = json.getJSONArray("security_groups");

		for (int i = 0; i < secGroupsObject.size(); i++)
		{
			JSONObject secGroupObject = secGroupsObject.getJSONObject(i);
			SecGroup secGroup = this.parseSecGroup(secGroupObject);
			secGroupList.add(secGroup);
		}

		return secGroupList;
	}

	/**
	 * Builds the group with the no-argument constructor, so its url is null and only its id, name
	 * and description are set.
	 */
	private SecGroup parseSecGroup(JSONObject secGroupObject) throws Exception
	{
		SecGroup secGroup = new SecGroup();
		secGroup.setSecGroupId(secGroupObject.getString("id"));
		secGroup.setSecGroupName(secGroupObject.getString("name"));
		secGroup.setSecGroupDesc(secGroupObject.getString("description"));

		return secGroup;
	}

	/**
	 * A non-static inner class, so each Rule is created through an enclosing SecGroup, as
	 * parseRules does. It holds one rule's protocol, port range, cidr, source group and id.
	 */
	public class Rule
	{
		private String ipProtocal;
		/**
		 * fromPort and toPort come from the reply's from_port and to_port integers.
		 */
		private int fromPort;
		private int toPort;
		private String ipRange;
		private String sourceGroup;
		private String ruleId;

		public String getIpProtocal()
		{
			return ipProtocal;
		}

		public void setIpProtocal(String ipProtocal)
		{
			this.ipProtocal = ipProtocal;
		}

		public int getFromPort()
		{
			return fromPort;
		}

		public void setFromPort(int fromPort)
		{
			this.fromPort = fromPort;
		}

		public int getToPort()
		{
			return toPort;
		}

		public void setToPort(int toPort)
		{
			this.toPort = toPort;
		}

		public String getIpRange()
		{
			return ipRange;
		}

		public void setIpRange(String ipRange)
		{
			this.ipRange = ipRange;
		}

		public String getSourceGroup()
		{
			return sourceGroup;
		}

		public void setSourceGroup(String sourceGroup)
		{
			this.sourceGroup = sourceGroup;
		}

		public String getRuleId()
		{
			return ruleId;
		}

		public void setRuleId(String ruleId)
		{
			this.ruleId = ruleId;
		}
	}

	public String getSecGroupId()
	{
		return secGroupId;
	}

	public void setSecGroupId(String secGroupId)
	{
		this.secGroupId = secGroupId;
	}

	public String getSecGroupName()
	{
		return secGroupName;
	}

	public void setSecGroupName(String secGroupName)
	{
		this.secGroupName = secGroupName;
	}

	public String getSecGroupDesc()
	{
		return secGroupDesc;
	}

	public void setSecGroupDesc(String secGroupDesc)
	{
		this.secGroupDesc = secGroupDesc;
	}

}
