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

public class Hypervisor {

    private String hypervisorId;
    private String hostName;
    private String cpuInfo;
    private int freeDiskGB;
    private String version;
    private int diskAvailableLeast;
    private int localGB;
    private int freeRamMB;
    private int vcpusUsed;
    private String hypervisorType;
    private int localGBUsed;
    private int memoryMBUsed;
    private int memoryMB;
    private int currentWorkload;
    private int vcpus;
    private int runningVms;
    private int serviceId;
    private String serviceHost;
    private int count;
    private String uptime;

    private HttpRequest httpRequest;
    private Map<String, String> header = new HashMap<String, String>();
    private StringBuilder url;

    public Hypervisor() {

    }

    public Hypervisor(HttpRequest httpRequest, Map<String, String> header,
	    StringBuilder url) {
	// The caller's builder is copied before "/os-hypervisors" is appended, so the caller's base
	// URL is left unchanged. The header map is kept as given, not copied, so later changes to it
	// by the caller show up in every request.
	StringBuilder urlTemp = new StringBuilder(url);
	this.header = header;
	this.url = urlTemp.append("/os-hypervisors");
	this.httpRequest = httpRequest;
    }

    /**
     * Get hypervisors list(not detailed)
     * 
     * @throws Exception
     */
    public List<Hypervisor> getHypervisorList() throws Exception {
	// Every request method builds its own HttpRequest and replaces the one passed to the
	// constructor, so that instance is never used for a call.
	httpRequest = new HttpRequest();
	// The base URL is copied on each call; appending to url itself would make every later request
	// path grow.
	StringBuilder urlTemp = new StringBuilder(url);
	String response = httpRequest.httpGet(urlTemp.toString(), header);

	List<Hypervisor> hypervisorList = new ArrayList<Hypervisor>();
	try {
	    hypervisorList = parseHypervisorList(response);
	} catch (JSONException e) {
	    LoggerTool.m_logger.error(response);
	    throw e;
	}

	return hypervisorList;
    }

    /**
     * Return data about the requested hypervisor
     * 
     * @param hypervisorId
     * @return Hypervisor : hypervisor_hostname hypervisor_type id
     *         free_ram_mb free_disk_gb current_workload running_vms
     *         disk_available_least vcpus vcpus_used memory_mb
     *         memory_mb_used local_gb local_gb_used hypervisor_version
     *         cpu_info
     * @throws Exception
     */
    public Hypervisor getHypervisorByHypervisorId(String hypervisorId)
	    throws Exception {
	httpRequest = new HttpRequest();
	StringBuilder urlTemp = new StringBuilder(url);
	urlTemp.append("/");
	urlTemp.append(hypervisorId);
	String response = httpRequest.httpGet(urlTemp.toString(), header);

	// root = JSONObject, "hypervisor" = JSONObject
	JSONObject jsonObject = JSONObject.fromObject(response);

	// Stays null when the response has no "hypervisor" key. Callers of this method must handle a
	// null result.
	Hypervisor hypervisor = null;
	// Only failures after the root parse are logged with the id and response; the error is then
	// rethrown unchanged.
	try {
	    JSONObject hypervisorObject = (JSONObject) jsonObject
		    .get("hypervisor");

	    if (null != hypervisorObject) {
		hypervisor = new Hypervisor();
		parseService(hypervisor, hypervisorObject);
		parseHypervisorDetail(hypervisor, hypervisorObject);
	    } // endif
	} catch (Exception e) {
	    LoggerTool.m_logger.error(hypervisorId + response);
	    throw e;
	}
	return hypervisor;
    }

    /**
     * The hypervisor with this id, for the getters whose value cannot be null.
     * 
     * @throws Exception
     *             when the response holds no hypervisor
     */
    private Hypervisor foundHypervisor(String hypervisorId) throws Exception {
	// The int getters have no null to return, so a missing hypervisor becomes an exception here.
	// The String getters return null instead.
	Hypervisor hypervisor = getHypervisorByHypervisorId(hypervisorId);
	if (hypervisor == null) {
	    throw new Exception("The hypervisor cannot be found: " + hypervisorId);
	}
	return hypervisor;
    }

