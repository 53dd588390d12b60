/*
 * Snapshot serves both as the data holder for one block-storage snapshot and as a client that
 * lists, fetches, creates, renames and deletes snapshots over HTTP. The request-capable
 * constructor derives the snapshot endpoint from a base URL. Each operation copies that endpoint,
 * sends a request with the shared header map, and parses the JSON reply with json-lib. Parsed
 * entries become new Snapshot instances that are filled through setters. Create, rename and delete
 * return null when the reply signals success and a message string otherwise.
 */
package com.mimenix.openstack.cinder;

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

public class Snapshot {
	private String status;
	private String displayName;
	private String createdAt;
	private String displayDesc;
	private String progress;
	private String volumeId;
	private String projectId;
	private String metadata;
	private String snapshotId;
	/**
	 * Read with getInt, so a non-numeric "size" in the reply makes parsing fail instead of
	 * defaulting.
	 */
	private int size;

	/**
	 * Each request method replaces this with a new HttpRequest, so the instance passed to the
	 * constructor is kept only until the first call.
	 */
	private HttpRequest httpRequest;
	// Head information
	private Map<String, String> header = new HashMap<String, String>();
	/**
	 * Endpoint ending in "/snapshots". Methods copy it before appending, so it is never mutated
	 * after construction. The no-arg constructor leaves it null, and request methods on such an
	 * instance fail when they copy it.
	 */
	private StringBuilder url;

	public Snapshot() {

	}

	public Snapshot(HttpRequest httpRequest, Map<String, String> header,
			StringBuilder url) {
		// 改变端口
		StringBuilder urlTemp = new StringBuilder(url);
		// Works on a copy so the caller's builder keeps its original port and version.
		changePort(urlTemp);

		// Stores the caller's map itself, not a copy, so later changes by the caller show up in
		// every request.
		this.header = header;
		this.url = urlTemp.append("/snapshots");
		this.httpRequest = httpRequest;
	}

	private void changePort(StringBuilder urlTemp) {
		// changge the port ，and api version
		urlTemp.replace(urlTemp.indexOf("8774"), urlTemp.indexOf("8774") + 4,
				"8776");
		urlTemp.replace(urlTemp.indexOf("v1.1"), urlTemp.indexOf("v1.1") + 4,
				"v1");

	}

	// Escapes a value for use inside a JSON string literal; null stays null
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// JSONUtils.quote escapes and wraps the value in double quotes. The substring strips those
		// outer quotes because callers write their own, e.g. a"b becomes a\"b.
		String quoted = JSONUtils.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	public List<Snapshot> getSnapshotList() throws Exception {
		httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(url);
		urlTemp.append("/detail");
		// GET on "/snapshots/detail" returns full records rather than summaries.
		String response = httpRequest.httpGet(urlTemp.toString(), header);

		List<Snapshot> snapshotList = new ArrayList<Snapshot>();
		try {
			snapshotList = parseSnapshotList(response);
		} catch (JSONException e) {
			// The raw body is logged before rethrowing so the unparseable reply can be inspected.
			LoggerTool.m_logger.error(response);
			throw e;
		}

		return snapshotList;
	}

	public Snapshot getSnapshotBySnapshotId(String snapshotId) throws Exception {
		httpRequest = new HttpRequest();
		StringBuilder urlTemp = new StringBuilder(url);
		urlTemp.append("/").append(snapshotId);
		String response = httpRequest.httpGet(urlTemp.toString(), header);

		JSONObject jsonObject = JSONObject.fromObject(response);

		Snapshot snapshot;
		try {
			// A reply without a "snapshot" key, such as an error body, yields null rather than an
			// exception. The per-id getters below rely on this.
			JSONObject snapshotObject = (JSONObject) jsonObject.get("snapshot");
			snapshot = snapshotObject == null ? null : parseSnapshot(snapshotObject);
		} catch (Exception e) {
			LoggerTool.m_logger.error(snapshotId +response);
			throw e;
		}

		return snapshot;
	}

