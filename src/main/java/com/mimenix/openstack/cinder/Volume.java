/*
 * Combines the data of one Cinder block-storage volume with a small client for the volume REST
 * API. The constructor turns a compute endpoint URL into a volume endpoint and keeps the request
 * header map. Each operation copies that base URL, appends a path, creates a fresh HttpRequest,
 * and sends JSON built by hand through escapeJson. Replies are read with json-lib: parseVolumeList
 * hands each element to parseVolume, which fills a new data-only Volume through setters with help
 * from parseAttachment, parseSecurity and parseAttachMode. Mutating operations return null when
 * the reply looks successful and a message string otherwise; the id-taking getters run a fresh GET
 * on every call.
 */
package com.mimenix.openstack.cinder;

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

public class Volume {

	private String volumeId;
	private String status;
	private String displayName;
	private int size;
	private Attachment attachment;
	private String availabilityZone;
	private String bootable;
	private String encrypted;
	private String createdAt;
	private String tenantId;
	private String displayDesc;
	private String host;
	private String volumeType;
	private String snapshotId;
	private String attachedMode;
	private int security;
	
	/**
	 * Replaced by a new HttpRequest at the start of every request method, so the instance passed
	 * to the constructor is used only until the first call.
	 */
	private HttpRequest httpRequest;
	/**
	 * After the constructor runs, this is the caller's own map, not a copy, so the User-Agent
	 * change made there is visible to the caller.
	 */
	private Map<String,String> header = new HashMap<String,String>();
	/**
	 * Base endpoint ending in /volumes; every method copies it before appending, so the base
	 * itself never grows.
	 */
	private StringBuilder url;
	
	/**
	 * Builds a data-only instance, as parseVolume does, with no URL and an empty header map.
	 */
	public Volume(){	
		
	}
	
	
	/**
	 * 创建Volume的构造函数，获取Cinder的url和授权
	 * @param httpRequest
	 * @param header
	 * @param url
	 */
	public Volume(HttpRequest httpRequest,Map<String, String> header,
			StringBuilder url) {
		// Works on a copy so the caller's compute URL builder is left as it was.
		StringBuilder urlTemp = new StringBuilder(url);
		changePort(urlTemp);
		// HashMap keys are case-sensitive, so the lowercase key is removed to keep a single
		// user-agent entry in the outgoing headers.
		header.put("User-Agent", "python-cinderclient");
		header.remove("user-agent");
		this.header = header;
		this.url = urlTemp.append("/volumes");
		this.httpRequest = httpRequest;
	}
	
	
	/**
	 * 将url的端口改为cinder端口和版本
	 * @param urlTemp
	 */
	private void changePort(StringBuilder urlTemp) {
		// Only the first "8774" is replaced; if it is absent, indexOf gives -1 and replace throws
		// StringIndexOutOfBoundsException, so the input must contain the port.
		urlTemp.replace(urlTemp.indexOf("8774"),urlTemp.indexOf("8774")+4 , "8776");
		// Same rule for the version text: the first "v1.1" becomes "v1", and a URL without it
		// makes replace throw.
		urlTemp.replace(urlTemp.indexOf("v1.1"),urlTemp.indexOf("v1.1")+4 , "v1");
	}


	/**
	 * 列出用户权限内所有的volume，返回List<Volume>
	 * @return volumeList
	 * @throws Exception
	 */
	public List<Volume> getVolumeList() throws Exception {
		httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(url);
		// The detail listing is used because parseVolume reads fields such as the tenant and host
		// attributes.
		urlTemp.append("/detail");
		String response = httpRequest.httpGet(urlTemp.toString(), header);
		List<Volume> volumeList = new ArrayList<Volume>();
		// Only JSON parse errors are caught here, so the raw response can be logged before the
		// exception is passed on.
		try {
			volumeList = parseVolumeList(response);
		} catch (JSONException e) {
			LoggerTool.m_logger.error(response);
			throw e;
		}
		return volumeList;
	}
	
