/*
 * Wraps the floating IP endpoints of an OpenStack compute API and also serves as the record type
 * for two kinds of entry. A floating IP is filled by parseFloatingIp into the first five fields,
 * and a bulk pool address is filled by parseIpBulk into the bulk fields. The full constructor adds
 * /os-floating-ips to a base URL. Each request method copies that URL, derives its endpoint by
 * appending to it or by replacing its last character, and sends one call through a new
 * HttpRequest. List methods parse JSON into new Network records, while create and delete methods
 * return null on success, NovaConf.OVER_LIMIT when the reply contains that key, or a failure
 * message.
 */
package com.mimenix.openstack.nova;

import com.dorleLor.LoggerTool;
import com.mimenix.openstack.HttpClient.HttpRequest;
import com.mimenix.openstack.util.NovaConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

public class Network{
    private String floatingIp;    //浮动IP地址
    private String instanceId;//关联的id
    private String fixedIp; //固定IP地址
    private String pool;    //地址组
    /**
     * Holds the id field of a floating IP entry from the listing reply.
     */
    private String networkId;   //浮动IPID
    private String bulkProjectId;//项目ID
    private String bulkAddress ;//浮动池 地址
    private String bulkInstanceUUid ;//instance
    private String bulkPool ;//浮动池
    private String bulkInterface ;//网络虚拟接口
    private HttpRequest httpRequest;
    /**
     * Stored by reference from the constructor or setHeader, so the caller's later changes to the
     * map affect requests sent here.
     */
    private Map<String,String> header = new HashMap<String,String>();
    private StringBuilder url;
    /**
     * Leaves url null. The parsers use such instances only as value holders, and request methods
     * throw NullPointerException when copying url until setUrl is called.
     */
    public Network() {
        super();
    }
    public Network(HttpRequest httpRequest,Map<String,String> header, StringBuilder url) {
        super();
        StringBuilder urlTemp = new StringBuilder(url);
        this.header = header;
        // Endpoint methods depend on this suffix: the pool listing swaps its final s, and the bulk
        // methods append -bulk.
        this.url = urlTemp.append("/os-floating-ips");
        this.httpRequest = httpRequest;
    }

    //获取弹性IP列表
    public List<Network> getFloatingIpList() throws Exception{
        // Each request method creates a fresh HttpRequest and stores it, replacing the one given
        // to the constructor.
        httpRequest = new HttpRequest();
        StringBuilder urlTemp = new StringBuilder(url);
        String response = httpRequest.httpGet(urlTemp.toString(), header);
        List<Network> networkList = new ArrayList<>();
        try {
            networkList = parseFloatingIpList(response);
        } catch (JSONException e) {
            // Logs the raw reply before rethrowing when floating_ips is missing or malformed.
            LoggerTool.m_logger.error(response);
            throw e;
        }
        return networkList;
    }

    //获取地址组
    public List<String> getFloatingIpPoolList() throws Exception{
        httpRequest = new HttpRequest();
        List<String> poolsList = new ArrayList<String>();
        StringBuilder urlTemp = new StringBuilder(url);
        // Replaces the final character, so .../os-floating-ips becomes .../os-floating-ip-pools;
        // this assumes url still ends with the suffix the constructor set.
        urlTemp.replace(urlTemp.length() - 1, urlTemp.length(),"-pools" );
        String response = httpRequest.httpGet(urlTemp.toString(), header);
        JSONObject json = JSONObject.fromObject(response);
        JSONArray poolsObject =json.getJSONArray("floating_ip_pools");
        for (int i = 0; i < poolsObject.size(); i++) {
            JSONObject poolObject = poolsObject.getJSONObject(i);
            // Keeps only each pool's name; getJSONArray and getString throw if floating_ip_pools
            // or name is missing.
            String pool = poolObject.getString("name");
            poolsList.add(pool);
        }
        return poolsList;
    }

    //获取可用的浮动IP池列表
    public List<Network> getFloatingIpBulkList() throws Exception{
        httpRequest = new HttpRequest();
        StringBuilder urlTemp = new StringBuilder(url);
        // Targets .../os-floating-ips-bulk. Unlike getFloatingIpList there is no catch here, so a
        // parse error propagates without the reply being logged.
        urlTemp.append("-bulk");
        String response = httpRequest.httpGet(urlTemp.toString(), header);
        return parseIpBulkList(response);
    }

