/*
 * A stand-in for an OpenStack cloud (Keystone v2.0, Nova v1.1, Cinder v1, Glance v1): not a cloud.
 * It serves, on 127.0.0.1, the calls that this project's client makes, keeps the cloud's state in memory
 * (what one call creates, changes or deletes is what the next call sees) and starts from a state file,
 * by default stubs/cloud.json. Written from what the client sends and reads; see ../shared/openstack-standin.md.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class OpenStackStandIn {
	public static final String HOST = "127.0.0.1";
	public static final String DEFAULT_STATE = "stubs/cloud.json";
	private static final int KEYSTONE = 5000, NOVA = 8774, CINDER = 8776, GLANCE = 9292;
	private static final List<String> DISK_FORMATS = Arrays.asList("ami", "ari", "aki", "vhd", "vmdk", "raw", "qcow2", "vdi", "iso");
	private static OpenStackStandIn started;

	private final JSONObject account;
	private final JSONObject quotas;
	private final JSONArray hypervisors;
	private final JSONArray services;
	private final Map<String, JSONObject> flavors = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> images = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> volumes = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> snapshots = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> servers = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> floatingIps = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> secGroups = new LinkedHashMap<String, JSONObject>();
	private final Set<String> tokens = new HashSet<String>();
	private final long startedAt = System.currentTimeMillis();
	private int nextNumber = 1;

	/** Starts the stand-in with the default state, once per JVM, and returns it. */
	public static synchronized OpenStackStandIn start() throws IOException {
		if (started == null) {
			started = new OpenStackStandIn(DEFAULT_STATE);
		}
		return started;
	}

	public static void main(String[] args) throws IOException {
		new OpenStackStandIn(args.length > 0 ? args[0] : DEFAULT_STATE);
		System.out.println("OpenStack stand-in (not a cloud) listening on " + HOST + " ports " + KEYSTONE + ", " + NOVA + ", "
				+ CINDER + ", " + GLANCE);
	}

	public OpenStackStandIn(String stateFile) throws IOException {
		JSONObject state = JSONObject.fromObject(new String(Files.readAllBytes(Paths.get(stateFile)), StandardCharsets.UTF_8));
		account = state.getJSONObject("account");
		quotas = state.getJSONObject("quotas");
		hypervisors = state.getJSONArray("hypervisors");
		services = state.getJSONArray("services");
		for (Object o : state.getJSONArray("flavors")) {
			JSONObject flavor = newFlavor((JSONObject) o, ((JSONObject) o).getString("id"));
			flavors.put(flavor.getString("id"), flavor);
		}
		for (Object o : state.getJSONArray("images")) {
			JSONObject given = (JSONObject) o;
			JSONObject image = newImage(given.getString("name"), given.getLong("size"), given.getString("container_format"),
					given.getString("disk_format"), given.getJSONObject("properties"));
			image.put("id", given.getString("id"));
			images.put(given.getString("id"), image);
		}
		for (Object o : state.getJSONArray("volumes")) {
			JSONObject volume = newVolume((JSONObject) o);
			volume.putAll((JSONObject) o);
			volumes.put(volume.getString("id"), volume);
		}
		JSONObject group = new JSONObject().element("id", nextNumber++).element("name", "default")
				.element("description", "default").element("tenant_id", tenantId()).element("rules", new JSONArray());
		secGroups.put(group.getString("id"), group);
		for (final int port : new int[] { KEYSTONE, NOVA, CINDER, GLANCE }) {
			HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
			server.createContext("/", exchange -> serve(port, exchange));
			server.start();
		}
	}

	// ------------------------------------------------------------------ HTTP

	/** An answer: status, JSON body (null for none) and extra headers. */
	private static class Reply {
		final int code;
		final String body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}

	/** An error answer, {"kind": {"code": N, "message": ...}}. */
	private static class Fault extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		final String kind;

		Fault(int code, String kind, String message) {
			super(message);
			this.code = code;
			this.kind = kind;
		}

		Reply reply() {
			JSONObject error = new JSONObject().element("code", code).element("message", getMessage());
			if ("overLimit".equals(kind)) {
				error.put("details", getMessage());
			}
			return new Reply(code, new JSONObject().element(kind, error).toString());
		}

		/** The same error as Glance v1 answers it, in plain text. */
		Reply plain() {
			Reply reply = new Reply(code, code + "\n\n" + getMessage() + "\n");
			reply.headers.put("Content-Type", "text/plain");
			return reply;
		}
	}

	private static Fault notFound(String message) {
		return new Fault(404, "itemNotFound", message);
	}

	private static Fault badRequest(String message) {
		return new Fault(400, "badRequest", message);
	}

	private static Fault conflict(String message) {
		return new Fault(409, "conflictingRequest", message);
	}

	private static Fault overLimit(String message) {
		return new Fault(413, "overLimit", message);
	}

	private static Reply ok(String key, Object value) {
		return new Reply(200, new JSONObject().element(key, value).toString());
	}

	private static Reply accepted() {
		return new Reply(202, null);
	}

	private void serve(int port, HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			synchronized (this) {
				reply = route(port, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body);
			}
		} catch (Fault fault) {
			reply = fault.reply();
		} catch (RuntimeException e) {
			reply = badRequest("Malformed request: " + e.getMessage()).reply();
		}
		Headers headers = exchange.getResponseHeaders();
		for (Map.Entry<String, String> header : reply.headers.entrySet()) {
			headers.add(header.getKey(), header.getValue());
		}
		if (reply.body == null || "HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(reply.code, -1);
		} else {
			byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
			if (!reply.headers.containsKey("Content-Type")) {
				headers.set("Content-Type", "application/json");
			}
			exchange.sendResponseHeaders(reply.code, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private Reply route(int port, String method, String path, Headers headers, byte[] body) {
		List<String> p = new ArrayList<String>();
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				p.add(segment);
			}
		}
		if (port == KEYSTONE) {
			if ("POST".equals(method) && p.equals(Arrays.asList("v2.0", "tokens"))) {
				return tokens(json(body));
			}
			throw notFound("Unknown resource " + path);
		}
		if (!tokens.contains(String.valueOf(headers.getFirst("x-auth-token")))) {
			throw new Fault(401, "unauthorized", "This server could not verify that you are authorized to access the resource.");
		}
		if (port == GLANCE && p.size() >= 2 && p.get(0).equals("v1") && p.get(1).equals("images")) {
			try {
				return glance(method, p.subList(2, p.size()), headers, body);
			} catch (Fault fault) {
				return fault.plain();
			}
		}
		String version = port == NOVA ? "v1.1" : "v1";
		if (p.size() < 3 || !p.get(0).equals(version) || port == GLANCE) {
			throw notFound("Unknown resource " + path);
		}
		if (!p.get(1).equals(tenantId())) {
			throw new Fault(401, "unauthorized", "The token is not valid for tenant " + p.get(1));
		}
		List<String> rest = p.subList(2, p.size());
		return port == NOVA ? nova(method, rest, json(body)) : cinder(method, rest, json(body));
	}

	private static JSONObject json(byte[] body) {
		return body.length == 0 ? new JSONObject() : JSONObject.fromObject(new String(body, StandardCharsets.UTF_8));
	}

	private static boolean is(String method, List<String> p, String wantMethod, int size) {
		return method.equals(wantMethod) && p.size() == size;
	}

	// ------------------------------------------------------------------ Keystone

	private Reply tokens(JSONObject body) {
		JSONObject auth = body.optJSONObject("auth");
		JSONObject credentials = auth == null ? null : auth.optJSONObject("passwordCredentials");
		if (credentials == null || !account.getString("tenant_name").equals(auth.optString("tenantName"))
				|| !account.getString("user").equals(credentials.optString("username"))
				|| !account.getString("password").equals(credentials.optString("password"))) {
			throw new Fault(401, "error", "The request you have made requires authentication.");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		JSONObject tenant = new JSONObject().element("id", tenantId()).element("name", account.getString("tenant_name"));
		JSONObject tokenObject = new JSONObject().element("id", token).element("issued_at", now()).element("tenant", tenant);
		JSONObject user = new JSONObject().element("name", account.getString("user"));
		// The token has no expiry and the service catalog is always empty, unlike Keystone v2.0,
		// which gives each token an expires time and lists every service's endpoints. Here a
		// token, once issued, is accepted on every port until the process ends.
		return ok("access", new JSONObject().element("token", tokenObject).element("user", user).element("serviceCatalog", new JSONArray()));
	}

	private String tenantId() {
		return account.getString("tenant_id");
	}

	// ------------------------------------------------------------------ Nova

	private Reply nova(String m, List<String> p, JSONObject body) {
		String head = p.get(0);
		if (head.equals("servers") || head.equals("os-volumes_boot")) {
			return servers(m, p, body);
		} else if (head.equals("images")) {
			return novaImages(m, p, body);
		} else if (head.equals("flavors")) {
			return flavors(m, p, body);
		} else if (head.equals("os-floating-ips")) {
			return floatingIps(m, p, body);
		} else if (head.equals("os-floating-ip-pools") && is(m, p, "GET", 1)) {
			Set<String> pools = new LinkedHashSet<String>();
			for (JSONObject address : floatingIps.values()) {
				pools.add(address.getString("pool"));
			}
			JSONArray list = new JSONArray();
			for (String pool : pools) {
				list.add(new JSONObject().element("name", pool));
			}
			return ok("floating_ip_pools", list);
		} else if (head.equals("os-floating-ips-bulk")) {
			return floatingIpBulk(m, p, body);
		} else if (head.equals("os-hypervisors")) {
			return hypervisors(m, p);
		} else if (head.equals("os-security-groups")) {
			return secGroups(m, p, body);
		} else if (head.equals("os-security-group-rules")) {
			return secGroupRules(m, p, body);
		} else if (head.equals("os-services") && is(m, p, "GET", 1)) {
			JSONArray list = new JSONArray();
			for (Object o : services) {
				JSONObject service = JSONObject.fromObject(o);
				// Every service is reported enabled and up with the current time, whatever the
				// state file holds, unlike Nova, which reports each service's own status, and
				// reports state from its last heartbeat.
				service.element("status", "enabled").element("state", "up").element("updated_at", now())
						.element("disabled_reason", JSONNull.getInstance());
				list.add(service);
			}
			return ok("services", list);
		}
		throw notFound("Unknown resource " + head);
	}

	// ---------------------------------------------------------- servers

	private Reply servers(String m, List<String> p, JSONObject body) {
		if (is(m, p, "POST", 1)) {
			return boot(body.getJSONObject("server"));
		}
		if (is(m, p, "GET", 2) && p.get(1).equals("detail")) {
			return ok("servers", JSONArray.fromObject(servers.values()));
		}
		if (p.size() < 2) {
			throw notFound("Unknown resource");
		}
		JSONObject server = servers.get(p.get(1));
		if (server == null) {
			throw notFound("Instance " + p.get(1) + " could not be found.");
		}
		String sub = p.size() > 2 ? p.get(2) : "";
		if (is(m, p, "GET", 2)) {
			return ok("server", server);
		} else if (is(m, p, "DELETE", 2)) {
			// The server is removed at once, and its volumes and floating IPs are freed at once,
			// whereas Nova deletes asynchronously, so a server can still be listed for a while
			// after the call.
			deleteServer(server);
			return accepted();
		} else if (is(m, p, "POST", 3) && sub.equals("action")) {
			return action(server, body);
		} else if (is(m, p, "POST", 3) && sub.equals("os-volume_attachments")) {
			JSONObject request = body.getJSONObject("volumeAttachment");
			JSONObject volume = volumes.get(request.optString("volumeId"));
			if (volume == null) {
				throw notFound("Volume " + request.optString("volumeId") + " could not be found.");
			}
			if (!"available".equals(volume.getString("status"))) {
				throw badRequest("Invalid volume: volume " + volume.getString("id") + " is " + volume.getString("status"));
			}
			Object device = request.opt("device");
			String name = device instanceof String ? (String) device : nextDevice(server);
			attach(server, volume, name);
			return ok("volumeAttachment", new JSONObject().element("id", volume.getString("id")).element("device", name)
					.element("serverId", server.getString("id")).element("volumeId", volume.getString("id")));
		} else if (is(m, p, "DELETE", 4) && sub.equals("os-volume_attachments")) {
			JSONObject volume = volumes.get(p.get(3));
			if (volume == null || !server.getString("id").equals(attachedServer(volume))) {
				throw notFound("Volume " + p.get(3) + " is not attached to " + server.getString("id"));
			}
			detach(volume);
			return accepted();
		} else if (is(m, p, "GET", 3) && sub.equals("os-security-groups")) {
			JSONArray list = new JSONArray();
			for (Object o : server.getJSONArray("security_groups")) {
				list.add(secGroupByName(((JSONObject) o).getString("name")));
			}
			return ok("security_groups", list);
		} else if (is(m, p, "POST", 3) && sub.equals("metadata")) {
			server.getJSONObject("metadata").putAll(body.getJSONObject("metadata"));
			return ok("metadata", server.getJSONObject("metadata"));
		}
		throw notFound("Unknown resource " + sub);
	}

	private Reply boot(JSONObject request) {
		JSONObject flavor = flavors.get(request.optString("flavorRef"));
		if (flavor == null) {
			throw badRequest("Invalid flavorRef provided.");
		}
		if (!images.containsKey(request.optString("imageRef"))) {
			throw badRequest("Can not find requested image");
		}
		JSONArray mappings = request.optJSONArray("block_device_mapping");
		mappings = mappings == null ? new JSONArray() : mappings;
		for (Object o : mappings) {
			JSONObject volume = volumes.get(((JSONObject) o).optString("volume_id"));
			if (volume == null || !"available".equals(volume.getString("status"))) {
				throw badRequest("Block Device Mapping is Invalid: volume " + ((JSONObject) o).optString("volume_id") + " is not available");
			}
		}
		// Only the instance count is checked against the quota, unlike Nova, which also checks the
		// cores and RAM the flavor would use.
		int quota = quotas.getInt("instances");
		if (servers.size() >= quota) {
			throw overLimit("Quota exceeded for instances: Requested 1, but already used " + servers.size() + " of " + quota + " instances");
		}
		int number = nextNumber++;
		String id = UUID.randomUUID().toString();
		JSONArray fixed = new JSONArray().element(new JSONObject().element("addr", "10.0." + (number / 250) + "." + (number % 250 + 2))
				.element("version", 4).element("OS-EXT-IPS:type", "fixed"));
		Object zone = request.opt("availability_zone");
		JSONObject metadata = request.optJSONObject("metadata");
		// The server is ACTIVE as soon as it is created, unlike Nova, where a new server starts in
		// BUILD and becomes ACTIVE only when it is running.
		JSONObject server = new JSONObject().element("id", id).element("name", request.optString("name"))
				.element("status", "ACTIVE").element("tenant_id", tenantId())
				.element("OS-EXT-SRV-ATTR:host", mostFreeRam(null).getString("hypervisor_hostname"))
				.element("OS-EXT-SRV-ATTR:instance_name", String.format("instance-%08x", number))
				.element("OS-EXT-AZ:availability_zone", zone instanceof String ? zone : "nova")
				.element("created", now()).element("updated", now()).element("OS-EXT-STS:task_state", JSONNull.getInstance())
				.element("metadata", metadata == null ? new JSONObject() : metadata)
				.element("security_groups", new JSONArray().element(new JSONObject().element("name", "default")))
				.element("addresses", new JSONObject().element("private", fixed))
				.element("image", new JSONObject().element("id", request.getString("imageRef")))
				.element("flavor", new JSONObject().element("id", flavor.getString("id")))
				.element("os-extended-volumes:volumes_attached", new JSONArray());
		servers.put(id, server);
		for (Object o : mappings) {
			JSONObject mapping = (JSONObject) o;
			attach(server, volumes.get(mapping.getString("volume_id")), "/dev/" + mapping.optString("device_name", "vda"));
		}
		return new Reply(202, new JSONObject().element("server", new JSONObject().element("id", id)).toString());
	}

	private void deleteServer(JSONObject server) {
		String id = server.getString("id");
		for (JSONObject volume : volumes.values()) {
			if (id.equals(attachedServer(volume))) {
				detach(volume);
			}
		}
		for (JSONObject address : floatingIps.values()) {
			if (id.equals(address.get("instance_id"))) {
				address.element("instance_id", JSONNull.getInstance()).element("fixed_ip", JSONNull.getInstance());
			}
		}
		servers.remove(id);
	}

	private Reply action(JSONObject server, JSONObject body) {
		if (body.isEmpty()) {
			throw badRequest("No action given");
		}
		String action = (String) body.keys().next();
		Object argument = body.get(action);
		JSONObject arg = argument instanceof JSONObject ? (JSONObject) argument : new JSONObject();
		String id = server.getString("id");
		if (action.equals("os-start")) {
			return change(server, action, "SHUTOFF", "ACTIVE");
		} else if (action.equals("os-stop")) {
			return change(server, action, "ACTIVE", "SHUTOFF");
		} else if (action.equals("suspend")) {
			return change(server, action, "ACTIVE", "SUSPENDED");
		} else if (action.equals("resume")) {
			return change(server, action, "SUSPENDED", "ACTIVE");
		} else if (action.equals("pause")) {
			return change(server, action, "ACTIVE", "PAUSED");
		} else if (action.equals("unpause")) {
			return change(server, action, "PAUSED", "ACTIVE");
		} else if (action.equals("reboot")) {
			// A reboot leaves the server ACTIVE throughout, unlike Nova, which shows REBOOT or
			// HARD_REBOOT until the reboot ends.
			return change(server, action, "ACTIVE", "ACTIVE");
		} else if (action.equals("os-resetState")) {
			server.put("status", arg.getString("state").toUpperCase());
			return accepted();
		} else if (action.equals("rebuild")) {
			if (!images.containsKey(arg.optString("imageRef"))) {
				throw badRequest("Cannot find requested image " + arg.optString("imageRef"));
			}
			server.element("image", new JSONObject().element("id", arg.getString("imageRef"))).element("status", "ACTIVE")
					.element("updated", now());
			return new Reply(202, new JSONObject().element("server", server).toString());
		} else if (action.equals("resize")) {
			JSONObject flavor = flavors.get(arg.optString("flavorRef"));
			if (flavor == null) {
				throw badRequest("Unable to find flavor " + arg.optString("flavorRef"));
			}
			need(server, action, "ACTIVE", "SHUTOFF");
			server.element("flavor", new JSONObject().element("id", flavor.getString("id"))).element("status", "VERIFY_RESIZE");
			return accepted();
		} else if (action.equals("confirmResize")) {
			return change(server, action, "VERIFY_RESIZE", "ACTIVE");
		} else if (action.equals("os-migrateLive")) {
			// Live migration finishes within this call, unlike Nova, where the server shows
			// MIGRATING while it moves.
			need(server, action, "ACTIVE", "PAUSED");
			Object host = arg.opt("host");
			move(server, host instanceof String ? otherHypervisor(server, (String) host) : mostFreeRam(server.getString("OS-EXT-SRV-ATTR:host")));
			return accepted();
		} else if (action.equals("evacuate")) {
			// Evacuation only requires a different, known target host. Nova also refuses it unless
			// the compute service on the server's current host is down.
			move(server, otherHypervisor(server, arg.optString("host")));
			return accepted();
		} else if (action.equals("createImage") || action.equals("createBackup")) {
			return imageOf(server, action, arg);
		} else if (action.equals("addFloatingIp") || action.equals("removeFloatingIp")) {
			JSONObject address = floatingIps.get(arg.optString("address"));
			if (address == null || !tenantId().equals(address.get("project_id"))) {
				throw notFound("floating ip not found: " + arg.optString("address"));
			}
			JSONArray addresses = server.getJSONObject("addresses").getJSONArray("private");
			if (action.equals("addFloatingIp")) {
				if (!JSONNull.getInstance().equals(address.get("instance_id"))) {
					throw badRequest("Floating ip " + address.getString("ip") + " is already associated");
				}
				address.element("instance_id", id).element("fixed_ip", addresses.getJSONObject(0).getString("addr"));
				addresses.add(new JSONObject().element("addr", address.getString("ip")).element("version", 4)
						.element("OS-EXT-IPS:type", "floating"));
			} else {
				if (!id.equals(address.get("instance_id"))) {
					throw badRequest("Floating ip " + address.getString("ip") + " is not associated with instance " + id);
				}
				disassociate(address);
			}
			return accepted();
		} else if (action.equals("addSecurityGroup") || action.equals("removeSecurityGroup")) {
			String name = arg.optString("name");
			if (secGroupByName(name) == null) {
				throw notFound("Security group " + name + " not found for project " + tenantId());
			}
			JSONArray groups = server.getJSONArray("security_groups");
			JSONObject entry = new JSONObject().element("name", name);
			if (action.equals("addSecurityGroup") == groups.contains(entry)) {
				throw badRequest("Security group " + name + (groups.contains(entry) ? " is already" : " is not") + " on instance " + id);
			}
			if (action.equals("addSecurityGroup")) {
				groups.add(entry);
			} else {
				groups.remove(entry);
			}
			return accepted();
		} else if (action.equals("os-getVNCConsole") || action.equals("os-getSPICEConsole")) {
			String type = arg.optString("type");
			int number = Integer.parseInt(server.getString("OS-EXT-SRV-ATTR:instance_name").substring("instance-".length()), 16);
			if (type.equals("novnc") && action.equals("os-getVNCConsole")) {
				// The URL points to port 6080, which this class never listens on. Nova returns the
				// address of its running noVNC proxy.
				String url = "http://" + HOST + ":6080/vnc_auto.html?token=" + UUID.randomUUID();
				return ok("console", new JSONObject().element("type", type).element("url", url));
			} else if (type.equals("endpoint")) {
				int port = (action.equals("os-getVNCConsole") ? 5900 : 5700) + number;
				return new Reply(200, new JSONObject().element("host", server.getString("OS-EXT-SRV-ATTR:host")).element("port", port)
						.toString());
			}
			throw badRequest("Unavailable console type " + type);
		}
		throw badRequest("Unknown action " + action);
	}

	private static void need(JSONObject server, String action, String... states) {
		if (!Arrays.asList(states).contains(server.getString("status"))) {
			throw conflict("Cannot '" + action + "' instance " + server.getString("id") + " while it is in vm_state "
					+ server.getString("status").toLowerCase());
		}
	}

	private static Reply change(JSONObject server, String action, String from, String to) {
		need(server, action, from);
		server.element("status", to).element("updated", now());
		return accepted();
	}

	private JSONObject hypervisorByName(String hostName) {
		for (Object o : hypervisors) {
			if (((JSONObject) o).getString("hypervisor_hostname").equals(hostName)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private JSONObject otherHypervisor(JSONObject server, String hostName) {
		JSONObject target = hypervisorByName(hostName);
		if (target == null || hostName.equals(server.getString("OS-EXT-SRV-ATTR:host"))) {
			throw badRequest("Compute host " + hostName + " is unknown or is the instance's own host");
		}
		return target;
	}

	/** The hypervisor with most free RAM, other than the one named. */
	private JSONObject mostFreeRam(String except) {
		JSONObject best = null;
		for (Object o : hypervisors) {
			JSONObject hypervisor = (JSONObject) o;
			if (!hypervisor.getString("hypervisor_hostname").equals(except)
					&& (best == null || usage(hypervisor).getInt("free_ram_mb") > usage(best).getInt("free_ram_mb"))) {
				best = hypervisor;
			}
		}
		if (best == null) {
			throw badRequest("No valid host was found.");
		}
		return best;
	}

	private void move(JSONObject server, JSONObject hypervisor) {
		String host = hypervisor.getString("hypervisor_hostname");
		server.element("OS-EXT-SRV-ATTR:host", host).element("updated", now());
		for (JSONObject volume : volumes.values()) {
			if (server.getString("id").equals(attachedServer(volume))) {
				volume.getJSONArray("attachments").getJSONObject(0).put("host_name", host);
			}
		}
	}

	private Reply imageOf(JSONObject server, String action, JSONObject arg) {
		String name = arg.optString("name");
		if (name.isEmpty()) {
			throw badRequest("An image name is required");
		}
		JSONObject source = images.get(server.getJSONObject("image").optString("id"));
		JSONObject properties = arg.optJSONObject("metadata");
		properties = properties == null ? new JSONObject() : properties;
		properties.element("instance_uuid", server.getString("id"));
		if (action.equals("createImage")) {
			properties.put("image_type", "snapshot");
		} else {
			properties.element("image_type", "backup").element("backup_type", arg.getString("backup_type"));
		}
		int rotation = action.equals("createBackup") ? Integer.parseInt(arg.getString("rotation")) : 0;
		// The new image is active at once and takes the source image's size, unlike Nova and
		// Glance, where a snapshot image is queued and saving until its data is uploaded.
		JSONObject image = newImage(name, source == null ? 0 : source.getLong("size"), "bare", "qcow2", properties);
		images.put(image.getString("id"), image);
		if (action.equals("createBackup")) {
			List<String> backups = new ArrayList<String>();
			for (JSONObject each : images.values()) {
				JSONObject p = each.getJSONObject("properties");
				if (server.getString("id").equals(p.opt("instance_uuid")) && "backup".equals(p.opt("image_type"))
						&& arg.getString("backup_type").equals(p.opt("backup_type"))) {
					backups.add(each.getString("id"));
				}
			}
			for (int i = 0; i < backups.size() - rotation; i++) {
				images.remove(backups.get(i));
			}
		}
		Reply reply = accepted();
		reply.headers.put("Location", "http://" + HOST + ":" + NOVA + "/v1.1/" + tenantId() + "/images/" + image.getString("id"));
		return reply;
	}

	// ---------------------------------------------------------- volumes on servers

	private static String attachedServer(JSONObject volume) {
		JSONArray attachments = volume.getJSONArray("attachments");
		return attachments.isEmpty() ? null : attachments.getJSONObject(0).getString("server_id");
	}

	private String nextDevice(JSONObject server) {
		Set<String> used = new HashSet<String>();
		for (JSONObject volume : volumes.values()) {
			if (server.getString("id").equals(attachedServer(volume))) {
				used.add(volume.getJSONArray("attachments").getJSONObject(0).getString("device"));
			}
		}
		for (char c = 'b'; c <= 'z'; c++) {
			if (!used.contains("/dev/vd" + c)) {
				return "/dev/vd" + c;
			}
		}
		throw badRequest("No free device name on instance " + server.getString("id"));
	}

	private void attach(JSONObject server, JSONObject volume, String device) {
		String volumeId = volume.getString("id");
		JSONObject attachment = new JSONObject().element("id", volumeId).element("device", device)
				.element("host_name", server.getString("OS-EXT-SRV-ATTR:host")).element("server_id", server.getString("id"))
				.element("volume_id", volumeId);
		// The volume goes straight to in-use, unlike Cinder, which shows attaching until the
		// attachment completes.
		volume.element("status", "in-use").element("attachments", new JSONArray().element(attachment));
		volume.getJSONObject("metadata").put("attached_mode", "rw");
		server.getJSONArray("os-extended-volumes:volumes_attached").add(new JSONObject().element("id", volumeId));
	}

	private void detach(JSONObject volume) {
		JSONObject server = servers.get(attachedServer(volume));
		server.getJSONArray("os-extended-volumes:volumes_attached").remove(new JSONObject().element("id", volume.getString("id")));
		volume.element("status", "available").element("attachments", new JSONArray());
		volume.getJSONObject("metadata").remove("attached_mode");
	}

	// ---------------------------------------------------------- images (Nova view)

	private Reply novaImages(String m, List<String> p, JSONObject body) {
		if (is(m, p, "GET", 2) && p.get(1).equals("detail")) {
			JSONArray list = new JSONArray();
			for (JSONObject image : images.values()) {
				list.add(novaView(image));
			}
			return ok("images", list);
		}
		JSONObject image = p.size() > 1 ? images.get(p.get(1)) : null;
		if (image == null) {
			throw notFound("Image not found.");
		}
		JSONObject properties = image.getJSONObject("properties");
		if (is(m, p, "GET", 2)) {
			return ok("image", novaView(image));
		} else if (is(m, p, "DELETE", 2)) {
			images.remove(p.get(1));
			return accepted();
		} else if (is(m, p, "POST", 3) && p.get(2).equals("metadata")) {
			properties.putAll(body.getJSONObject("metadata"));
			image.put("updated_at", now());
			return ok("metadata", properties);
		} else if (is(m, p, "DELETE", 4) && p.get(2).equals("metadata")) {
			if (!properties.containsKey(p.get(3))) {
				throw notFound("Metadata item was not found");
			}
			properties.remove(p.get(3));
			return accepted();
		}
		throw notFound("Unknown resource");
	}

	private static JSONObject novaView(JSONObject image) {
		return new JSONObject().element("id", image.getString("id")).element("name", image.getString("name"))
				.element("status", image.getString("status").toUpperCase()).element("OS-EXT-IMG-SIZE:size", image.getLong("size"))
				.element("created", image.getString("created_at")).element("updated", image.getString("updated_at"))
				.element("minDisk", image.getInt("min_disk")).element("minRam", image.getInt("min_ram"))
				.element("metadata", image.getJSONObject("properties"));
	}

	private JSONObject newImage(String name, long size, String containerFormat, String diskFormat, JSONObject properties) {
		return new JSONObject().element("id", UUID.randomUUID().toString()).element("name", name).element("status", "active")
				.element("size", size).element("checksum", JSONNull.getInstance()).element("container_format", containerFormat)
				.element("disk_format", diskFormat).element("created_at", now()).element("updated_at", now())
				.element("deleted", false).element("deleted_at", JSONNull.getInstance()).element("is_public", true)
				.element("min_disk", 0).element("min_ram", 0).element("owner", tenantId()).element("protected", false)
				.element("virtual_size", JSONNull.getInstance()).element("properties", properties);
	}

	// ---------------------------------------------------------- flavors

	private Reply flavors(String m, List<String> p, JSONObject body) {
		if (is(m, p, "GET", 2) && p.get(1).equals("detail")) {
			return ok("flavors", JSONArray.fromObject(flavors.values()));
		}
		if (is(m, p, "POST", 1)) {
			JSONObject request = body.getJSONObject("flavor");
			Object id = request.opt("id");
			JSONObject flavor = newFlavor(request, id == null || JSONNull.getInstance().equals(id) ? UUID.randomUUID().toString() : id.toString());
			for (JSONObject other : flavors.values()) {
				if (other.getString("id").equals(flavor.getString("id")) || other.getString("name").equals(flavor.getString("name"))) {
					throw conflict("Flavor with name " + flavor.getString("name") + " or id " + flavor.getString("id") + " already exists.");
				}
			}
			if (flavor.getString("name").trim().isEmpty() || flavor.getInt("ram") < 1 || flavor.getInt("vcpus") < 1 || flavor.getInt("disk") < 0) {
				throw badRequest("Invalid flavor: name, ram, vcpus and disk are required");
			}
			flavors.put(flavor.getString("id"), flavor);
			return ok("flavor", flavor);
		}
		JSONObject flavor = p.size() == 2 ? flavors.get(p.get(1)) : null;
		if (flavor == null) {
			throw notFound("The resource could not be found.");
		}
		if (m.equals("DELETE")) {
			flavors.remove(p.get(1));
			return accepted();
		} else if (m.equals("GET")) {
			return ok("flavor", flavor);
		}
		throw notFound("Unknown resource");
	}

	private static JSONObject newFlavor(JSONObject given, String id) {
		return new JSONObject().element("id", id).element("name", given.optString("name")).element("ram", given.optInt("ram"))
				.element("vcpus", given.optInt("vcpus")).element("disk", given.optInt("disk")).element("swap", given.optInt("swap"))
				.element("rxtx_factor", given.optDouble("rxtx_factor", 1.0))
				.element("OS-FLV-EXT-DATA:ephemeral", given.optInt("OS-FLV-EXT-DATA:ephemeral"))
				.element("os-flavor-access:is_public", given.optBoolean("os-flavor-access:is_public", true))
				.element("OS-FLV-DISABLED:disabled", false);
	}

	// ---------------------------------------------------------- floating IPs

	private Reply floatingIps(String m, List<String> p, JSONObject body) {
		if (is(m, p, "GET", 1)) {
			JSONArray list = new JSONArray();
			for (JSONObject address : floatingIps.values()) {
				if (tenantId().equals(address.get("project_id"))) {
					list.add(floatingView(address));
				}
			}
			return ok("floating_ips", list);
		} else if (is(m, p, "POST", 1)) {
			Object pool = body.opt("pool");
			int allocated = 0;
			for (JSONObject address : floatingIps.values()) {
				allocated += tenantId().equals(address.get("project_id")) ? 1 : 0;
			}
			int quota = quotas.getInt("floating_ips");
			if (allocated >= quota) {
				throw overLimit("Quota exceeded for floating ips: already used " + allocated + " of " + quota);
			}
			for (JSONObject address : floatingIps.values()) {
				if (JSONNull.getInstance().equals(address.get("project_id")) && (!(pool instanceof String) || pool.equals(address.get("pool")))) {
					address.put("project_id", tenantId());
					return ok("floating_ip", floatingView(address));
				}
			}
			throw notFound("No more floating ips available.");
		} else if (is(m, p, "DELETE", 2)) {
			for (JSONObject address : floatingIps.values()) {
				if (address.getString("id").equals(p.get(1)) && tenantId().equals(address.get("project_id"))) {
					if (!JSONNull.getInstance().equals(address.get("instance_id"))) {
						disassociate(address);
					}
					address.put("project_id", JSONNull.getInstance());
					return accepted();
				}
			}
			throw notFound("Floating ip not found for id " + p.get(1));
		}
		throw notFound("Unknown resource");
	}

	private void disassociate(JSONObject address) {
		JSONArray addresses = servers.get(address.getString("instance_id")).getJSONObject("addresses").getJSONArray("private");
		for (Iterator<?> it = addresses.iterator(); it.hasNext();) {
			if (address.getString("ip").equals(((JSONObject) it.next()).getString("addr"))) {
				it.remove();
			}
		}
		address.element("instance_id", JSONNull.getInstance()).element("fixed_ip", JSONNull.getInstance());
	}

	private static JSONObject floatingView(JSONObject address) {
		return new JSONObject().element("id", address.get("id")).element("ip", address.get("ip")).element("pool", address.get("pool"))
				.element("fixed_ip", address.get("fixed_ip")).element("instance_id", address.get("instance_id"));
	}

	private Reply floatingIpBulk(String m, List<String> p, JSONObject body) {
		if (is(m, p, "GET", 1)) {
			JSONArray list = new JSONArray();
			for (JSONObject address : floatingIps.values()) {
				list.add(new JSONObject().element("address", address.get("ip")).element("instance_uuid", address.get("instance_id"))
						.element("interface", address.get("interface")).element("pool", address.get("pool"))
						.element("project_id", address.get("project_id")));
			}
			return ok("floating_ip_info", list);
		} else if (is(m, p, "POST", 1)) {
			JSONObject request = body.getJSONObject("floating_ips_bulk_create");
			String range = request.getString("ip_range");
			List<String> hosts = hostsOf(range);
			for (String host : hosts) {
				if (floatingIps.containsKey(host)) {
					throw badRequest("Floating ip " + host + " already exists.");
				}
			}
			String pool = request.optString("pool", "nova");
			String iface = request.optString("interface", "eth0");
			for (String host : hosts) {
				floatingIps.put(host, new JSONObject().element("id", nextNumber++).element("ip", host).element("pool", pool)
						.element("interface", iface).element("fixed_ip", JSONNull.getInstance())
						.element("instance_id", JSONNull.getInstance()).element("project_id", JSONNull.getInstance()));
			}
			return ok("floating_ips_bulk_create", new JSONObject().element("ip_range", range).element("pool", pool).element("interface", iface));
		} else if (is(m, p, "PUT", 2) && p.get(1).equals("delete")) {
			String range = body.getString("ip_range");
			int removed = 0;
			for (String host : hostsOf(range)) {
				JSONObject address = floatingIps.get(host);
				if (address != null) {
					if (!JSONNull.getInstance().equals(address.get("instance_id"))) {
						disassociate(address);
					}
					floatingIps.remove(host);
					removed++;
				}
			}
			if (removed == 0) {
				throw notFound("Floating ip range " + range + " not found.");
			}
			return ok("floating_ips_bulk_delete", range);
		}
		throw notFound("Unknown resource");
	}

	/** The host addresses of a CIDR or of one address (at most a /16). */
	private static List<String> hostsOf(String range) {
		long[] network = network(range, 16);
		long first = network[1] > 2 ? network[0] + 1 : network[0];
		long end = network[1] > 2 ? network[0] + network[1] - 1 : network[0] + network[1];
		List<String> hosts = new ArrayList<String>();
		for (long a = first; a < end; a++) {
			hosts.add((a >> 24) + "." + ((a >> 16) & 255) + "." + ((a >> 8) & 255) + "." + (a & 255));
		}
		return hosts;
	}

	/** The first address and the size of a CIDR or of one address; prefixes shorter than minPrefix are refused. */
	private static long[] network(String range, int minPrefix) {
		String[] parts = range.split("/", -1);
		String[] octets = parts[0].split("\\.", -1);
		try {
			if (octets.length != 4 || parts.length > 2) {
				throw new NumberFormatException();
			}
			long base = 0;
			for (String octet : octets) {
				int value = Integer.parseInt(octet);
				if (value < 0 || value > 255) {
					throw new NumberFormatException();
				}
				base = base * 256 + value;
			}
			int prefix = parts.length == 1 ? 32 : Integer.parseInt(parts[1]);
			if (prefix < minPrefix || prefix > 32) {
				throw new NumberFormatException();
			}
			long size = 1L << (32 - prefix);
			return new long[] { base & ~(size - 1), size };
		} catch (NumberFormatException e) {
			throw badRequest("Invalid IP range " + range);
		}
	}

	// ---------------------------------------------------------- hypervisors

	private Reply hypervisors(String m, List<String> p) {
		if (is(m, p, "GET", 1)) {
			JSONArray list = new JSONArray();
			for (Object o : hypervisors) {
				list.add(new JSONObject().element("id", ((JSONObject) o).get("id")).element("hypervisor_hostname",
						((JSONObject) o).get("hypervisor_hostname")));
			}
			return ok("hypervisors", list);
		}
		if (is(m, p, "GET", 2) && p.get(1).equals("statistics")) {
			JSONObject sum = new JSONObject().element("count", hypervisors.size());
			for (Object o : hypervisors) {
				JSONObject usage = usage((JSONObject) o);
				for (String key : new String[] { "vcpus", "memory_mb", "local_gb", "vcpus_used", "memory_mb_used", "local_gb_used",
						"free_ram_mb", "free_disk_gb", "current_workload", "running_vms", "disk_available_least" }) {
					sum.put(key, sum.optInt(key) + usage.getInt(key));
				}
			}
			return ok("hypervisor_statistics", sum);
		}
		if (is(m, p, "GET", 3) && p.get(2).equals("servers")) {
			JSONObject hypervisor = hypervisorByName(p.get(1));
			if (hypervisor == null) {
				throw notFound("No hypervisor matching '" + p.get(1) + "' could be found.");
			}
			JSONArray list = new JSONArray();
			for (JSONObject server : serversOn(hypervisor)) {
				list.add(new JSONObject().element("uuid", server.getString("id")).element("name",
						server.getString("OS-EXT-SRV-ATTR:instance_name")));
			}
			JSONObject found = new JSONObject().element("id", hypervisor.get("id"))
					.element("hypervisor_hostname", hypervisor.get("hypervisor_hostname"));
			if (!list.isEmpty()) {
				found.element("servers", list); // as Nova does, a host without instances has no "servers" key
			}
			return ok("hypervisors", new JSONArray().element(found));
		}
		JSONObject hypervisor = null;
		for (Object o : hypervisors) {
			if (p.size() > 1 && ((JSONObject) o).getString("id").equals(p.get(1))) {
				hypervisor = (JSONObject) o;
			}
		}
		if (hypervisor == null) {
			throw notFound("Hypervisor " + (p.size() > 1 ? p.get(1) : "") + " could not be found.");
		}
		if (is(m, p, "GET", 2)) {
			return ok("hypervisor", usage(hypervisor));
		} else if (is(m, p, "GET", 3) && p.get(2).equals("uptime")) {
			long minutes = (System.currentTimeMillis() - startedAt) / 60000;
			// The uptime counts from when this object was built, and the user count and load
			// averages are fixed. Nova reports the hypervisor host's own uptime output.
			String uptime = String.format(" %s up %d days, %2d:%02d,  1 user,  load average: 0.00, 0.00, 0.00",
					new SimpleDateFormat("HH:mm:ss").format(new Date()), minutes / 1440, minutes / 60 % 24, minutes % 60);
			return ok("hypervisor", new JSONObject().element("id", hypervisor.get("id"))
					.element("hypervisor_hostname", hypervisor.get("hypervisor_hostname")).element("uptime", uptime));
		}
		throw notFound("Unknown resource");
	}

	private List<JSONObject> serversOn(JSONObject hypervisor) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject server : servers.values()) {
			if (server.getString("OS-EXT-SRV-ATTR:host").equals(hypervisor.getString("hypervisor_hostname"))) {
				list.add(server);
			}
		}
		return list;
	}

	/** The hypervisor as the state file gives it, with its usage computed from the servers on it. */
	private JSONObject usage(JSONObject hypervisor) {
		int vcpus = 0, ram = 0, disk = 0, busy = 0;
		List<JSONObject> on = serversOn(hypervisor);
		for (JSONObject server : on) {
			JSONObject flavor = flavors.get(server.getJSONObject("flavor").getString("id"));
			if (flavor != null) {
				vcpus += flavor.getInt("vcpus");
				ram += flavor.getInt("ram");
				disk += flavor.getInt("disk") + flavor.getInt("OS-FLV-EXT-DATA:ephemeral");
			}
			busy += JSONNull.getInstance().equals(server.get("OS-EXT-STS:task_state")) ? 0 : 1;
		}
		int freeDisk = hypervisor.getInt("local_gb") - disk;
		return JSONObject.fromObject(hypervisor).element("running_vms", on.size()).element("vcpus_used", vcpus)
				.element("memory_mb_used", ram).element("local_gb_used", disk)
				.element("free_ram_mb", hypervisor.getInt("memory_mb") - ram).element("free_disk_gb", freeDisk)
				.element("disk_available_least", freeDisk).element("current_workload", busy);
	}

	// ---------------------------------------------------------- security groups

	private JSONObject secGroupByName(String name) {
		for (JSONObject group : secGroups.values()) {
			if (group.getString("name").equals(name)) {
				return group;
			}
		}
		return null;
	}

	private Reply secGroups(String m, List<String> p, JSONObject body) {
		if (is(m, p, "GET", 1)) {
			return ok("security_groups", JSONArray.fromObject(secGroups.values()));
		}
		JSONObject group = p.size() == 2 ? secGroups.get(p.get(1)) : null;
		if (is(m, p, "POST", 1) || is(m, p, "PUT", 2)) {
			JSONObject request = body.getJSONObject("security_group");
			String name = request.optString("name").trim();
			JSONObject named = secGroupByName(name);
			if (p.size() == 2 && group == null) {
				throw notFound("Security group " + p.get(1) + " not found.");
			}
			if (name.isEmpty() || (named != null && named != group)) {
				throw badRequest("Security group name '" + name + "' is empty or already taken");
			}
			if (group == null) {
				group = new JSONObject().element("id", nextNumber++).element("tenant_id", tenantId()).element("rules", new JSONArray());
				secGroups.put(group.getString("id"), group);
			}
			group.element("name", name).element("description", request.optString("description"));
			return ok("security_group", group);
		}
		if (group == null) {
			throw notFound("Security group " + (p.size() > 1 ? p.get(1) : "") + " not found.");
		}
		if (is(m, p, "GET", 2)) {
			return ok("security_group", group);
		} else if (is(m, p, "DELETE", 2)) {
			boolean used = false;
			for (JSONObject server : servers.values()) {
				used |= server.getJSONArray("security_groups").contains(new JSONObject().element("name", group.getString("name")));
			}
			if (used || group.getString("name").equals("default")) {
				throw badRequest("Security group " + group.getString("name") + " is the default one or in use");
			}
			secGroups.remove(p.get(1));
			return accepted();
		}
		throw notFound("Unknown resource");
	}

	private Reply secGroupRules(String m, List<String> p, JSONObject body) {
		if (is(m, p, "POST", 1)) {
			JSONObject request = body.getJSONObject("security_group_rule");
			JSONObject group = secGroups.get(request.optString("parent_group_id"));
			if (group == null) {
				throw notFound("Security group " + request.optString("parent_group_id") + " not found.");
			}
			String protocol = request.optString("ip_protocol").toLowerCase();
			int from = request.getInt("from_port");
			int to = request.getInt("to_port");
			String cidr = request.optString("cidr");
			if (!Arrays.asList("tcp", "udp", "icmp").contains(protocol) || from > to) {
				throw badRequest("Invalid rule: protocol " + protocol + ", ports " + from + " to " + to);
			}
			network(cidr, 0);
			JSONObject rule = new JSONObject().element("id", nextNumber++).element("parent_group_id", group.get("id"))
					.element("from_port", from).element("to_port", to).element("ip_protocol", protocol)
					.element("ip_range", new JSONObject().element("cidr", cidr)).element("group", new JSONObject());
			group.getJSONArray("rules").add(rule);
			return ok("security_group_rule", rule);
		} else if (is(m, p, "DELETE", 2)) {
			for (JSONObject group : secGroups.values()) {
				JSONArray rules = group.getJSONArray("rules");
				for (int i = 0; i < rules.size(); i++) {
					if (rules.getJSONObject(i).getString("id").equals(p.get(1))) {
						rules.remove(i);
						return accepted();
					}
				}
			}
			throw notFound("Rule " + p.get(1) + " not found.");
		}
		throw notFound("Unknown resource");
	}

	// ------------------------------------------------------------------ Cinder

	private Reply cinder(String m, List<String> p, JSONObject body) {
		boolean isVolumes = p.get(0).equals("volumes");
		if (!isVolumes && !p.get(0).equals("snapshots")) {
			throw notFound("Unknown resource " + p.get(0));
		}
		Map<String, JSONObject> store = isVolumes ? volumes : snapshots;
		String key = isVolumes ? "volume" : "snapshot";
		if (is(m, p, "GET", 2) && p.get(1).equals("detail")) {
			return ok(key + "s", JSONArray.fromObject(store.values()));
		}
		if (is(m, p, "POST", 1)) {
			return isVolumes ? createVolume(body.getJSONObject("volume")) : createSnapshot(body.getJSONObject("snapshot"));
		}
		JSONObject item = p.size() > 1 ? store.get(p.get(1)) : null;
		if (item == null) {
			throw notFound(key + " " + (p.size() > 1 ? p.get(1) : "") + " could not be found.");
		}
		if (is(m, p, "GET", 2)) {
			return ok(key, item);
		} else if (is(m, p, "PUT", 2)) {
			JSONObject request = body.getJSONObject(key);
			for (String field : new String[] { "display_name", "display_description" }) {
				if (request.containsKey(field)) {
					item.put(field, request.get(field));
				}
			}
			return ok(key, item);
		} else if (is(m, p, "DELETE", 2)) {
			if (isVolumes) {
				for (JSONObject snapshot : snapshots.values()) {
					if (snapshot.getString("volume_id").equals(p.get(1))) {
						throw badRequest("Invalid volume: Volume still has dependent snapshots.");
					}
				}
				if ("in-use".equals(item.getString("status"))) {
					throw badRequest("Invalid volume: Volume status must be available or error, but current status is: in-use.");
				}
			}
			store.remove(p.get(1));
			return accepted();
		} else if (isVolumes && is(m, p, "POST", 3) && p.get(2).equals("action") && body.containsKey("os-volume_upload_image")) {
			JSONObject request = body.getJSONObject("os-volume_upload_image");
			if ("in-use".equals(item.getString("status")) && !Boolean.parseBoolean(request.optString("force"))) {
				throw badRequest("Invalid volume: Volume status must be available, but current status is: in-use.");
			}
			// The image is active at once with the volume's size in bytes, while the reply reports
			// uploading. In Cinder and Glance, the image stays queued until the upload ends.
			JSONObject image = newImage(request.optString("image_name"), item.getLong("size") * 1073741824L,
					request.optString("container_format", "bare"), request.optString("disk_format", "raw"), new JSONObject());
			images.put(image.getString("id"), image);
			return new Reply(202, new JSONObject().element("os-volume_upload_image", new JSONObject().element("id", item.getString("id"))
					.element("image_id", image.getString("id")).element("image_name", image.getString("name"))
					.element("container_format", image.getString("container_format"))
					.element("disk_format", image.getString("disk_format")).element("size", item.getInt("size"))
					.element("status", "uploading").element("updated_at", now())).toString());
		}
		throw notFound("Unknown resource");
	}

	private Reply createVolume(JSONObject request) {
		int size = request.optInt("size");
		if (size < 1) {
			throw badRequest("Invalid input received: Volume size '" + request.opt("size") + "' must be an integer and greater than 0");
		}
		int used = 0;
		for (JSONObject each : volumes.values()) {
			used += each.getInt("size");
		}
		for (JSONObject each : snapshots.values()) {
			used += each.getInt("size");
		}
		int quota = quotas.getInt("gigabytes");
		if (used + size > quota) {
			throw overLimit("Requested volume or snapshot exceeds allowed gigabytes quota. Requested " + size + "G, quota is " + quota
					+ "G and " + used + "G has been consumed.");
		}
		JSONObject volume = newVolume(request);
		volumes.put(volume.getString("id"), volume);
		return ok("volume", volume);
	}

	private JSONObject newVolume(JSONObject given) {
		JSONObject metadata = given.optJSONObject("metadata");
		// A new volume is available at once, unlike Cinder, where it is creating until the backend
		// has made it.
		return new JSONObject().element("id", UUID.randomUUID().toString()).element("status", "available")
				.element("display_name", given.opt("display_name") == null ? JSONNull.getInstance() : given.get("display_name"))
				.element("display_description", given.opt("display_description") == null ? JSONNull.getInstance() : given.get("display_description"))
				.element("size", given.optInt("size")).element("availability_zone", "nova").element("bootable", "false")
				.element("encrypted", false).element("created_at", now()).element("os-vol-tenant-attr:tenant_id", tenantId())
				.element("os-vol-host-attr:host", "cinder@lvm").element("volume_type", JSONNull.getInstance())
				.element("snapshot_id", JSONNull.getInstance()).element("metadata", metadata == null ? new JSONObject() : metadata)
				.element("attachments", new JSONArray());
	}

	private Reply createSnapshot(JSONObject request) {
		JSONObject volume = volumes.get(request.optString("volume_id"));
		if (volume == null) {
			throw notFound("Volume " + request.optString("volume_id") + " could not be found.");
		}
		if ("in-use".equals(volume.getString("status")) && !Boolean.parseBoolean(request.optString("force"))) {
			throw badRequest("Invalid volume: must be available");
		}
		// The snapshot is available at 100% at once, and no gigabytes or snapshot quota is
		// checked. Cinder creates snapshots asynchronously and counts them against the project's
		// quotas.
		JSONObject snapshot = new JSONObject().element("id", UUID.randomUUID().toString())
				.element("display_name", request.opt("display_name") == null ? JSONNull.getInstance() : request.get("display_name"))
				.element("display_description", request.opt("display_description") == null ? JSONNull.getInstance() : request.get("display_description"))
				.element("volume_id", volume.getString("id")).element("size", volume.getInt("size")).element("status", "available")
				.element("created_at", now()).element("metadata", new JSONObject())
				.element("os-extended-snapshot-attributes:progress", "100%")
				.element("os-extended-snapshot-attributes:project_id", tenantId());
		snapshots.put(snapshot.getString("id"), snapshot);
		return ok("snapshot", snapshot);
	}

	// ------------------------------------------------------------------ Glance

	private Reply glance(String m, List<String> p, Headers headers, byte[] body) {
		if (is(m, p, "POST", 0)) {
			String diskFormat = String.valueOf(headers.getFirst("x-image-meta-disk_format"));
			if (!DISK_FORMATS.contains(diskFormat)) {
				throw badRequest("Invalid disk format '" + diskFormat + "' for image.");
			}
			JSONObject image = newImage(String.valueOf(headers.getFirst("x-image-meta-name")), body.length,
					String.valueOf(headers.getFirst("x-image-meta-container_format")), diskFormat, new JSONObject());
			image.element("checksum", md5(body)).element("is_public", Boolean.parseBoolean(headers.getFirst("x-image-meta-is_public")));
			images.put(image.getString("id"), image);
			return new Reply(201, new JSONObject().element("image", image).toString());
		}
		if (is(m, p, "GET", 1) && p.get(0).equals("detail")) {
			return ok("images", JSONArray.fromObject(images.values()));
		}
		if (is(m, p, "HEAD", 1)) {
			JSONObject image = images.get(p.get(0));
			if (image == null) {
				throw notFound("Image " + p.get(0) + " not found.");
			}
			Reply reply = new Reply(200, null);
			for (Object key : image.keySet()) {
				Object value = image.get(key);
				if (!key.equals("properties") && !JSONNull.getInstance().equals(value)) {
					reply.headers.put("x-image-meta-" + key, value.toString());
				}
			}
			JSONObject properties = image.getJSONObject("properties");
			for (Object key : properties.keySet()) {
				reply.headers.put("x-image-meta-property-" + key, properties.get(key).toString());
			}
			return reply;
		}
		// GET on a single image is not served here, so its data cannot be downloaded, unlike
		// Glance v1, which returns the image's bytes with its metadata in headers.
		throw notFound("Unknown resource");
	}

	private static String md5(byte[] body) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