	/**
	 * 用户查询指定volumeId的存储对象
	 * @param volumeId
	 * @return
	 */
	public Volume getVolumeByVolumeId(String volumeId) throws Exception {
		httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(url);
		urlTemp.append("/");
		urlTemp.append(volumeId);
		String response = httpRequest.httpGet(urlTemp.toString(), header);
		// Parsing happens outside the try, so a non-JSON reply throws without the id being logged.
		JSONObject jsonObject = JSONObject.fromObject(response);
		try {
			JSONObject volumeObject = jsonObject.getJSONObject("volume");
			// A JSON null under "volume" is treated as not found and gives null rather than an
			// exception; the id-taking getters rely on this.
			if(volumeObject.isNullObject()){
				LoggerTool.m_logger.error("no volume  with volumeId"+volumeId);
				return null;
			}else{
				return parseVolume(volumeObject);
			}
		} catch (Exception e) {
			LoggerTool.m_logger.error(volumeId + response);
			throw e;
		}
	}

	
	/**
	 * 创建volume
	 * @param displayName
	 * @param displayDesc
	 * @param size
	 * @return
	 * @throws Exception
	 */
	public String createVolume(String displayName, String displayDesc, int size) throws Exception {
		// Posts to the bare /volumes URL; returns null on success and a message when the reply has
		// no volume object.
		httpRequest  = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(url);
		StringBuilder send = new StringBuilder();
		send.append("{\"volume\": {");
		send.append("\"status\": \"creating\", ");
		send.append("\"availability_zone\": null, ");
		send.append("\"source_volid\": null, ");
		send.append("\"display_description\": ");
		// An empty or null description is sent as JSON null rather than an empty string.
		if(displayDesc==null||"".equals(displayDesc)){
			send.append("null");
		}else {
			send.append("\"");
			send.append(escapeJson(displayDesc));
			send.append("\"");
		}
		send.append(", ");
		send.append("\"snapshot_id\": null, ");
		send.append("\"user_id\": null, ");
		send.append("\"size\":");
		send.append(size);
		send.append(", ");
		send.append("\"display_name\": ");
		send.append("\"");
		// escapeJson returns the bare text null for a null name, and the quotes around it make the
		// API receive the string "null" as the name.
		send.append(escapeJson(displayName));
		send.append("\", ");
		send.append("\"imageRef\": null, ");
		send.append("\"attach_status\": \"detached\", ");
		send.append("\"volume_type\": null, ");
		send.append("\"project_id\": null, ");
		// Metadata is always empty here; the overload below fills it.
		send.append("\"metadata\": {}");
		send.append("}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject volumeObject = jsonObject.getJSONObject("volume");
		if(volumeObject.isNullObject()){
			ret ="The volume fails to create";
			LoggerTool.m_logger.error(response);
		}
		return ret;
	}
	
	
	/**
	 * 创建volume的重载函数
	 * @param displayName
	 * @param displayDesc
	 * @param size
	 * @param meta
	 * @return
	 * @throws Exception
	 */
	public String createVolume(String displayName, String displayDesc, int size,
			Map<String, String> meta) throws Exception {
		// Same request as the three-argument version except that each meta entry becomes a string
		// pair in the metadata object.
		httpRequest  = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(url);
		StringBuilder send = new StringBuilder();
		send.append("{\"volume\": {");
		send.append("\"status\": \"creating\", ");
		send.append("\"availability_zone\": null, ");
		send.append("\"source_volid\": null, ");
		send.append("\"display_description\": ");
		if(displayDesc==null||"".equals(displayDesc)){
			send.append("null");
		}else {
			send.append("\"");
			send.append(escapeJson(displayDesc));
			send.append("\"");
		}
		send.append(", ");
		send.append("\"snapshot_id\": null, ");
		send.append("\"user_id\": null, ");
		send.append("\"size\":");
		send.append(size);
		send.append(", ");
		send.append("\"display_name\": ");
		send.append("\"");
		send.append(escapeJson(displayName));
		send.append("\", ");
		send.append("\"imageRef\": null, ");
		send.append("\"attach_status\": \"detached\", ");
		send.append("\"volume_type\": null, ");
		send.append("\"project_id\": null, ");
		send.append("\"metadata\": {");
		
		// Keys are written in the map's iteration order, and each pair ends with a comma; a null
		// meta throws NullPointerException here.
		Iterator<String> metaIt = meta.keySet().iterator();
		while(metaIt.hasNext()){
			String metaKey = metaIt.next();
			send.append("\"");
			send.append(escapeJson(metaKey));
			send.append("\":\"");
			send.append(escapeJson(meta.get(metaKey)));
			send.append("\",");
		}
		// Strips the comma after the last pair, e.g. {"encrypted":"1",} becomes {"encrypted":"1"};
		// with an empty map the body ends in "{" and nothing is removed.
		if(send.toString().endsWith(",")){
			send.delete(send.lastIndexOf(","), send.length());
		}
		// Closes metadata, volume and the outer object. An "encrypted" entry sent here is read
		// back as the security value by parseSecurity.
		send.append("}}}");
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject volumeObject = jsonObject.getJSONObject("volume");
		if(volumeObject.isNullObject()){
			ret ="The volume fails to create";
			LoggerTool.m_logger.error(response);
		}
		return ret;
	}
	
	
	/**
	 * 删除volume
	 * @param volumeId
	 * @return
	 * @throws Exception
	 */
	public String deleteVolume(String volumeId) throws Exception{
		httpRequest  = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(url);
		urlTemp.append("/");
		urlTemp.append(volumeId);
		String response = httpRequest.httpDelete(urlTemp.toString(), header);
		// An empty or null reply counts as a successful delete, so ret stays null; any body is
		// taken as an error.
		if(response!=null&&!"".equals(response)){
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject itemNotFound  = (JSONObject) jsonObject.get("itemNotFound");
			// The over-limit key is checked before itemNotFound, so a reply carrying both reports
			// OVER_LIMIT, and that same constant is returned as the result.
			JSONObject overLimit = (JSONObject) jsonObject.get(NovaConf.OVER_LIMIT);
			if(overLimit!=null){
				ret = NovaConf.OVER_LIMIT;
			}else if (itemNotFound !=null ) {
				ret = "The volume cannot be found ";
			}else {
				// A body with neither key still counts as a failure.
				ret = "The volume fails to delete";
			}
			LoggerTool.m_logger.error(response);
		}
		return ret;
	}
	
	
	
	/**
	 * 修改volume的名字和描述
	 * @param volumeId
	 * @param displayName
	 * @param displayDesc
	 * @return
	 * @throws Exception
	 */
	public String  renameVolume(String volumeId,String displayName,String displayDesc) throws Exception{
		httpRequest  = new HttpRequest();
		String ret = null;
		// Sends a PUT to /volumes/{id} carrying only the non-empty fields.
		StringBuilder urlTemp = new StringBuilder(url);
		urlTemp.append("/");
		urlTemp.append(volumeId);

		StringBuilder send = new StringBuilder();
		send.append("{\"volume\": {");
		if(displayName!=null&&!"".equals(displayName)){
			send.append("\"display_name\": ");
			send.append("\"");
			send.append(escapeJson(displayName));
			// The comma assumes a description follows; the branch below removes it when none does.
			send.append("\",");
		}
		if(displayDesc!=null&&!"".equals(displayDesc)){
			send.append("\"display_description\": ");
			send.append("\"");
			send.append(escapeJson(displayDesc));
			send.append("\"");
		}else if (send.indexOf(",")!=-1) {
			send.delete(send.lastIndexOf(","), send.lastIndexOf(",")+1);
		}
		send.append("}}");
		String response = httpRequest.httpPut(urlTemp.toString(), send.toString(), header);
		
		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject volumeObject = jsonObject.getJSONObject("volume");
		// Success is judged only by a volume object being present in the reply.
		if(volumeObject.isNullObject()){
			ret ="The volume fails to rename";
			LoggerTool.m_logger.error(response);
		}
		return ret;
	}
	
	
	/**
	 * volume变更为镜像
	 * @param volumeId
	 * @param imageName
	 * @return
	 * @throws Exception
	 */
	public String uploadToImage(String volumeId,String imageName) throws Exception{
		httpRequest  = new HttpRequest();
		String ret = null;
		// Posts a volume action to /volumes/{id}/action.
		StringBuilder urlTemp = new StringBuilder(url);
		urlTemp.append("/");
		urlTemp.append(volumeId);
		urlTemp.append("/action");
		StringBuilder send = new StringBuilder();
		// Fixed image settings: bare container, qcow2 disk format, and force false; only the image
		// name varies.
		send.append("{\"os-volume_upload_image\": {\"container_format\": \"bare\", \"force\": false, \"image_name\": \"");
		send.append(escapeJson(imageName));
		send.append("\", \"disk_format\": \"qcow2\"}}");
		
		String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
		
		JSONObject jsonObject = JSONObject.fromObject(response);
		// Unlike the other operations, success is judged by the action key echoed back in the
		// reply.
		JSONObject volumeObject = jsonObject.getJSONObject("os-volume_upload_image");
		if(volumeObject.isNullObject()){
			ret ="The volume fails to upload to image";
			LoggerTool.m_logger.error(response);
		}
		
		return ret;
	}
	
	
	private static String escapeJson(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 解析volume的列表内容
	 * @param response 响应字符串
	 * @return 返回List<Volume> 对象
	 */
	private List<Volume> parseVolumeList(String response) throws Exception{
		List<Volume> volumeList = new ArrayList<Volume>();
		JSONObject json = JSONObject.fromObject(response);
		// Each element of the "volumes" array is parsed in order, and one bad element makes the
		// whole list fail.
		JSONArray volumesObject = json.getJSONArray("volumes");
		for (int i = 0; i < volumesObject.size(); i=i+1) {
			JSONObject volumeObject = volumesObject.getJSONObject(i);
			Volume volume = parseVolume(volumeObject);
			volumeList.add(volume);
		}
		return volumeList;
	}
	
	/**
	 * 解析带有volume属性的json对象
	 * @param volumeObject 待解析的json对象
	 * @return 返回Volume
	 */
	private Volume parseVolume(JSONObject volumeObject) throws Exception{
		// The new instance only gets data fields; its URL stays unset, so it is meant to be read,
		// not used to send requests.
		Volume volume = new Volume();
		volume.setStatus(volumeObject.getString("status"));
		volume.setDisplayName(volumeObject.getString("display_name"));
		// Attachment is filled from the attachments array, which must be present in every record.
		parseAttachment(volume,volumeObject);
		volume.setAvailabilityZone(volumeObject.getString("availability_zone"));
		volume.setBootable(volumeObject.getString("bootable"));
		volume.setEncrypted(volumeObject.getString("encrypted"));
		volume.setCreatedAt(volumeObject.getString("created_at"));
		volume.setTenantId(volumeObject.getString("os-vol-tenant-attr:tenant_id"));
		volume.setDisplayDesc(volumeObject.getString("display_description"));
		volume.setHost(volumeObject.getString("os-vol-host-attr:host"));
		volume.setVolumeType(volumeObject.getString("volume_type"));
		volume.setSnapshotId(volumeObject.getString("snapshot_id"));
		// parseSecurity and parseAttachMode both read the same metadata object.
		parseSecurity(volume,volumeObject);
		parseAttachMode(volume,volumeObject);
		volume.setVolumeId(volumeObject.getString("id"));
		// Size is read as an int, so a non-numeric size makes getInt throw.
		volume.setSize(volumeObject.getInt("size"));
		return volume;
	}
	
	/**
	 * 解析volume的metadata，获取加密信息 
	 * @param volume 待加载的volume
	 * @param volumeObject 待解析的json对象
	 */
	private void parseSecurity(Volume volume, JSONObject volumeObject) {
		// This cast works because json-lib's JSONObject is a Map. A missing or null metadata value
		// here would make containsKey fail.
		Map<String, String> securityMap = (Map<String, String>) volumeObject.get("metadata");
		if(securityMap.containsKey("encrypted")){
			// Integer.parseInt throws NumberFormatException for a value like "true"; when the key
			// is absent, security keeps its default of 0.
			volume.setSecurity(Integer.parseInt(securityMap.get("encrypted")));
		}		
	}

	/**
	 *  加载Volume的挂载信息
	 * @param volume 待加载的volume
	 * @param volumeObject 待解析的json
	 */
	private void parseAttachment(Volume volume, JSONObject volumeObject) {
		JSONArray attachmentsObject = volumeObject.getJSONArray("attachments");
		// Only the first attachment is kept; an empty array leaves attachment null.
		if(attachmentsObject.size()>0){
			JSONObject attachmentObject = attachmentsObject.getJSONObject(0);
			Attachment attachment = new Attachment();
			attachment.setDevice(attachmentObject.getString("device"));
			attachment.setHostName(attachmentObject.getString("host_name"));
			attachment.setServerId(attachmentObject.getString("server_id"));
			attachment.setVolumeId(attachmentObject.getString("volume_id"));
			volume.setAttachment(attachment);
		}
	}
	
	/**
	 * 加载volume的挂载模式信息
	 * @param volume 待加载的volume
	 * @param volumeObject 待解析的json
	 */
	private void parseAttachMode(Volume volume,JSONObject volumeObject){
		JSONObject metadataObject = volumeObject.getJSONObject("metadata");
		// Guards against a JSON null metadata value, so attachedMode stays null when metadata is
		// null or lacks the key.
		if(!metadataObject.isNullObject()){
			if(metadataObject.containsKey("attached_mode")){
				volume.setAttachedMode(metadataObject.getString("attached_mode"));
			}
		}
	}
	
	public String getVolumeId() {
		return volumeId;
	}

	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}

	public int getSecurity() {
		return security;
	}

	/**
	 * Does a full GET per call. Because an int cannot be null, a missing volume throws here
	 * instead of returning null.
	 */
	public int getSecurity(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		if (volume == null) {
			throw new Exception("The volume cannot be found: " + volumeId);
		}
		return volume.security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Like every id-taking getter that returns an object, this does a fresh GET, returns null when
	 * the volume is not found, and passes on other request or parse exceptions.
	 */
	public String getStatus(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayName(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getSize() {
		return size;
	}
	
	/**
	 * Throws on a missing volume for the same reason as getSecurity(String).
	 */
	public int getSize(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		if (volume == null) {
			throw new Exception("The volume cannot be found: " + volumeId);
		}
		return volume.size;
	}
	
	public void setSize(int size) {
		this.size = size;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	/**
	 * Null can mean the volume was not found or that it has no attachments.
	 */
	public Attachment getAttachment(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.attachment;
	}
	
	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public String getAvailabilityZone() {
		return availabilityZone;
	}
	
	public String getAvailabilityZone(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.availabilityZone;
	}
	
	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}

	public String getBootable() {
		return bootable;
	}

	public String getBootable(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.bootable;
	}
	
	public void setBootable(String bootable) {
		this.bootable = bootable;
	}

	public String getEncrypted() {
		return encrypted;
	}

	public String getEncrypted(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.encrypted;
	}
	
	public void setEncrypted(String encrypted) {
		this.encrypted = encrypted;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getCreatedAt(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.createdAt;
	}
	
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getTenantId() {
		return tenantId;
	}
	
	public String getTenantId(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getDisplayDesc() {
		return displayDesc;
	}

	public String getDisplayDesc(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.displayDesc;
	}
	
	public void setDisplayDesc(String displayDesc) {
		this.displayDesc = displayDesc;
	}

	public String getHost() {
		return host;
	}
	
	public String getHost(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getVolumeType() {
		return volumeType;
	}

	public String getVolumeType(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.volumeType;
	}
	
	public void setVolumeType(String volumeType) {
		this.volumeType = volumeType;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public String getSnapshotId(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.snapshotId;
	}
	
	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public String getAttachedMode() {
		return attachedMode;
	}

	/**
	 * Null also when the volume's metadata has no attached_mode entry.
	 */
	public String getAttachedMode(String volumeId) throws Exception {
		Volume volume = getVolumeByVolumeId(volumeId);
		return volume == null ? null : volume.attachedMode;
	}
	
	public void setAttachedMode(String attachedMode) {
		this.attachedMode = attachedMode;
	}
	

	public HttpRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	/**
	 * Returns the live map used by every request, so changes to it affect later calls.
	 */
	public Map<String,String> getHeader() {
		return header;
	}

	public void setHeader(Map<String,String> header) {
		this.header = header;
	}

	public StringBuilder getUrl() {
		return url;
	}

	/**
	 * Bypasses the constructor's port and path rewrite, so the given URL must already be the
	 * volume base ending in /volumes.
	 */
	public void setUrl(StringBuilder url) {
		this.url = url;
	}
}
