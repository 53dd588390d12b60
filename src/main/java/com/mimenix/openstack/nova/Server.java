/*
 * Wraps the compute service's server endpoints over HTTP, and also serves as the value object
 * holding one server's parsed details. A client instance is built from a base URL plus a header
 * map, and "/servers" is added to that URL. Every request method copies the URL, appends a path
 * such as "/{id}/action", builds a JSON body by hand and sends it through a fresh HttpRequest.
 * Most action methods return null when the reply body is null or empty, and otherwise an error
 * string or NovaConf.OVER_LIMIT. Read methods parse replies with json-lib into new Server,
 * SecGroup, Vnc or Spice objects.
 */
package com.mimenix.openstack.nova;

import com.dorleLor.LoggerTool;
import com.mimenix.openstack.HttpClient.HttpRequest;
import com.mimenix.openstack.util.NovaConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * Instance class
 */
public class Server {
	/**
	 * The fields from serverName through serverMeta hold parsed data. They are filled only on
	 * Server objects built by parseServer; a client instance leaves them unset unless a setter is
	 * called.
	 */
	private String serverName; 
    private String instanceId;
    private String instanceName;
    private String floatingIp;
    private String fixedIp;
    private String serverState;
    private String imageId;
    private String flavorId;
    private String hypervisorName;
    private String taskState;
    private String availabilityZone;
    private String created;
    /**
     * Comma-joined security group names built by parseSecgroups, for example "default,web". It
     * stays unset when the reply had no security_groups key.
     */
    private String security_groups;
    private List<String> volumesAttached;
    /**
     * The server's metadata object is kept as JSON text, not as a map, because parseServer reads
     * it with getString.
     */
    private String serverMeta;
    /**
     * Every request method replaces this with a new HttpRequest before sending, so the instance
     * passed to the constructor never sends a request itself.
     */
    private HttpRequest httpRequest;
    /**
     * Headers sent with every request. The constructor replaces this empty map with the caller's
     * own map, so later changes to that map affect later requests.
     */
    private Map<String, String> header=new HashMap<String,String>();
    /**
     * Base URL ending in "/servers". Request methods copy it into a new builder before appending,
     * so sending a request leaves it unchanged.
     */
    private StringBuilder url;

	/**
	 * Default constructor.
	 */
	public Server(){
		
	}
	
	/**
	 * Constructor.
	 */
	public Server(HttpRequest httpRequest,Map<String, String> header,StringBuilder url){
		StringBuilder urlTemp = new StringBuilder(url);
		this.header=header;
		this.url=urlTemp.append("/servers");
		this.httpRequest = httpRequest;
	}
	
    /////////////////////////////////////////// High-Level Operation ////////////////////////////////////////////////////
	public List<Server> getServerList() throws Exception{
		// Sends GET {url}/detail and parses the "servers" array. A JSONException is logged
		// together with the raw body and then rethrown, so callers see the exception rather than
		// an empty list.
		httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/detail");
		String response = httpRequest.httpGet(urlTemp.toString(), header);
		List<Server> serverList = new ArrayList<Server>();
		try {
			serverList = parseServerList(response);
		} catch (JSONException e) {
			LoggerTool.m_logger.error(response);
			throw e;
		}
		
		return serverList;
	}
	
	public Server getServerByInstanceId(String instanceId) throws Exception{
		// Sends GET {url}/{id}. It returns null when the body has no "server" key, such as an
		// error object, and otherwise a new Server filled by parseServer.
		this.httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		String response = httpRequest.httpGet(urlTemp.toString(), header);
		// fromObject runs before the try, so a body that is not a JSON object throws without the
		// log line below.
		JSONObject jsonObject = JSONObject.fromObject(response);
		
		try {
			JSONObject serverObject = (JSONObject)jsonObject.get("server");
			if(serverObject == null){
				return null;
			}
			return parseServer(serverObject);
		} catch (Exception e) {
			// Any failure while reading fields, such as a missing key or a "server" value that is
			// not an object, is logged with the id prefixed to the body and then rethrown.
			LoggerTool.m_logger.error(instanceId + response);
			throw e;
		}
		
	}
	