    //创建浮动IP池
    public String createFloatingIpBulk(String ipRange) throws Exception{
        httpRequest = new HttpRequest();
        String ret = null;
        StringBuilder urlTemp = new StringBuilder(url);
        urlTemp.append("-bulk");
        StringBuilder send = new StringBuilder();
        // Sends {"floating_ips_bulk_create": {"ip_range": "<ipRange>"}}.
        send.append("{\"floating_ips_bulk_create\": {\"ip_range\": \"");
        send.append(ipRange);
        send.append("\"}}");
        String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
        JSONObject jsonObject = JSONObject.fromObject(response);
        JSONObject bulkObject = (JSONObject) jsonObject.get("floating_ips_bulk_create");
        // A reply without floating_ips_bulk_create leaves ipBulk null; if the object exists but
        // lacks ip_range, getString throws.
        String ipBulk = bulkObject == null ? null : bulkObject.getString("ip_range");
        JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
        // The over-limit check runs first, so it wins even when the bulk object is also present.
        if(overLimit != null){
            ret = NovaConf.OVER_LIMIT;
        }else if(ipBulk == null){
            ret = "The floating ip bulk fails to create!";
            LoggerTool.m_logger.error(response);
        }
        return ret;
    }
    //删除浮动IP池
    public String deleteFloatingIpBulk(String ipRange) throws Exception{
        httpRequest = new HttpRequest();
        String ret = null;
        StringBuilder urlTemp = new StringBuilder(url);
        urlTemp.append("-bulk/delete");
        StringBuilder send = new StringBuilder();
        send.append("{\"ip_range\": \"");
        send.append(ipRange);
        send.append("\"}") ;
        // Deletion is sent as a PUT to .../os-floating-ips-bulk/delete with body {"ip_range":
        // "<range>"}.
        String response = httpRequest.httpPut(urlTemp.toString(), send.toString(), header);
        // Only a null reply fails at once. Otherwise success needs a floating_ips_bulk_delete key,
        // which optString reports as null when absent.
        if(response == null){
            ret = "The floating ip bulk fails to delete!";
            LoggerTool.m_logger.error(response);
        }else{
            JSONObject jsonObject = JSONObject.fromObject(response);
            String ipBulk = jsonObject.optString("floating_ips_bulk_delete", null);
            JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
            if(overLimit != null){
                ret = NovaConf.OVER_LIMIT;
            }else if(ipBulk == null){
                ret = "The floating ip bulk fails to delete!";
                LoggerTool.m_logger.error(response);
            }
        }
        return ret;
    }

    //分配弹性IP
    public String createFloatingIp() throws Exception{
        httpRequest = new HttpRequest();
        String ret = null;
        StringBuilder urlTemp = new StringBuilder(url);
        StringBuilder send = new StringBuilder();
        // Sends {"pool": null}, naming no pool.
        send.append("{\"pool\": null}");
        String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
        JSONObject jsonObject = JSONObject.fromObject(response);
        JSONObject ip = (JSONObject) jsonObject.get("floating_ip");
        JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
        // Success requires a floating_ip object in the reply; the allocated address is not passed
        // back, only null.
        if(overLimit != null){
            ret = NovaConf.OVER_LIMIT;
        }else if(ip == null){
            ret = "The floating ip fails to create!";
            LoggerTool.m_logger.error(response);
        }
        return ret;
    }

    //删除弹性IP
    public String deleteFloatingIp(String networkId) throws Exception{
        httpRequest = new HttpRequest();
        String ret = null;
        StringBuilder urlTemp = new StringBuilder(url);
        urlTemp.append("/");
        urlTemp.append(networkId);
        String response = httpRequest.httpDelete(urlTemp.toString(), header);
        // A null or empty body means success. Any other body is parsed to pick one message,
        // checked in this order: over-limit, itemNotFound, then generic failure.
        if(response == null || "".equals(response)){
        }else{
            JSONObject jsonObject = JSONObject.fromObject(response);
            JSONObject itemNotFound = (JSONObject) jsonObject.get("itemNotFound");
            JSONObject overLimit = (JSONObject)jsonObject.get(NovaConf.OVER_LIMIT);
            if(overLimit != null){
                ret = NovaConf.OVER_LIMIT;
            }else if(itemNotFound != null){
                ret = "The floating ip cannot be found";
            }else{
                ret = "The floating ip fails to delete!";
            }
            // Logging sits outside the inner branches, so every failure case is logged with the ID
            // and the reply.
            LoggerTool.m_logger.error(networkId+response);
        }
        return ret;
    }
    //将浮动IP池信息字符串转为Network对象的List
    private List<Network> parseIpBulkList(String response) throws Exception {
        List<Network> ipBulkList = new ArrayList<Network>();
        JSONObject json = JSONObject.fromObject(response);
        // Bulk entries are read from the floating_ip_info array, and a missing array makes
        // getJSONArray throw.
        JSONArray ipBulksObject =json.getJSONArray("floating_ip_info");
        for (int i = 0; i < ipBulksObject.size(); i++) {
            JSONObject ipBulkObject = ipBulksObject.getJSONObject(i);
            Network ipBulk = parseIpBulk(ipBulkObject);
            ipBulkList.add(ipBulk);
        }
        return ipBulkList;
    }
    //将浮动IP池信息字符串转为Network对象
    private Network parseIpBulk(JSONObject ipBulkObject) throws Exception {
        Network ipBulk = new Network();
        ipBulk.setBulkAddress(ipBulkObject.getString("address"));
        // JSONUtils.isNull maps a JSON null instance_uuid to a Java null; the other fields use
        // getString and throw when missing.
        ipBulk.setBulkInstanceUUid(JSONUtils.isNull(ipBulkObject.get("instance_uuid")) ? null : ipBulkObject.getString("instance_uuid"));
        ipBulk.setBulkInterface(ipBulkObject.getString("interface"));
        ipBulk.setBulkPool(ipBulkObject.getString("pool"));
        ipBulk.setBulkProjectId(ipBulkObject.getString("project_id"));
        return ipBulk;
    }