	public String createSnapshot(String displayName, String displayDesc,
			String volumeId) throws Exception {
		httpRequest = new HttpRequest();
		String ret = null;

		StringBuilder urlTemp = new StringBuilder(url);
		StringBuilder send = new StringBuilder();
		// The body is built by hand with escaped values. force is always false. An empty or null
		// description is sent as JSON null. A null name is escaped to null, which StringBuilder
		// appends as the text null inside the quotes. Example: ("s1", "", "v9") sends {"snapshot":
		// {"display_name": "s1", "force": false, "display_description": null, "volume_id": "v9"}}.
		send.append("{\"snapshot\": {\"display_name\": \"");
		send.append(escapeJson(displayName));
		send.append("\", \"force\": false, \"display_description\": ");
		if (displayDesc != null && !"".equals(displayDesc)) {
			send.append("\"");
			send.append(escapeJson(displayDesc));
			send.append("\"");
		} else {
			send.append("null");
		}
		send.append(", \"volume_id\": \"");
		send.append(escapeJson(volumeId));
		send.append("\"}}");
		String response = httpRequest.httpPost(urlTemp.toString(),
				send.toString(), header);

		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject snapshotObject = jsonObject.getJSONObject("snapshot");
		// isNullObject is true only when "snapshot" is JSON null. That is the sole case reported
		// as a failure here.
		if (snapshotObject.isNullObject()) {
			ret = "The snapshot fails to create";
			LoggerTool.m_logger.error(response);
		}

		return ret;
	}

	public String deleteSnapshot(String snapshotId) throws Exception {
		httpRequest = new HttpRequest();
		String ret = null;
		StringBuilder urlTemp = new StringBuilder(url);
		urlTemp.append("/").append(snapshotId);
		String response = httpRequest.httpDelete(urlTemp.toString(), header);
		// An empty or null body counts as success and returns null. Any other body is treated as
		// an error and logged. Over-limit is checked before not-found, so a reply carrying both
		// keys reports over-limit.
		if (response != null && !"".equals(response)) {
			JSONObject jsonObject = JSONObject.fromObject(response);
			JSONObject itemNotFound = (JSONObject) jsonObject
					.get("itemNotFound");
			JSONObject overLimit = (JSONObject) jsonObject
					.get(NovaConf.OVER_LIMIT);
			if (overLimit != null) {
				ret = NovaConf.OVER_LIMIT;
			} else if (itemNotFound != null) {
				ret = "The snapshot cannot be found ";
			} else {
				ret = "The snapshot fails to delete";
			}
			LoggerTool.m_logger.error(response);
		}
		return ret;
	}

	public String renameSnapshot(String snapshotId, String displayName,
			String displayDesc) throws Exception {
		httpRequest = new HttpRequest();
		String ret = null;

		StringBuilder urlTemp = new StringBuilder(url);
		urlTemp.append("/").append(snapshotId);

		StringBuilder send = new StringBuilder();
		// Only non-empty fields are sent. The name is followed by a comma in case a description
		// follows.
		send.append("{\"snapshot\": {");
		if (displayName != null && !"".equals(displayName)) {
			send.append("\"display_name\": \"");
			send.append(escapeJson(displayName));
			send.append("\",");
		}

		if (displayDesc != null && !"".equals(displayDesc)) {
			send.append("\"display_description\": \"");
			send.append(escapeJson(displayDesc));
			send.append("\"");
		} else {
			// With no description, the trailing comma after the name is removed. ("a", null) sends
			// {"snapshot": {"display_name": "a"}}, and with both fields empty it sends
			// {"snapshot": {}}.
			if (send.indexOf(",") != -1) {
				send.delete(send.lastIndexOf(","), send.lastIndexOf(",") + 1);
			}

		}

		send.append("}}");

		String response = httpRequest.httpPut(urlTemp.toString(),
				send.toString(), header);

		JSONObject jsonObject = JSONObject.fromObject(response);
		JSONObject snapshotObject = jsonObject.getJSONObject("snapshot");
		if (snapshotObject.isNullObject()) {
			ret = "The snapshot fails to rename";
			LoggerTool.m_logger.error(response);
		}

		return ret;
	}