	public String getVNCByInstanceId(String instanceId) throws Exception{
		// Posts an os-getVNCConsole action of type novnc and returns console.url from the reply. A
		// reply without "console" is logged and gives null.
		this.httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		String send = "{\"os-getVNCConsole\": {\"type\": \"novnc\"}}";
		
		String response = httpRequest.httpPost(urlTemp.toString(), send, header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject console = (JSONObject)jsonObject.get("console");
		if(console != null){
			return console.getString("url");
		}
		LoggerTool.m_logger.error(instanceId + response);
		return null;
	}
	
	public Vnc getWebSocketVNCByInstanceId(String instanceId) throws Exception{
		// Requests the endpoint console type; parseVnc reads that reply as top-level host and
		// port. A null result means one of them was missing and has been logged.
		this.httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		String send = "{\"os-getVNCConsole\": {\"type\": \"endpoint\"}}";
		
		String response = httpRequest.httpPost(urlTemp.toString(), send, header);
		Vnc vnc = parseVnc(response);
		if(vnc == null){
			LoggerTool.m_logger.error(instanceId + response);
		}
		return vnc;
	}
	
	/**
	 * Builds a Vnc from the top-level "host" and "port" keys. json-lib's getString throws
	 * JSONException for a missing key, which is caught here and turned into null. A body that is
	 * not a JSON object fails in fromObject, outside the try, and propagates to the caller.
	 */
	private Vnc parseVnc(String response){
		JSONObject json = JSONObject.fromObject(response);
		
		Vnc vnc = null;
		try {
			vnc = new Vnc();
			vnc.setHost(json.getString("host"));
			vnc.setPort(json.getString("port"));
		} catch (JSONException e) {
			vnc = null;
		}
		
		return vnc;
	}
	
	/**
	 * Sends {"os-start": null} to {url}/{id}/action. Any non-empty reply counts as failure and is
	 * logged with the id. The result is NovaConf.OVER_LIMIT when that key is present, and the
	 * start failure message otherwise. The stop, suspend, pause, unpause, reboot, reset, resume,
	 * floating IP, security group and resize methods below follow the same pattern.
	 */
	public String startServer(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		String send = "{\"os-start\": null}";
		String response = httpRequest.httpPost(urlTemp.toString(), send, header);
		// This empty branch is the success path and leaves ret null. A non-empty body that is not
		// JSON throws from fromObject in the else branch.
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to start!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}

		return ret;
	}
	
	/**
	 * Same flow as startServer, using the os-stop action.
	 */
	public String stopServer(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		String send = "{\"os-stop\": null}";
		String response = httpRequest.httpPost(urlTemp.toString(), send, header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to stop!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}

		return ret;
	}
	