    //根据弹性IP信息字符串转为Network对象的List
    private List<Network> parseFloatingIpList(String response) throws Exception {
        List<Network> networkList = new ArrayList<Network>();
        JSONObject json = JSONObject.fromObject(response);
        JSONArray networksObject =json.getJSONArray("floating_ips");
        for (int i = 0; i < networksObject.size(); i++) {
            JSONObject networkObject = networksObject.getJSONObject(i);
            Network network = parseFloatingIp(networkObject);
            networkList.add(network);
        }
        return networkList;
    }
    //根据弹性IP信息字符串转为Network对象
    private Network parseFloatingIp(JSONObject networkObject) throws Exception {
        Network network = new Network();
        network.setFloatingIp(networkObject.getString("ip"));
        // instance_id and fixed_ip may be JSON null and are mapped to Java null, while ip, pool
        // and id are required and throw when absent.
        network.setInstanceId(JSONUtils.isNull(networkObject.get("instance_id")) ? null : networkObject.getString("instance_id"));
        network.setFixedIp(JSONUtils.isNull(networkObject.get("fixed_ip")) ? null : networkObject.getString("fixed_ip"));
        network.setPool(networkObject.getString("pool"));
        network.setNetworkId(networkObject.getString("id"));
        return network;
    }
    public String getFloatingIp() {
        return floatingIp;
    }
    public void setFloatingIp(String floatingIp) {
        this.floatingIp = floatingIp;
    }

    public String getInstanceId() {
        return instanceId;
    }
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getFixedIp() {
        return fixedIp;
    }
    public void setFixedIp(String fixedIp) {
        this.fixedIp = fixedIp;
    }
    public String getPool() {
        return pool;
    }
    public void setPool(String pool) {
        this.pool = pool;
    }
    /**
     * Returns the live builder; request methods copy it before extending, so edits to it change
     * every later request.
     */
    public StringBuilder getUrl() {
        return url;
    }
    /**
     * Used as given. getFloatingIpPoolList drops its last character, so a URL not ending in
     * os-floating-ips produces a different pool endpoint.
     */
    public void setUrl(StringBuilder url) {
        this.url = url;
    }
    public String getNetworkId() {
        return networkId;
    }
    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }
    public String getBulkProjectId() {
        return bulkProjectId;
    }
    public void setBulkProjectId(String bulkProjectId) {
        this.bulkProjectId = bulkProjectId;
    }
    public String getBulkAddress() {
        return bulkAddress;
    }
    public void setBulkAddress(String bulkAddress) {
        this.bulkAddress = bulkAddress;
    }
    /**
     * Null when the bulk entry's instance_uuid was JSON null.
     */
    public String getBulkInstanceUUid() {
        return bulkInstanceUUid;
    }
    public void setBulkInstanceUUid(String bulkInstanceUUid) {
        this.bulkInstanceUUid = bulkInstanceUUid;
    }
    public String getBulkPool() {
        return bulkPool;
    }
    public void setBulkPool(String bulkPool) {
        this.bulkPool = bulkPool;
    }
    public String getBulkInterface() {
        return bulkInterface;
    }
    public void setBulkInterface(String bulkInterface) {
        this.bulkInterface = bulkInterface;
    }

}