    /**
     * Get the uptime of the specified hypervisor.
     * 
     * @param hypervisorId
     * @return the uptime string, or an error message when the response
     *         holds no hypervisor
     * @throws Exception
     */
    public String getUpTime(String hypervisorId) throws Exception {
	httpRequest = new HttpRequest();
	String ret = null;
	StringBuilder urlTemp = new StringBuilder(url);
	urlTemp.append("/");
	urlTemp.append(hypervisorId);
	urlTemp.append("/uptime");
	String response = httpRequest.httpGet(urlTemp.toString(), header);

	JSONObject json = JSONObject.fromObject(response);
	JSONObject hypervisorObject = json.getJSONObject("hypervisor");

	// A null "hypervisor" value does not throw; the method returns an error message in place of
	// the uptime. A caller cannot tell the two apart by type. The uptime field is never set by
	// this method.
	if (hypervisorObject.isNullObject()) {
	    ret = "The hypervisor fails to get uptime!";
	    LoggerTool.m_logger.error(hypervisorId + response);
	} else {
	    ret = hypervisorObject.getString("uptime");
	}
	return ret;
    }

    /**
     * Get a list of instances(small details) for the specified host.
     * 
     * @param hostName
     * @return List<Server> : Server(inner class) => uuid instanceName
     *         hypervisorId hypervisorHostName
     * @throws Exception
     */
    public List<Server> getServersByHostName(String hostName) throws Exception {
	httpRequest = new HttpRequest();
	StringBuilder urlTemp = new StringBuilder(url);
	urlTemp.append("/");
	// The host name goes into the URL path as given, without encoding.
	urlTemp.append(hostName);
	urlTemp.append("/servers");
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

    /**
     * Get hypervisor stats
     * 
     * @return
     * @throws Exception
     */
    public Hypervisor getHypervisorStats() throws Exception {
	httpRequest = new HttpRequest();
	StringBuilder urlTemp = new StringBuilder(url);
	urlTemp.append("/statistics");
	String response = httpRequest.httpGet(urlTemp.toString(), header);

	// root = JSONObject, "hypervisor_statistics" = JSONObject
	JSONObject json = JSONObject.fromObject(response);
	// Statistics are returned in a Hypervisor object. Only the counter fields and count are
	// filled; the id, host name and service fields stay null or zero.
	JSONObject statisticsObject = json.getJSONObject("hypervisor_statistics");
	Hypervisor stats = new Hypervisor();
	if (!statisticsObject.isNullObject()) {
	    stats.setVcpusUsed(statisticsObject.getInt("vcpus_used"));
	    stats.setLocalGBUsed(statisticsObject.getInt("local_gb_used"));
	    stats.setMemoryMB(statisticsObject.getInt("memory_mb"));
	    stats.setCurrentWorkload(statisticsObject.getInt("current_workload"));
	    stats.setVcpus(statisticsObject.getInt("vcpus"));
	    stats.setRunningVms(statisticsObject.getInt("running_vms"));
	    stats.setFreeDiskGB(statisticsObject.getInt("free_disk_gb"));
	    stats.setDiskAvailableLeast(statisticsObject.getInt("disk_available_least"));
	    stats.setLocalGB(statisticsObject.getInt("local_gb"));
	    stats.setFreeRamMB(statisticsObject.getInt("free_ram_mb"));
	    stats.setMemoryMBUsed(statisticsObject.getInt("memory_mb_used"));
	    stats.setCount(statisticsObject.getInt("count"));
	} else {
	    // No exception is thrown here. The caller gets an object whose fields are all zero, which
	    // looks the same as an empty cloud.
	    LoggerTool.m_logger.error(response);
	}
	return stats;
    }

    /**
     * Parse servers list
     * 
     * @param response
     * @return List<Server> : Server(inner class) => uuid instanceName
     *         hypervisorId hypervisorHostName
     * @throws Exception
     */
    private List<Server> parseServerList(String response) throws Exception {
	List<Server> serverList = new ArrayList<Server>();
	JSONObject json = JSONObject.fromObject(response);
	// "hypervisors" = JSONArray,
	JSONArray hypervisorsObject = json.getJSONArray("hypervisors");
	// get hypervisor detail
	JSONObject hypervisorObject = hypervisorsObject.getJSONObject(0);
	// a host that runs no instances has no "servers" key
	JSONArray serversObject = hypervisorObject.containsKey("servers") ? hypervisorObject
		.getJSONArray("servers") : new JSONArray();

	for (int i = 0; i < serversObject.size(); i++) {
	    JSONObject serverObject = serversObject.getJSONObject(i);
	    Server server = new Server();
	    server.setUuid(serverObject.getString("uuid"));
	    server.setInstanceName(serverObject.getString("name"));
	    // Every server is tagged with the host name and id of the first hypervisor, not with
	    // values from the server entry.
	    server.setHypervisorHostName(hypervisorObject
		    .getString("hypervisor_hostname"));
	    server.setHypervisorId(hypervisorObject.getString("id"));
	    serverList.add(server);
	}

	return serverList;
    }

    /**
     * Parse hypervisor service
     * 
     * @param hypervisor
     * @param hypervisorObject
     */
    private void parseService(Hypervisor hypervisor, JSONObject hypervisorObject) {
	// 'service' = JSONObject
	JSONObject serviceObject = hypervisorObject.getJSONObject("service");

	// Fills only the service host and id. The caller must still run parseHypervisorDetail to get
	// the counters.
	hypervisor.setServiceHost(serviceObject.getString("host"));
	hypervisor.setServiceId(serviceObject.getInt("id"));
    }

    /**
     * Parse hypervisors list
     * 
     * @param response
     * @return List<Hypervisor> : hypervisorHostName hypervisorId
     * @throws Exception
     */
    private List<Hypervisor> parseHypervisorList(String response)
	    throws Exception {
	// The list response carries only id and host name per entry. Every other field of the returned
	// objects keeps its default of null or zero.
	List<Hypervisor> hypervisorList = new ArrayList<Hypervisor>();
	JSONObject json = JSONObject.fromObject(response);
	// "hypervisors" = JSONArray,
	JSONArray hypervisorsObject = json.getJSONArray("hypervisors");

	for (int i = 0; i < hypervisorsObject.size(); i++) {
	    JSONObject hypervisorObject = hypervisorsObject.getJSONObject(i);
	    Hypervisor hypervisor = parseHypervisor(hypervisorObject);
	    hypervisorList.add(hypervisor);
	}

	return hypervisorList;
    }

    /**
     * parse specific hypervisor
     * 
     * @param hypervisorObject
     * @return
     * @throws Exception
     */
    private Hypervisor parseHypervisor(JSONObject hypervisorObject)
	    throws Exception {
	// A fresh object with no URL, header or request. Calling request methods on it fails, because
	// copying a null url throws NullPointerException.
	Hypervisor hypervisor = new Hypervisor();
	hypervisor.setHypervisorId(hypervisorObject.getString("id"));
	hypervisor.setHostName(hypervisorObject.getString("hypervisor_hostname"));
	return hypervisor;
    }

    /**
     * Return data about the specified hypervisor
     * 
     * @param hypervisor
     * @param hypervisorObject
     * @return Hypervisor : hypervisor_hostname hypervisor_type id
     *         free_ram_mb free_disk_gb current_workload running_vms
     *         disk_available_least vcpus vcpus_used memory_mb
     *         memory_mb_used local_gb local_gb_used hypervisor_version
     *         cpu_info
     * @throws Exception
     */
    private Hypervisor parseHypervisorDetail(Hypervisor hypervisor,
	    JSONObject hypervisorObject) throws Exception {
	// Every key is read with getInt or getString, so the response must contain all of these keys
	// for the parse to succeed.
	hypervisor.setVcpusUsed(hypervisorObject.getInt("vcpus_used"));
	hypervisor.setHypervisorType(hypervisorObject
		.getString("hypervisor_type"));
	hypervisor.setLocalGBUsed(hypervisorObject.getInt("local_gb_used"));
	hypervisor
		.setHostName(hypervisorObject.getString("hypervisor_hostname"));
	hypervisor.setMemoryMBUsed(hypervisorObject.getInt("memory_mb_used"));
	hypervisor.setMemoryMB(hypervisorObject.getInt("memory_mb"));
	hypervisor.setCurrentWorkload(hypervisorObject.getInt("current_workload"));
	hypervisor.setVcpus(hypervisorObject.getInt("vcpus"));
	hypervisor.setCpuInfo(hypervisorObject.getString("cpu_info"));
	hypervisor.setRunningVms(hypervisorObject.getInt("running_vms"));
	hypervisor.setFreeDiskGB(hypervisorObject.getInt("free_disk_gb"));
	hypervisor.setVersion(hypervisorObject.getString("hypervisor_version"));
	hypervisor.setDiskAvailableLeast(hypervisorObject
		.getInt("disk_available_least"));
	hypervisor.setLocalGB(hypervisorObject.getInt("local_gb"));
	hypervisor.setFreeRamMB(hypervisorObject.getInt("free_ram_mb"));
	// The id is set last from the response, so it replaces the id written by parseService's
	// caller, if any.
	hypervisor.setHypervisorId(hypervisorObject.getString("id"));

	return hypervisor;
    }

    /**
     * An inner, non-static class, so each Server holds a reference to the Hypervisor that created
     * it. It can only be created through an outer instance.
     */
    public class Server {
	private String uuid;
	private String instanceName;
	private String hypervisorId;
	private String hypervisorHostName;

	public String getUuid() {
	    return uuid;
	}

	public void setUuid(String uuid) {
	    this.uuid = uuid;
	}

	public String getInstanceName() {
	    return instanceName;
	}

	public void setInstanceName(String instanceName) {
	    this.instanceName = instanceName;
	}

	public String getHypervisorId() {
	    return hypervisorId;
	}

	public void setHypervisorId(String hypervisorId) {
	    this.hypervisorId = hypervisorId;
	}

	public String getHypervisorHostName() {
	    return hypervisorHostName;
	}

	public void setHypervisorHostName(String hypervisorHostName) {
	    this.hypervisorHostName = hypervisorHostName;
	}
    }

    /**
     * @return the hypervisorId
     */
    public String getHypervisorId() {
	return hypervisorId;
    }

    /**
     * @param hypervisorId
     *            the hypervisorId to set
     */
    public void setHypervisorId(String hypervisorId) {
	this.hypervisorId = hypervisorId;
    }

    /**
     * @return the hostName
     */
    public String getHostName() {
	return hostName;
    }

    /**
     * Each of these id-taking getters sends a full detail request. To read several fields, call
     * getHypervisorByHypervisorId once and use the plain getters.
     */
    public String getHostName(String hypervisorId) throws Exception {
	Hypervisor hypervisor = getHypervisorByHypervisorId(hypervisorId);
	// Returns null when the hypervisor is not found, unlike the int getters, which throw.
	return hypervisor == null ? null : hypervisor.hostName;
    }

    /**
     * @param hostName
     *            the hostName to set
     */
    public void setHostName(String hostName) {
	this.hostName = hostName;
    }

    /**
     * @return the cpuInfo
     */
    public String getCpuInfo() {
	return cpuInfo;
    }

    public String getCpuInfo(String hypervisorId) throws Exception {
	Hypervisor hypervisor = getHypervisorByHypervisorId(hypervisorId);
	return hypervisor == null ? null : hypervisor.cpuInfo;
    }

    /**
     * @param cpuInfo
     *            the cpuInfo to set
     */
    public void setCpuInfo(String cpuInfo) {
	this.cpuInfo = cpuInfo;
    }

    /**
     * @return the freeDiskGB
     */
    public int getFreeDiskGB() {
	return freeDiskGB;
    }

    /**
     * Throws through foundHypervisor when the hypervisor is not found, because an int has no null.
     */
    public int getFreeDiskGB(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.freeDiskGB;
    }

    /**
     * @param freeDiskGB
     *            the freeDiskGB to set
     */
    public void setFreeDiskGB(int freeDiskGB) {
	this.freeDiskGB = freeDiskGB;
    }

    /**
     * @return the version
     */
    public String getVersion() {
	return version;
    }

    public String getVersion(String hypervisorId) throws Exception {
	Hypervisor hypervisor = getHypervisorByHypervisorId(hypervisorId);
	return hypervisor == null ? null : hypervisor.version;
    }

    /**
     * @param version
     *            the version to set
     */
    public void setVersion(String version) {
	this.version = version;
    }

    /**
     * @return the diskAvailableLeast
     */
    public int getDiskAvailableLeast() {
	return diskAvailableLeast;
    }

    public int getDiskAvailableLeast(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.diskAvailableLeast;
    }

    /**
     * @param diskAvailableLeast
     *            the diskAvailableLeast to set
     */
    public void setDiskAvailableLeast(int diskAvailableLeast) {
	this.diskAvailableLeast = diskAvailableLeast;
    }

    /**
     * @return the localGB
     */
    public int getLocalGB() {
	return localGB;
    }

    public int getLocalBG(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.localGB;
    }

    /**
     * @param localGB
     *            the localGB to set
     */
    public void setLocalGB(int localGB) {
	this.localGB = localGB;
    }

    /**
     * @return the freeRamMB
     */
    public int getFreeRamMB() {
	return freeRamMB;
    }

    public int getFreeRamMB(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.freeRamMB;
    }

    /**
     * @param freeRamMB
     *            the freeRamMB to set
     */
    public void setFreeRamMB(int freeRamMB) {
	this.freeRamMB = freeRamMB;
    }

    /**
     * @return the vcpusUsed
     */
    public int getVcpusUsed() {
	return vcpusUsed;
    }

    public int getVcpusUsed(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.vcpusUsed;
    }

    /**
     * @param vcpusUsed
     *            the vcpusUsed to set
     */
    public void setVcpusUsed(int vcpusUsed) {
	this.vcpusUsed = vcpusUsed;
    }

    /**
     * @return the hypervisorType
     */
    public String getHypervisorType() {
	return hypervisorType;
    }

    public String getHypervisorType(String hypervisorId) throws Exception {
	Hypervisor hypervisor = getHypervisorByHypervisorId(hypervisorId);
	return hypervisor == null ? null : hypervisor.hypervisorType;
    }

    /**
     * @param hypervisorType
     *            the hypervisorType to set
     */
    public void setHypervisorType(String hypervisorType) {
	this.hypervisorType = hypervisorType;
    }

    /**
     * @return the localGBUsed
     */
    public int getLocalGBUsed() {
	return localGBUsed;
    }

    public int getLocalGBUsed(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.localGBUsed;
    }

    /**
     * @param localGBUsed
     *            the localGBUsed to set
     */
    public void setLocalGBUsed(int localGBUsed) {
	this.localGBUsed = localGBUsed;
    }

    /**
     * @return the memoryMBUsed
     */
    public int getMemoryMBUsed() {
	return memoryMBUsed;
    }

    public int getMemoryMBUsed(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.memoryMBUsed;
    }

    /**
     * @param memoryMBUsed
     *            the memoryMBUsed to set
     */
    public void setMemoryMBUsed(int memoryMBUsed) {
	this.memoryMBUsed = memoryMBUsed;
    }

    /**
     * @return the memoryMB
     */
    public int getMemoryMB() {
	return memoryMB;
    }

    public int getMemoryMB(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.memoryMB;
    }

    /**
     * @param memoryMB
     *            the memoryMB to set
     */
    public void setMemoryMB(int memoryMB) {
	this.memoryMB = memoryMB;
    }

    /**
     * @return the currentWorkload
     */
    public int getCurrentWorkload() {
	return currentWorkload;
    }

    public int getCurrentWorkload(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.currentWorkload;
    }

    /**
     * @param currentWorkload
     *            the currentWorkload to set
     */
    public void setCurrentWorkload(int currentWorkload) {
	this.currentWorkload = currentWorkload;
    }

    /**
     * @return the vcpus
     */
    public int getVcpus() {
	return vcpus;
    }

    public int getVcpus(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.vcpus;
    }

    /**
     * @param vcpus
     *            the vcpus to set
     */
    public void setVcpus(int vcpus) {
	this.vcpus = vcpus;
    }

    /**
     * @return the runningVms
     */
    public int getRunningVms() {
	return runningVms;
    }

    public int getRunningVms(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.runningVms;
    }

    /**
     * @param runningVms
     *            the runningVms to set
     */
    public void setRunningVms(int runningVms) {
	this.runningVms = runningVms;
    }

    /**
     * @return the serviceId
     */
    public int getServiceId() {
	return serviceId;
    }

    public int getServiceId(String hypervisorId) throws Exception {
	Hypervisor hypervisor = foundHypervisor(hypervisorId);
	return hypervisor.serviceId;
    }

    /**
     * @param serviceId
     *            the serviceId to set
     */
    public void setServiceId(int serviceId) {
	this.serviceId = serviceId;
    }

    /**
     * @return the serviceHost
     */
    public String getServiceHost() {
	return serviceHost;
    }

    public String getServiceHost(String hypervisorId) throws Exception {
	Hypervisor hypervisor = getHypervisorByHypervisorId(hypervisorId);
	return hypervisor == null ? null : hypervisor.serviceHost;
    }

    /**
     * @param serviceHost
     *            the serviceHost to set
     */
    public void setServiceHost(String serviceHost) {
	this.serviceHost = serviceHost;
    }

    /**
     * @return the url
     */
    public StringBuilder getUrl() {
	// Returns the live builder, not a copy. Appending to it changes the base path for every later
	// request on this object.
	return url;
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(StringBuilder url) {
	// The builder is stored as given. "/os-hypervisors" is not appended here as it is in the
	// constructor, so the caller must supply the full base path.
	this.url = url;
    }

    /**
     * @return the count
     */
    public int getCount() {
	return count;
    }

    /**
     * @param count
     *            the count to set
     */
    public void setCount(int count) {
	this.count = count;
    }

    /**
     * @return the uptime
     */
    public String getUptime() {
	return uptime;
    }

    /**
     * @param uptime
     *            the uptime to set
     */
    public void setUptime(String uptime) {
	this.uptime = uptime;
    }

}