	/**
	 * Sends the suspend action; the result rules are the same as in startServer.
	 */
	public String suspendServer(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		String send = "{\"suspend\": null}";
		String response = httpRequest.httpPost(urlTemp.toString(), send, header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to suspend!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Sends the pause action. An empty reply means success.
	 */
	public String pauseServer(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		String send = "{\"pause\": null}";
		String response = httpRequest.httpPost(urlTemp.toString(), send, header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to pause!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Sends the unpause action. The builder only holds a fixed body; the result rules match
	 * startServer.
	 */
	public String unpauseServer(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"unpause\": null}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to unpause!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Requests a SOFT reboot. rebootServerHard differs only in the type value, and both return the
	 * same failure message.
	 */
	public String rebootServerSoft(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		String send = "{\"reboot\": {\"type\": \"SOFT\"}}";
		String response = httpRequest.httpPost(urlTemp.toString(), send, header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to reboot!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Requests a HARD reboot; the result rules match rebootServerSoft.
	 */
	public String rebootServerHard(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		String send = "{\"reboot\": {\"type\": \"HARD\"}}";
		String response = httpRequest.httpPost(urlTemp.toString(), send, header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to reboot!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Sets the server state with os-resetState. serverState is placed between quotes as given, so
	 * it must already be text that needs no JSON escaping.
	 */
	public String resetServer(String instanceId , String serverState) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"os-resetState\": {\"state\": \"");
		send.append(serverState);
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to reset!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Posts a create request to {url} for exactly one instance (min and max count 1) with an empty
	 * networks list. If an overLimit object with details is present, it returns
	 * NovaConf.OVER_LIMIT. Otherwise it returns the new server's id through getInstanceId, or null
	 * when the reply has no "server" object. Only the name goes through SecGroup.escapeJson; the
	 * image and flavor ids are inserted as given.
	 */
	public String boot(String serverName, String imageId, String flavorId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": []}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		System.out.println(send.toString());
		System.out.println(urlTemp.toString());
		// Unlike the action methods, this reply is parsed without the empty-body check, because
		// success here must carry the new server's id.
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Same as the three-argument boot, but attaches the server to the one network given by
	 * networkId.
	 */
	public String boot(String serverName, String imageId, String flavorId,String networkId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": [{\"uuid\": \"");
		send.append(networkId);
		send.append("\"}]}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Adds availability_zone to the body of the network variant of boot; the result rules are the
	 * same.
	 */
	public String boot(String serverName, String imageId, String flavorId,String networkId, String availabilityZone) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"availability_zone\": \"");
		send.append(availabilityZone);
		send.append("\", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": [{\"uuid\": \"");
		send.append(networkId);
		send.append("\"}]}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Boots with a block device mapping alongside imageRef. volumeId is mapped as device hdc and
	 * is kept when the server is terminated. The result rules match boot.
	 */
	public String boot_iso(String serverName, String imageId, String flavorId,String volumeId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		// Swaps the last path segment for os-volumes_boot, so ".../v2/t/servers" becomes
		// ".../v2/t/os-volumes_boot". This relies on url ending in "/servers" with no trailing
		// slash, as the three-argument constructor builds it.
		urlTemp.replace(urlTemp.lastIndexOf("/")+1,urlTemp.length(),"os-volumes_boot");
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"block_device_mapping\": [{\"volume_id\": \"");
		send.append(volumeId);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"hdc\"}]");
		send.append(", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": []}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Same as the four-argument boot_iso, with one network given by networkId.
	 */
	public String boot_iso(String serverName, String imageId, String flavorId,String volumeId,String networkId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.replace(urlTemp.lastIndexOf("/")+1,urlTemp.length(),"os-volumes_boot");
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"block_device_mapping\": [{\"volume_id\": \"");
		send.append(volumeId);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"hdc\"}]");
		send.append(", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": [{\"uuid\": \"");
		send.append(networkId);
		send.append("\"}]}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Same as the five-argument boot_iso, with availability_zone added after the block device
	 * mapping.
	 */
	public String boot_iso(String serverName, String imageId, String flavorId,String volumeId,String networkId,String availabilityZone) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.replace(urlTemp.lastIndexOf("/")+1,urlTemp.length(),"os-volumes_boot");
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"block_device_mapping\": [{\"volume_id\": \"");
		send.append(volumeId);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"hdc\"}]");
		send.append(", \"availability_zone\": \"");
		send.append(availabilityZone);
		send.append("\", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": [{\"uuid\": \"");
		send.append(networkId);
		send.append("\"}]}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Sends the same URL and body as the four-argument boot_iso.
	 */
	public String boot_win_iso(String serverName, String imageId, String flavorId,String volumeId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.replace(urlTemp.lastIndexOf("/")+1,urlTemp.length(),"os-volumes_boot");
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"block_device_mapping\": [{\"volume_id\": \"");
		send.append(volumeId);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"hdc\"}]");
		send.append(", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": []}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Sends the same URL and body as the five-argument boot_iso.
	 */
	public String boot_win_iso(String serverName, String imageId, String flavorId,String volumeId,String networkId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.replace(urlTemp.lastIndexOf("/")+1,urlTemp.length(),"os-volumes_boot");
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"block_device_mapping\": [{\"volume_id\": \"");
		send.append(volumeId);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"hdc\"}]");
		send.append(", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": [{\"uuid\": \"");
		send.append(networkId);
		send.append("\"}]}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Sends the same URL and body as the six-argument boot_iso.
	 */
	public String boot_win_iso(String serverName, String imageId, String flavorId,String volumeId,String networkId,String availabilityZone) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.replace(urlTemp.lastIndexOf("/")+1,urlTemp.length(),"os-volumes_boot");
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"block_device_mapping\": [{\"volume_id\": \"");
		send.append(volumeId);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"hdc\"}]");
		send.append(", \"availability_zone\": \"");
		send.append(availabilityZone);
		send.append("\", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": [{\"uuid\": \"");
		send.append(networkId);
		send.append("\"}]}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Maps two volumes, volumeId1 as vdc and volumeId2 as hdc, both kept on termination, with no
	 * networks. The other rules match boot_iso.
	 */
	public String boot_virtio_iso(String serverName, String imageId, String flavorId,String volumeId1 ,String volumeId2) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.replace(urlTemp.lastIndexOf("/")+1,urlTemp.length(),"os-volumes_boot");
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"block_device_mapping\": [{\"volume_id\": \"");
		send.append(volumeId1);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"vdc\"}");
		send.append(", {\"volume_id\": \"");
		send.append(volumeId2);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"hdc\"}]");
		send.append(", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": []}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Two-volume boot attached to one network given by networkId.
	 */
	public String boot_virtio_iso(String serverName, String imageId, String flavorId,String volumeId1 ,String volumeId2,String networkId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.replace(urlTemp.lastIndexOf("/")+1,urlTemp.length(),"os-volumes_boot");
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"block_device_mapping\": [{\"volume_id\": \"");
		send.append(volumeId1);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"vdc\"}");
		send.append(", {\"volume_id\": \"");
		send.append(volumeId2);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"hdc\"}]");
		send.append(", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": [{\"uuid\": \"");
		send.append(networkId);
		send.append("\"}]}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Two-volume boot with a network and an availability_zone. The URL swap and the result rules
	 * match boot_iso.
	 */
	public String boot_virtio_iso(String serverName, String imageId, String flavorId,String volumeId1 ,String volumeId2,String networkId,String availabilityZone) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.replace(urlTemp.lastIndexOf("/")+1,urlTemp.length(),"os-volumes_boot");
		StringBuilder send = new StringBuilder();
		send.append("{\"server\": {\"name\": \"");
		send.append(SecGroup.escapeJson(serverName));
		send.append("\", \"imageRef\": \"");
		send.append(imageId);
		send.append("\", \"block_device_mapping\": [{\"volume_id\": \"");
		send.append(volumeId1);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"vdc\"}");
		send.append(", {\"volume_id\": \"");
		send.append(volumeId2);
		send.append("\", \"delete_on_termination\": \"0\", \"device_name\": \"hdc\"}]");
		send.append(", \"availability_zone\": \"");
		send.append(availabilityZone);
		send.append("\", \"flavorRef\": \"");
		send.append(flavorId);
		send.append("\", \"max_count\": 1, \"min_count\": 1,");
		send.append("\"networks\": [{\"uuid\": \"");
		send.append(networkId);
		send.append("\"}]}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
				LoggerTool.m_logger.error(instanceId + response);
			}
		}else{
			ret = this.getInstanceId(response);
		}
		
		return ret;
	}
	
	/**
	 * Sends DELETE {url}/{id}, which gives null on an empty reply. overLimit is checked before
	 * itemNotFound, so a body with both keys returns NovaConf.OVER_LIMIT. Any other body gives the
	 * delete failure message.
	 */
	public String deleteServer(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		String response = httpRequest.httpDelete(urlTemp.toString(), header);
		
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject itemNotFound = (JSONObject)jsonObject.get("itemNotFound");
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else if(itemNotFound != null){
				ret = "The server cannot be found";
			}else{
				ret = "The server fails to delete!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Sends the resume action; the result rules match startServer.
	 */
	public String resumeServer(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"resume\": null}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to resume!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Unlike most actions, success here is a reply holding a "server" object, and the body is
	 * parsed without an empty check. An overLimit object with details sets NovaConf.OVER_LIMIT
	 * first. Because ret is then no longer null, the rebuild failure message below is skipped.
	 */
	public String reBuildServer(String instanceId , String imageId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"rebuild\": {\"imageRef\": \"");
		send.append(imageId);
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
		if(overLimit != null){
			String details = overLimit.getString("details");
			if (details != null) {
				ret = NovaConf.OVER_LIMIT;
			}
			LoggerTool.m_logger.info(response);
		}
		JSONObject serverInfo = (JSONObject)jsonObject.get("server");
		// The failure message is set only when there is neither a server object nor an earlier
		// over-limit result.
		if(serverInfo == null && ret == null){
			ret="This server fails to rebuild!";
			LoggerTool.m_logger.info(response);
		}
		
		return ret;
	}
	
	/**
	 * Sends os-migrateLive with host null and with block migration and disk overcommit off. The
	 * result rules match startServer, but failures are logged at info level.
	 */
	public String liveMigrateServer(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"os-migrateLive\": {\"disk_over_commit\": false, \"block_migration\": false, \"host\": null}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to migrate!";
			}
			LoggerTool.m_logger.info(response);
		}
		
		return ret;
	}
	
	/**
	 * Same request as the one-argument liveMigrateServer, but with host set to hostName, placed
	 * between quotes as given.
	 */
	public String liveMigrateServer(String instanceId,String hostName) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"os-migrateLive\": {\"disk_over_commit\": false, \"block_migration\": false, \"host\":\"");
		send.append(hostName);
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to migrate!";
			}
			LoggerTool.m_logger.info(response);
		}

		return ret;
	}
	
	/**
	 * Sends evacuate to hostName with onSharedStorage fixed to true. Any non-empty reply is a
	 * failure and is logged at info level.
	 */
	public String evacuateServer(String instanceId,String hostName) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"evacuate\": {\"host\": \"");
		send.append(hostName);
		send.append("\", \"onSharedStorage\": true}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to evacuate!";
			}
			LoggerTool.m_logger.info(response);
		}
		
		return ret;
	}
	
	/**
	 * Requests createImage with empty metadata. Any non-empty reply counts as failure without
	 * being parsed, so an over-limit body also returns the generic snapshot message.
	 */
	public String snapShot(String instanceId, String newImageName) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"createImage\": {\"name\":\"");
		send.append(SecGroup.escapeJson(newImageName));
		send.append("\",\"metadata\": {} }}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			ret = "The server fails to snapshot!";
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Puts meta under the single metadata key image_complete; both the name and the value are
	 * escaped.
	 */
	public String snapShot(String instanceId, String newImageName,String meta) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"createImage\": {\"name\":\"");
		send.append(SecGroup.escapeJson(newImageName));
		send.append("\",\"metadata\": {\"image_complete\":\"");
		send.append(SecGroup.escapeJson(meta));
		send.append("\"} }}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			ret = "The server fails to snapshot!";
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Builds metadata from every entry of meta, so {a=1, b=2} gives {"a":"1","b":"2"}, in the
	 * order the map's iterator yields. newServerName becomes the image name.
	 */
	public String snapShot(String instanceId, String newServerName , Map<String,String> meta) throws Exception{	
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"createImage\": {\"name\":\"");
		send.append(SecGroup.escapeJson(newServerName));
		send.append("\",\"metadata\": {");
		Iterator<String> metaIt = meta.keySet().iterator();
		while(metaIt.hasNext()){
			String metaKey = metaIt.next();
			send.append("\"");
			send.append(SecGroup.escapeJson(metaKey));
			send.append("\":\"");
			send.append(SecGroup.escapeJson(meta.get(metaKey)));
			send.append("\",");
		}
		// Drops the comma after the last entry. With an empty map the body ends in "{" instead, so
		// nothing is removed and metadata is sent as {}.
		if(send.toString().endsWith(",")){
			send.delete(send.lastIndexOf(","), send.length());
		}
		send.append("}}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			ret = "The server fails to snapshot!";
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Sends createBackup with type and rotation inserted as given (rotation as a quoted string)
	 * and the escaped name. An empty reply is success; any other reply gives the backup failure
	 * message without being parsed.
	 */
	public String serverBackup(String instanceId, String newInstanceName ,  String type, String rotation) throws Exception{
		String ret = null;
		this.httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/");
		urlTemp.append("action");
		StringBuilder send = new StringBuilder();
		send.append("{\"createBackup\":{\"backup_type\": \"");
		send.append(type);
		send.append("\", \"rotation\":\"");
		send.append(rotation);
		send.append("\", \"name\":\"");
		send.append(SecGroup.escapeJson(newInstanceName));
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			ret = "The server fails to backup!";
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Associates floatingIp with the server via addFloatingIp. The address is inserted as given,
	 * and the result rules match startServer.
	 */
	public String addFloatingIp(String instanceId, String floatingIp) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"addFloatingIp\": {\"address\": \"");
		send.append(floatingIp);
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The floating IP fails to add!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
	/**
	 * Disassociates floatingIp; the result rules match addFloatingIp.
	 */
	public String removeFloatingIp(String instanceId, String floatingIp) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"removeFloatingIp\": {\"address\": \"");
		send.append(floatingIp);
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The floating IP fails to delete!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
    /**
     * Adds the named security group; the name is escaped before it goes into the body.
     */
    public  String addSecGroup(String instanceId, String secGroupName) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"addSecurityGroup\": {\"name\": \"");
		send.append(SecGroup.escapeJson(secGroupName));
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The secgroup fails to add!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
	
    /**
     * Removes the named security group; the result rules match addSecGroup.
     */
    public  String removeSecGroup(String instanceId, String secGroupName) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"removeSecurityGroup\": {\"name\": \"");
		send.append(SecGroup.escapeJson(secGroupName));
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The secgroup fails to remove!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
    
    /**
     * Posts to {url}/{id}/os-volume_attachments with device null. Success is a reply whose
     * volumeAttachment is a real object; a json-lib null object there gives the failure message.
     * The reply is parsed without an empty check.
     */
    public String attachVolume(String instanceId, String volumeId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/os-volume_attachments");
		StringBuilder send = new StringBuilder();
		send.append("{\"volumeAttachment\": {\"device\": null, \"volumeId\": \"");
		send.append(volumeId);
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject json = JSONObject.fromObject(response);
		JSONObject volumeObject = json.getJSONObject("volumeAttachment");
		if(volumeObject.isNullObject()){
				ret = "The instance fails to attach volume";
				LoggerTool.m_logger.error(response);
		}
		return ret;
	}
    
/**
 * Same as the two-argument attachVolume, with an escaped password field added to the attachment
 * body.
 */
public String attachVolume(String instanceId, String volumeId, String password) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/os-volume_attachments");
		StringBuilder send = new StringBuilder();
		send.append("{\"volumeAttachment\": {\"device\": null, \"volumeId\": \"");
		send.append(volumeId);
		send.append("\",\"password\":\"");
		send.append(SecGroup.escapeJson(password));
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject json = JSONObject.fromObject(response);
		JSONObject volumeObject = json.getJSONObject("volumeAttachment");
		if(volumeObject.isNullObject()){
			ret = "The instance fails to attach volume";
			LoggerTool.m_logger.error(response);
	}
		return ret;
	}
    
/**
 * Sends DELETE {url}/{id}/os-volume_attachments/{volumeId}. The outcome rules match deleteServer,
 * with overLimit checked before itemNotFound.
 */
public String detachVolume(String instanceId, String volumeId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/os-volume_attachments/");
		urlTemp.append(volumeId);
		String response = httpRequest.httpDelete(urlTemp.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject itemNotFound = (JSONObject)jsonObject.get("itemNotFound");
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else if(itemNotFound != null){
				ret = "The server or volume cannot be found";
			}else{
				ret = "The server fails to detach volume";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
    
    /**
     * Requests a resize to flavorId; resizeConfirm sends the matching confirmResize for the same
     * server afterwards.
     */
    public String resize(String instanceId, String flavorId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"resize\": {\"flavorRef\": \"");
		send.append(flavorId);
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to resize!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
    
    /**
     * Sends confirmResize. An empty reply means success, as in startServer.
     */
    public String resizeConfirm(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"confirmResize\": null}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit != null){
				ret = NovaConf.OVER_LIMIT;
			}else{
				ret = "The server fails to resize-confirm!";
			}
			LoggerTool.m_logger.error(instanceId + response);
		}
		
		return ret;
	}
    
    /**
     * Same flow as getWebSocketVNCByInstanceId, but with the os-getSPICEConsole endpoint type, and
     * the reply is parsed by parseSpice.
     */
    public Spice getSpiceByInstanceId(String instanceId) throws Exception{
		this.httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		send.append("{\"os-getSPICEConsole\": {\"type\": \"endpoint\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		Spice spice = parseSpice(response);
		if(spice == null){
			LoggerTool.m_logger.error(instanceId + response);
		}
		return spice;
	}
    
    /**
     * Mirrors parseVnc: a missing host or port yields null, while a body that is not a JSON object
     * throws from fromObject.
     */
    private Spice parseSpice(String response) throws Exception{
		JSONObject json = JSONObject.fromObject(response);
		
		Spice spice = null;
		try {
			spice = new Spice();
			spice.setHost(json.getString("host"));
			spice.setPort(json.getString("port"));
		} catch (JSONException e) {
			spice = null;
		}
		
		return spice;
	}

	/**
	 * Sends GET {url}/{id}/os-security-groups and builds one SecGroup per element of
	 * security_groups, in array order. An empty array gives an empty list.
	 */
	public List<SecGroup> getSecGroup(String instanceId) throws Exception {
		this.httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/os-security-groups");
		String response = httpRequest.httpGet(urlTemp.toString(), header);
		List<SecGroup> secGroupList = new ArrayList<SecGroup>();
		JSONObject json = JSONObject.fromObject(response);
		JSONArray secGroupsObject = json.getJSONArray("security_groups");
		for (int i = 0; i < secGroupsObject.size(); i++) {
			JSONObject secGroupObject = secGroupsObject.getJSONObject(i);
			SecGroup secGroup = parseSecGroup(secGroupObject);
			secGroupList.add(secGroup);
		}
		
		return secGroupList;
	}
	
	/**
	 * Reads id, name and description. getString throws on a missing key rather than leaving that
	 * field null.
	 */
	private SecGroup parseSecGroup(JSONObject secGroupObject) throws Exception{
		SecGroup secGroup = new SecGroup();
		secGroup.setSecGroupId(secGroupObject.getString("id"));
		secGroup.setSecGroupName(secGroupObject.getString("name"));
		secGroup.setSecGroupDesc(secGroupObject.getString("description"));
	
		return secGroup;
	}
	
	/**
	 * Public helper that parses a create reply again and returns server.id. It logs and returns
	 * null when there is no server object. It overloads the no-argument getter, which returns the
	 * field instead.
	 */
	public String getInstanceId(String response) throws Exception{
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject server = (JSONObject)jsonObject.get("server");
		if(server != null){
			return server.getString("id");
		}
		LoggerTool.m_logger.error(response);
		return null;
	}
	
	/**
	 * Turns each element of the "servers" array into a Server, in array order. A missing array or
	 * a bad element throws, and getServerList logs that.
	 */
	private List<Server> parseServerList(String response) throws Exception{
		List<Server> serverList = new ArrayList<Server>();
		JSONObject json = JSONObject.fromObject(response);
		JSONArray serversObject = json.getJSONArray("servers");
		for (int i = 0; i < serversObject.size(); i++) {
			JSONObject serverObject = serversObject.getJSONObject(i);
			Server server = parseServer(serverObject);
			serverList.add(server);
		}
		
		return serverList;
	}
	
	/**
	 * Reads the core fields with getString, so a server missing id, name, status, created,
	 * metadata or one of the OS-EXT keys makes the whole parse throw. The addresses, image and
	 * flavor helpers run before the remaining fields; security groups and volumes are read last.
	 */
	private Server parseServer(JSONObject serverObject) throws Exception{
		Server server = new Server();
		server.setInstanceId(serverObject.getString("id")); 
		server.setInstanceName(serverObject.getString("OS-EXT-SRV-ATTR:instance_name")); 
	    server.setServerName(serverObject.getString("name")); 
	    server.setServerState(serverObject.getString("status"));
	    server.setHypervisorName(serverObject.getString("OS-EXT-SRV-ATTR:host"));
	    parseAddresses(server,serverObject);
	    parseImage(server,serverObject);
	    parseFlavor(server,serverObject);
	    server.setAvailabilityZone(serverObject.getString("OS-EXT-AZ:availability_zone"));
	    server.setCreated(serverObject.getString("created"));
	    server.setTaskState(serverObject.getString("OS-EXT-STS:task_state"));
	    // metadata is stored as its JSON text rather than as a map.
	    server.setServerMeta(serverObject.getString("metadata"));
	    parseSecgroups(server,serverObject);
	    parseVolumesAttached(server,serverObject);
		return server;
	}
	
	/**
	 * Runs only when security_groups is present. Otherwise the field keeps its previous value,
	 * which is null on a new Server.
	 */
	private void parseSecgroups(Server server, JSONObject serverObject) {
		if (serverObject.get("security_groups") != null) {
			JSONArray secgroupsObject = serverObject.getJSONArray("security_groups");
			StringBuilder secgroupList = new StringBuilder();
			for (int i = 0; i < secgroupsObject.size(); i++) {
				JSONObject secgroupObject = secgroupsObject.getJSONObject(i);
				secgroupList.append(secgroupObject.getString("name"));
				secgroupList.append(",");
			}
			// drop the trailing comma; an empty list stays empty
			server.setSecurity_groups(secgroupList.length() > 0 ? secgroupList.substring(0, secgroupList.length() - 1) : "");
		}
	}
	    
    /**
     * Collects the id of each attached volume in array order. Unlike parseSecgroups it has no
     * presence check, so getJSONArray decides what happens when the key is absent.
     */
    private void parseVolumesAttached(Server server, JSONObject serverObject){
        JSONArray volumesObject = serverObject.getJSONArray("os-extended-volumes:volumes_attached");
    	List<String> volumeList=new ArrayList<String>();
        for(int i=0; i < volumesObject.size() ; i++){
        	JSONObject volumeObject = volumesObject.getJSONObject(i);
        	volumeList.add(volumeObject.getString("id"));
        }
        server.setVolumesAttached(volumeList);
       
	}
    
    /**
     * Stores flavor.id. The flavor must be an object that has an id.
     */
    private void parseFlavor(Server server, JSONObject serverObject){
		JSONObject flavorObject = serverObject.getJSONObject("flavor");
		server.setFlavorId(flavorObject.getString("id"));
	}

	/**
	 * Leaves imageId null when image is absent, an empty string, a null object or an object
	 * without id. Only an object that has an id sets the field.
	 */
	private void parseImage(Server server, JSONObject serverObject){
		// The empty-string test has to come first, because an empty-string image is not an object
		// that getJSONObject could read.
		if(serverObject.get("image") == null || "".equals(serverObject.get("image"))){
			return ;
		}
		JSONObject imageObject = serverObject.getJSONObject("image");
		if(!imageObject.isNullObject()){
			if(imageObject.containsKey("id")){
				server.setImageId(imageObject.getString("id"));
			}
		}
	}

	/**
	 * Looks only at the first network key the iterator yields, not at every network. Within that
	 * network, each fixed entry overwrites fixedIp and each floating entry overwrites floatingIp,
	 * so with two fixed addresses the later one wins. Other types are ignored.
	 */
	private void parseAddresses(Server server, JSONObject serverObject){
		JSONObject addresses = serverObject.getJSONObject("addresses");
		Iterator<String> addressesIt = addresses.keys();
		if(addressesIt.hasNext()){
			JSONArray addressArray = addresses.getJSONArray(addressesIt.next());
			for(int i=0; i<addressArray.size(); i++){
				JSONObject address = addressArray.getJSONObject(i);
				if(address.getString("OS-EXT-IPS:type").equals("fixed")){
					server.setFixedIp(address.getString("addr"));
				}else if(address.getString("OS-EXT-IPS:type").equals("floating")){
					server.setFloatingIp(address.getString("addr"));
				}
			}
		}
	}
	
	/**
	 * Posts every map entry, escaped, to {url}/{id}/metadata, trimming the trailing comma as the
	 * map form of snapShot does. Here an empty reply is a failure. ret stays null only when the
	 * reply contains a metadata key.
	 */
	public String serverMeta(String instanceId, Map<String,String> meta) throws Exception{
		this.httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(this.url);
		urlTemp.append("/");
		urlTemp.append(instanceId);
		urlTemp.append("/metadata");
		StringBuilder send = new StringBuilder();
		send.append("{\"metadata\": {");
		Iterator<String> metaIt = meta.keySet().iterator();
		while(metaIt.hasNext()){
			String metaKey = metaIt.next();
			send.append("\"");
			send.append(SecGroup.escapeJson(metaKey));
			send.append("\":\"");
			send.append(SecGroup.escapeJson(meta.get(metaKey)));
			send.append("\",");
		}
		if(send.toString().endsWith(",")){
			send.delete(send.lastIndexOf(","), send.length());
		}
		send.append("}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		if(response == null || "".equals(response)){
			ret = "The server fails to set meta!";
			LoggerTool.m_logger.error(instanceId + response);
		}else{
			JSONObject jsonObject = JSONObject.fromObject(response);
			if(!jsonObject.containsKey("metadata")){
				ret = "The server fails to set meta!";
				LoggerTool.m_logger.error(instanceId + response);
			}
		}
		
		return ret;
	}
	
	/**
	 * Fetches the server again and returns its metadata JSON text, or null when
	 * getServerByInstanceId finds no server object.
	 */
	public String getSeverMeta(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.serverMeta;
	}
    
    ////////////////////////////////////////////////// getter/setter //////////////////////////////////////////////////
	public String getServerName(){
		return serverName;
	}
	
	/**
	 * Each getter that takes an id, like this one, makes a full GET through getServerByInstanceId
	 * on every call and reads one field of the fresh Server. Reading several fields this way
	 * therefore costs several requests.
	 */
	public String getServerName(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.serverName;
	}

	public void setServerName(String serverName){
		this.serverName = serverName;
	}

	public String getInstanceId(){
		return instanceId;
	}

	public void setInstanceId(String instanceId){
		this.instanceId = instanceId;
	}

	public String getInstanceName(){
		return instanceName;
	}
	
	public String getInstanceName(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.instanceName;
	}

	public void setInstanceName(String instanceName){
		this.instanceName = instanceName;
	}

	public String getFloatingIp(){
		return floatingIp;
	}
	
	/**
	 * floatingIp comes from parseAddresses and is null when the first network listed has no
	 * floating entry.
	 */
	public String getFloatingIp(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.floatingIp;
	}

	public void setFloatingIp(String floatingIp){
		this.floatingIp = floatingIp;
	}

	public String getFixedIp(){
		return fixedIp;
	}

	/**
	 * fixedIp is the last fixed entry parseAddresses saw in the first network, or null if there
	 * was none.
	 */
	public String getFixedIp(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.fixedIp;
	}
	
	public void setFixedIp(String fixedIp){
		this.fixedIp = fixedIp;
	}

	public String getServerState(){
		return serverState;
	}
	
	public String getServerState(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.serverState;
	}

	public void setServerState(String serverState){
		this.serverState = serverState;
	}

	public String getImageId() {
		return imageId;
	}

	/**
	 * Returns null both when no server is found and when parseImage found no image id.
	 */
	public String getImageId(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.imageId;
	}
	
	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getFlavorId() {
		return flavorId;
	}

	public String getFlavorId(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.flavorId;
	}
	
	public void setFlavorId(String flavorId) {
		this.flavorId = flavorId;
	}

	public String getHypervisorName() {
		return hypervisorName;
	}

	public String getHypervisorName(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.hypervisorName;
	}
	
	public void setHypervisorName(String hypervisorName) {
		this.hypervisorName = hypervisorName;
	}

	/**
	 * Returns the live builder, not a copy. Appending to it changes the base URL for every later
	 * request on this instance.
	 */
	public StringBuilder getUrl() {
		return url;
	}

	/**
	 * The builder is used as given. The boot_iso, boot_win_iso and boot_virtio_iso methods expect
	 * it to end in a "/servers"-style last segment that they can swap.
	 */
	public void setUrl(StringBuilder url) {
		this.url = url;
	}

	public String getTaskState() {
		return taskState;
	}

	public String getTaskState(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.taskState;
	}
	
	public void setTaskState(String taskState) {
		this.taskState = taskState;
	}

	public String getAvailabilityZone() {
		return availabilityZone;
	}

	public String getAvailabilityZone(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.availabilityZone;
	}
	
	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}

	public String getCreated() {
		return created;
	}

	public String getCreated(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.created;
	}
	
	public void setCreated(String created) {
		this.created = created;
	}
	
	public String getSecurity_groups() {
		return security_groups;
	}

	/**
	 * Returns the comma-joined names built by parseSecgroups, or null when the server or its
	 * security_groups key was absent.
	 */
	public String getSecurity_groups(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.security_groups;
	}
	
	public void setSecurity_groups(String security_groups){
		this.security_groups = security_groups;
	}
	
	public List<String> getVolumesAttached() {
		return volumesAttached;
	}

	/**
	 * Returns the id list built by parseVolumesAttached for a freshly fetched server, in the
	 * reply's array order.
	 */
	public List<String> getVolumesAttached(String instanceId) throws Exception{
		Server server = getServerByInstanceId(instanceId);
		return server == null ? null : server.volumesAttached;
	}
	
	public void setVolumesAttached(List<String> volumesAttached) {
		this.volumesAttached = volumesAttached;
	}
	
	public String getServerMeta() {
		return serverMeta;
	}
	
	public void setServerMeta(String serverMeta) {
		this.serverMeta = serverMeta;
	}

}
