/*
 * Represents one compute flavor and also acts as a client for the Nova flavors endpoint. A client
 * instance gets the request helper, the headers and the service URL, and adds "/flavors" to a copy
 * of that URL. Each request copies the stored URL before adding its own path, so the same instance
 * can serve repeated calls. Replies are turned by parseFlavor into new Flavor objects that hold
 * only data. The getters that take a flavorId fetch that flavor over HTTP on every call. Create
 * and delete return null on success and an error message otherwise.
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

public class Flavor {
    
	/**
	 * These data fields are filled by parseFlavor or by callers building a flavor to create;
	 * httpRequest, header and url are set only on client instances.
	 */
	private String flavorId;
    private String flavorName;
    private int memoryMB;
    private int disk;
    private int ephemeral;
    private String swap;
    private int vcpus;
    private double rxtxFactor;
    private String isPublic;
    private String disabled;
    
    private HttpRequest httpRequest;
    private Map<String, String> header = new HashMap<String, String>();
    private StringBuilder url;
    
    public Flavor(){}
    
    /**
     * Copying the URL keeps the caller's builder unchanged; for example, a base of ".../v2/abc" is
     * stored as ".../v2/abc/flavors". The header map is kept by reference, not copied.
     */
    public Flavor(HttpRequest httpRequest, Map<String, String> header, StringBuilder url){
    	StringBuilder urlTemp = new StringBuilder(url);
    	this.header = header;
    	this.url = urlTemp.append("/flavors");
    	this.httpRequest = httpRequest;
    }

    public List<Flavor> getFlavorList() throws Exception {
    	
    	// Each request method replaces the stored HttpRequest with a new instance before sending.
    	httpRequest = new HttpRequest();
    	// A working copy, so that adding "/detail" leaves url unchanged for later calls.
    	StringBuilder urlTemp = new StringBuilder(url);
    	
    	urlTemp.append("/detail");
    	String response = httpRequest.httpGet(urlTemp.toString(), header);
        List<Flavor> flavorList = new ArrayList<Flavor>();
        try {
        	flavorList = parseFlavorList(response);
		} catch (JSONException e) {
			LoggerTool.m_logger.error(response);
			throw e;
		}  
        return flavorList;
    }
    
    /**
     * Issues GET url/flavorId and returns null when the reply has no "flavor" key, because
     * json-lib's get returns null for a missing key.
     */
    public Flavor getFlavorByFlavorId(String flavorId) throws Exception {
    	
    	httpRequest = new HttpRequest();
    	StringBuilder urlTemp = new StringBuilder(url);
    	urlTemp.append("/");
    	urlTemp.append(flavorId);
    	String response = httpRequest.httpGet(urlTemp.toString(), header);
        JSONObject jsonObject = JSONObject.fromObject(response);
        Flavor flavor = null;
		try {
			JSONObject flavorObject = (JSONObject) jsonObject.get("flavor");
			 
	        flavor = flavorObject == null ? null : parseFlavor(flavorObject);
		} catch (Exception e) {
			LoggerTool.m_logger.error(flavorId+response);
			throw e;
		}  
        
    	return flavor;
    }
    
    // The flavor with this id, for the getters whose value cannot be null
    private Flavor foundFlavor(String flavorId) throws Exception {
    	Flavor flavor = getFlavorByFlavorId(flavorId);
    	if (flavor == null) {
    		throw new Exception("The flavor cannot be found: " + flavorId);
    	}
    	return flavor;
    }
    
    /**
     * Returns null on success; any reply without a "flavor" object is logged and gives back a
     * message string.
     */
    public String createFlavor(Flavor flavor) throws Exception {
    	
    	httpRequest = new HttpRequest();
    	String ret = null;
    	StringBuilder urlTemp = new StringBuilder(url);
    	StringBuilder send = new StringBuilder();
    	send.append("{\"flavor\": {\"vcpus\":");
		send.append(flavor.getVcpus());
		send.append(", \"disk\": ");
		send.append(flavor.getDisk());
		send.append(", \"name\": ");
		send.append(JSONUtils.quote(flavor.getFlavorName()));
		send.append(", \"rxtx_factor\":");
		// A non-positive factor, including the 0.0 of an unset field, is sent as 1.0; a factor of
		// 2.5 is sent as 2.5.
		if(flavor.getRxtxFactor() > 0.0){
			send.append(flavor.getRxtxFactor());
		}else{
			send.append("1.0");
		}
		send.append(", \"OS-FLV-EXT-DATA:ephemeral\":");
		send.append(flavor.getEphemeral());
		send.append(", \"ram\":");
		send.append(flavor.getMemoryMB());
		send.append(", \"id\": ");
		// A null id is written as a bare JSON null, not as the quoted string "null".
		send.append(flavor.getFlavorId() == null ? "null" : JSONUtils.quote(flavor.getFlavorId()));
		// Swap is always sent as 0, whatever the swap field holds.
		send.append(", \"swap\": 0}}");
		
    	String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
    	JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject flavorRet = (JSONObject) jsonObject.get("flavor");
		if(flavorRet == null){
			ret =  "The flavor fails to create!";
			LoggerTool.m_logger.error(response);
		}
    	
    	return ret;
    	
    }
    
    /**
     * Treats an empty response body as success; any other body, including a null one, is logged
     * and reported as a failure.
     */
    public String deleteFlavor(String flavorId) throws Exception{
    	
    	httpRequest = new HttpRequest();
    	String ret = null;
    	StringBuilder urlTemp = new StringBuilder(url);
    	urlTemp.append("/");
    	urlTemp.append(flavorId);
    	String response = httpRequest.httpDelete(urlTemp.toString(), header);
		if(!"".equals(response)){
			ret = "The flavor fails to delete!";
			LoggerTool.m_logger.error(response);
		}
    	
    	return ret;
    	
    }
    
    /**
     * Throws JSONException if "flavors" is missing; an empty array yields an empty list.
     */
    private List<Flavor> parseFlavorList(String response) throws Exception {
        List<Flavor> flavorList = new ArrayList<Flavor>();
        JSONObject json = JSONObject.fromObject(response);
        JSONArray flavorsObject = json.getJSONArray("flavors");
        for (int i=0; i<flavorsObject.size(); i++) {
            JSONObject flavorObject = flavorsObject.getJSONObject(i);
            Flavor flavor = parseFlavor(flavorObject);
            flavorList.add(flavor);
        }
        return flavorList;
    }
    
    /**
     * Each of the ten keys is required, since json-lib's getString, getInt and getDouble throw
     * when a key is absent. Swap, is_public and disabled are kept as their string forms.
     */
    private Flavor parseFlavor(JSONObject flavorObject) throws Exception {
        Flavor flavor = new Flavor();
        flavor.setFlavorName(flavorObject.getString("name"));
        flavor.setMemoryMB(flavorObject.getInt("ram"));
        flavor.setVcpus(flavorObject.getInt("vcpus"));
        flavor.setSwap(flavorObject.getString("swap"));
        flavor.setIsPublic(flavorObject.getString("os-flavor-access:is_public"));
        flavor.setRxtxFactor(flavorObject.getDouble("rxtx_factor"));
        flavor.setEphemeral(flavorObject.getInt("OS-FLV-EXT-DATA:ephemeral"));
        flavor.setDisk(flavorObject.getInt("disk"));
        flavor.setFlavorId(flavorObject.getString("id"));
        flavor.setDisabled(flavorObject.getString("OS-FLV-DISABLED:disabled"));
        return flavor;
    }

	public String getFlavorId() {
		return flavorId;
	}

	public void setFlavorId(String flavorId) {
		this.flavorId = flavorId;
	}

	public String getFlavorName() {
		return flavorName;
	}
	
	/**
	 * The String lookups return null when the flavor is not found, while the int and double
	 * lookups go through foundFlavor and throw instead.
	 */
	public String getFlavorName(String flavorId) throws Exception {
		Flavor flavor = getFlavorByFlavorId(flavorId);
		return flavor == null ? null : flavor.flavorName;
	}

	public void setFlavorName(String flavorName) {
		this.flavorName = flavorName;
	}

	public int getDisk() {
		return disk;
	}

	/**
	 * Every call performs a fresh GET; reading several values costs one request each.
	 */
	public int getDisk(String flavorId) throws Exception {
		Flavor flavor = foundFlavor(flavorId);
		return flavor.disk;
	}
	
	public void setDisk(int disk) {
		this.disk = disk;
	}

	public int getEphemeral() {
		return ephemeral;
	}

	public int getEphemeral(String flavorId) throws Exception {
		Flavor flavor = foundFlavor(flavorId);
		return flavor.ephemeral;
	}
	
	public void setEphemeral(int ephemeral) {
		this.ephemeral = ephemeral;
	}

	public String getSwap() {
		return swap;
	}

	public String getSwap(String flavorId) throws Exception {
		Flavor flavor = getFlavorByFlavorId(flavorId);
		return flavor == null ? null : flavor.swap;
	}
	
	public void setSwap(String swap) {
		this.swap = swap;
	}

	public String getIsPublic() {
		return isPublic;
	}

	public String getIsPublic(String flavorId) throws Exception {
		Flavor flavor = getFlavorByFlavorId(flavorId);
		return flavor == null ? null : flavor.isPublic;
	}
	
	public void setIsPublic(String isPublic) {
		this.isPublic = isPublic;
	}

	/**
	 * Returns the stored builder itself, so changing it changes the URL of every later request.
	 */
	public StringBuilder getUrl() {
		return url;
	}

	public void setUrl(StringBuilder url) {
		this.url = url;
	}

	public int getMemoryMB() {
		return memoryMB;
	}

	public int getMemoryMB(String flavorId) throws Exception {
		Flavor flavor = foundFlavor(flavorId);
		return flavor.memoryMB;
	}
	
	public void setMemoryMB(int memoryMB) {
		this.memoryMB = memoryMB;
	}

	public int getVcpus() {
		return vcpus;
	}

	public int getVcpus(String flavorId) throws Exception {
		Flavor flavor = foundFlavor(flavorId);
		return flavor.vcpus;
	}
	
	public void setVcpus(int vcpus) {
		this.vcpus = vcpus;
	}

	public double getRxtxFactor() {
		return rxtxFactor;
	}

	public double getRxtxFactor(String flavorId) throws Exception {
		Flavor flavor = foundFlavor(flavorId);
		return flavor.rxtxFactor;
	}
	
	public void setRxtxFactor(double rxtxFactor) {
		this.rxtxFactor = rxtxFactor;
	}

	public String getDisabled() {
		return disabled;
	}

	public String getDisabled(String flavorId) throws Exception {
		Flavor flavor = getFlavorByFlavorId(flavorId);
		return flavor == null ? null : flavor.disabled;
	}
	
	public void setDisabled(String disabled) {
		this.disabled = disabled;
	}
	
	
}