	/**
	 * The reply must contain a "snapshots" array. Elements keep their order, and an empty array
	 * gives an empty list.
	 */
	private List<Snapshot> parseSnapshotList(String response) throws Exception {
		List<Snapshot> snapshotList = new ArrayList<Snapshot>();

		JSONObject json = JSONObject.fromObject(response);
		JSONArray snapshotsObject = json.getJSONArray("snapshots");
		for (int i = 0; i < snapshotsObject.size(); i++) {
			JSONObject snapshotObject = snapshotsObject.getJSONObject(i);
			Snapshot snapshot = parseSnapshot(snapshotObject);
			snapshotList.add(snapshot);
		}

		return snapshotList;
	}

	/**
	 * json-lib getString and getInt throw JSONException for a missing key. Every listed key must
	 * therefore be present, including the two with the os-extended-snapshot-attributes prefix.
	 * metadata is kept as its JSON text.
	 */
	private Snapshot parseSnapshot(JSONObject snapshotObject) throws Exception {
		Snapshot snapshot = new Snapshot();
		snapshot.setCreatedAt(snapshotObject.getString("created_at"));
		snapshot.setDisplayDesc(snapshotObject.getString("display_description"));
		snapshot.setDisplayName(snapshotObject.getString("display_name"));
		snapshot.setMetadata(snapshotObject.getString("metadata"));
		snapshot.setProgress(snapshotObject
				.getString("os-extended-snapshot-attributes:progress"));
		snapshot.setProjectId(snapshotObject
				.getString("os-extended-snapshot-attributes:project_id"));
		snapshot.setSize(snapshotObject.getInt("size"));
		snapshot.setSnapshotId(snapshotObject.getString("id"));
		snapshot.setStatus(snapshotObject.getString("status"));
		snapshot.setVolumeId(snapshotObject.getString("volume_id"));
		return snapshot;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Unlike the plain getter, this overload and its siblings issue a fresh GET for the given id
	 * on every call. They return null when the reply has no "snapshot" object.
	 */
	public String getStatus(String snapshotId) throws Exception {
		Snapshot snapshot = getSnapshotBySnapshotId(snapshotId);
		return snapshot == null ? null : snapshot.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayName(String snapshotId) throws Exception {
		Snapshot snapshot = getSnapshotBySnapshotId(snapshotId);
		return snapshot == null ? null : snapshot.displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getCreatedAt(String snapshotId) throws Exception {
		Snapshot snapshot = getSnapshotBySnapshotId(snapshotId);
		return snapshot == null ? null : snapshot.createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getDisplayDesc() {
		return displayDesc;
	}

	public String getDisplayDesc(String snapshotId) throws Exception {
		Snapshot snapshot = getSnapshotBySnapshotId(snapshotId);
		return snapshot == null ? null : snapshot.displayDesc;
	}

	public void setDisplayDesc(String displayDesc) {
		this.displayDesc = displayDesc;
	}

	public String getProgress() {
		return progress;
	}

	public String getProgress(String snapshotId) throws Exception {
		Snapshot snapshot = getSnapshotBySnapshotId(snapshotId);
		return snapshot == null ? null : snapshot.progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public String getVolumeId() {
		return volumeId;
	}

	public String getVolumeId(String snapshotId) throws Exception {
		Snapshot snapshot = getSnapshotBySnapshotId(snapshotId);
		return snapshot == null ? null : snapshot.volumeId;
	}

	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectId(String snapshotId) throws Exception {
		Snapshot snapshot = getSnapshotBySnapshotId(snapshotId);
		return snapshot == null ? null : snapshot.projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getMetadata() {
		return metadata;
	}

	public String getMetadata(String snapshotId) throws Exception {
		Snapshot snapshot = getSnapshotBySnapshotId(snapshotId);
		return snapshot == null ? null : snapshot.metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public int getSize() {
		return size;
	}

	/**
	 * size is a primitive int and cannot signal absence with null, so a missing snapshot throws
	 * with the id in the message.
	 */
	public int getSize(String snapshotId) throws Exception {
		Snapshot snapshot = getSnapshotBySnapshotId(snapshotId);
		if (snapshot == null) {
			throw new Exception("The snapshot cannot be found: " + snapshotId);
		}
		return snapshot.size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
