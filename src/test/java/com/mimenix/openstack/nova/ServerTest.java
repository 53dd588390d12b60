/*
 * Exercises Nova servers through Server against the OpenStackStandIn server. It covers every boot
 * overload, field reads, power and state changes, rebuild, resize, migration, snapshots, backups,
 * floating IPs, security groups, volumes, consoles and metadata. Volume, Image, Network and
 * SecGroup check each effect from their side. All tests share one sign-in and one cloud, so each
 * deletes what it makes; the quota test needs an empty server list at its end.
 */
package com.mimenix.openstack.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimenix.openstack.Connect;
import com.mimenix.openstack.StandInCloud;
import com.mimenix.openstack.cinder.Volume;
import com.mimenix.openstack.cinder.VolumeTest;
import com.mimenix.openstack.util.NovaConf;

public class ServerTest {
	/**
	 * Package-private so HypervisorTest can boot from the same image.
	 */
	static final String CENTOS = "415d1581-850f-47e8-b7d5-071431491962";
	private static final String SNAPSHOT_IMAGE = "1077818e-5c60-45f6-be3f-31657eb3454e";
	private static final String NETWORK = "24705d6e-c26e-47db-ab37-09646cbf6fb2";
	private static Connect conn;

	@BeforeClass
	public static void signIn() throws Exception {
		conn = StandInCloud.connect();
	}

	/**
	 * Lets the nine boot_iso, boot_win_iso and boot_virtio_iso forms run in one loop; only the
	 * virtio forms use volume2.
	 */
	private interface Boot {
		String run(Server servers, String volume1, String volume2) throws Exception;
	}

	/**
	 * createVolume returns only null or a message, so the id is looked up by name; a duplicate
	 * name could give another volume's id.
	 */
	private static String newVolume(String name) throws Exception {
		Volume volumes = conn.getVolume();
		volumes.createVolume(name, null, 1);
		return VolumeTest.volumeNamed(volumes, name);
	}

	/**
	 * Returns the first image of that name, or null; used to find snapshots and backups by the
	 * name they were made with.
	 */
	private static Image imageNamed(String name) throws Exception {
		for (Image each : conn.getImage().getImageList()) {
			if (name.equals(each.getImageName())) {
				return each;
			}
		}
		return null;
	}

	@Test
	public void listAndReadAServer() throws Exception {
		Server servers = conn.getServer();
		// The quotes in the name check that it is escaped in the request and read back intact.
		String id = servers.boot("web \"blue\"", CENTOS, "1");
		boolean listed = false;
		for (Server each : servers.getServerList()) {
			listed |= id.equals(each.getInstanceId());
		}
		assertTrue(listed);
		Server server = servers.getServerByInstanceId(id);
		assertEquals("web \"blue\"", server.getServerName());
		assertEquals("ACTIVE", servers.getServerState(id));
		assertEquals(CENTOS, servers.getImageId(id));
		assertEquals("1", servers.getFlavorId(id));
		assertEquals("nova", servers.getAvailabilityZone(id));
		// Group names come back joined by commas, as securityGroupsOnAServer shows with
		// default,app.
		assertEquals("default", servers.getSecurity_groups(id));
		assertTrue(servers.getInstanceName(id).startsWith("instance-"));
		assertTrue(Arrays.asList("compute-1", "compute-2").contains(servers.getHypervisorName(id)));
		assertNotNull(servers.getFixedIp(id));
		// A new server has a fixed IP but no floating IP until one is added.
		assertNull(servers.getFloatingIp(id));
		assertTrue(servers.getVolumesAttached(id).isEmpty());
		assertNull(servers.getServerByInstanceId("no-such-server"));
		assertNull(servers.getServerName("no-such-server"));
		// Unknown ids give null, not an exception.
		assertNull(servers.getSeverMeta("no-such-server"));
		assertNull(servers.deleteServer(id));
	}

	@Test
	public void bootInEachFormAndUpToTheQuota() throws Exception {
		Server servers = conn.getServer();
		String plain = servers.boot("plain", CENTOS, "1");
		String onNetwork = servers.boot("on-network", CENTOS, "2", NETWORK);
		String inZone = servers.boot("in-zone", CENTOS, "1", NETWORK, "zone-a");
		assertEquals("2", servers.getFlavorId(onNetwork));
		assertEquals("zone-a", servers.getAvailabilityZone(inZone));
		// An unknown flavor makes boot return null, not an id.
		assertNull(servers.boot("no-flavor", CENTOS, "no-such-flavor"));

		List<String> booted = new ArrayList<String>(Arrays.asList(plain, onNetwork, inZone));
		String last = null;
		// Up to 11 fillers boot, stopping at the first NovaConf.OVER_LIMIT. With three servers up
		// and a limit of 10, fillers one to seven succeed and the eighth is refused. The refused
		// value is also added to booted.
		for (int i = 0; i < 11 && !NovaConf.OVER_LIMIT.equals(last); i++) {
			last = servers.boot("filler", CENTOS, "1");
			booted.add(last);
		}
		assertEquals(NovaConf.OVER_LIMIT, last);
		// The limit of 10 is reached only if no other test's servers remain at this point.
		assertEquals(10, servers.getServerList().size());
		for (String id : booted) {
			servers.deleteServer(id);
		}
		// Deleting everything in booted must leave no servers.
		assertTrue(servers.getServerList().isEmpty());
	}

	@Test
	public void bootFromIsoVolumesInEachForm() throws Exception {
		String iso = newVolume("iso"), drivers = newVolume("drivers");
		// Every form boots from the iso volume, and only the virtio forms also attach drivers, yet
		// both volumes must end each round available.
		List<Boot> boots = Arrays.asList(
				(s, a, b) -> s.boot_iso("iso-1", CENTOS, "1", a),
				(s, a, b) -> s.boot_iso("iso-2", CENTOS, "1", a, NETWORK),
				(s, a, b) -> s.boot_iso("iso-3", CENTOS, "1", a, NETWORK, "zone-a"),
				(s, a, b) -> s.boot_win_iso("win-1", CENTOS, "1", a),
				(s, a, b) -> s.boot_win_iso("win-2", CENTOS, "1", a, NETWORK),
				(s, a, b) -> s.boot_win_iso("win-3", CENTOS, "1", a, NETWORK, "zone-a"),
				(s, a, b) -> s.boot_virtio_iso("virtio-1", CENTOS, "1", a, b),
				(s, a, b) -> s.boot_virtio_iso("virtio-2", CENTOS, "1", a, b, NETWORK),
				(s, a, b) -> s.boot_virtio_iso("virtio-3", CENTOS, "1", a, b, NETWORK, "zone-a"));
		Volume volumes = conn.getVolume();
		for (Boot boot : boots) {
			Server servers = conn.getServer();
			String id = boot.run(servers, iso, drivers);
			// A fresh Server is fetched each round, and its URL must still end in /servers after
			// the boot.
			assertTrue(servers.getUrl().toString().endsWith("/servers"));
			assertTrue(servers.getVolumesAttached(id).contains(iso));
			// Booting marks the volume in-use, and deleting the server makes it available again,
			// so the same volume can boot the next form.
			assertEquals("in-use", volumes.getStatus(iso));
			assertEquals(id, volumes.getAttachment(iso).getServerId());
			assertNull(servers.deleteServer(id));
			assertEquals("available", volumes.getStatus(iso));
			assertEquals("available", volumes.getStatus(drivers));
		}
		Server servers = conn.getServer();
		String first = servers.boot_virtio_iso("virtio", CENTOS, "1", iso, drivers);
		// In the virtio form the iso volume lands on /dev/vdc and the drivers volume on /dev/hdc.
		assertEquals("/dev/vdc", volumes.getAttachment(iso).getDevice());
		assertEquals("/dev/hdc", volumes.getAttachment(drivers).getDevice());
		// iso is still attached to the first server, so this boot returns null.
		assertNull("a volume in use boots nothing", servers.boot_iso("again", CENTOS, "1", iso));
		servers.deleteServer(first);
		volumes.deleteVolume(iso);
		volumes.deleteVolume(drivers);
	}

	@Test
	public void powerAndStateActions() throws Exception {
		Server servers = conn.getServer();
		String id = servers.boot("power", CENTOS, "1");
		// Starting a running server fails. Once it is stopped, stopping again or a hard reboot
		// also fails, each with its own message.
		assertEquals("The server fails to start!", servers.startServer(id));
		assertNull(servers.stopServer(id));
		assertEquals("SHUTOFF", servers.getServerState(id));
		assertEquals("The server fails to stop!", servers.stopServer(id));
		assertEquals("The server fails to reboot!", servers.rebootServerHard(id));
		assertNull(servers.startServer(id));
		// Suspend works from ACTIVE; a suspended server can't be paused and comes back with
		// resume.
		assertNull(servers.suspendServer(id));
		assertEquals("SUSPENDED", servers.getServerState(id));
		assertEquals("The server fails to pause!", servers.pauseServer(id));
		assertNull(servers.resumeServer(id));
		assertNull(servers.pauseServer(id));
		assertEquals("PAUSED", servers.getServerState(id));
		// A paused server can't be suspended. Unpause works once, and resume then fails because
		// the server is no longer suspended.
		assertEquals("The server fails to suspend!", servers.suspendServer(id));
		assertNull(servers.unpauseServer(id));
		assertEquals("The server fails to unpause!", servers.unpauseServer(id));
		assertEquals("The server fails to resume!", servers.resumeServer(id));
		assertNull(servers.rebootServerSoft(id));
		assertNull(servers.rebootServerHard(id));
		assertEquals("ACTIVE", servers.getServerState(id));
		// The state is given in lowercase and then reported in uppercase.
		assertNull(servers.resetServer(id, "error"));
		assertEquals("ERROR", servers.getServerState(id));
		assertNull(servers.deleteServer(id));
	}

	@Test
	public void deleteAServer() throws Exception {
		Server servers = conn.getServer();
		String id = servers.boot("doomed", CENTOS, "1");
		assertNull(servers.deleteServer(id));
		assertNull(servers.getServerByInstanceId(id));
		// A second delete gives a not-found message, not null.
		assertEquals("The server cannot be found", servers.deleteServer(id));
	}

	@Test
	public void rebuildAndResize() throws Exception {
		Server servers = conn.getServer();
		String id = servers.boot("grow", CENTOS, "1");
		assertNull(servers.reBuildServer(id, SNAPSHOT_IMAGE));
		assertEquals(SNAPSHOT_IMAGE, servers.getImageId(id));
		assertEquals("This server fails to rebuild!", servers.reBuildServer(id, "no-such-image"));
		// Confirming before any resize fails. After a resize the state is VERIFY_RESIZE until
		// resizeConfirm makes it ACTIVE with the new flavor.
		assertEquals("The server fails to resize-confirm!", servers.resizeConfirm(id));
		assertEquals("The server fails to resize!", servers.resize(id, "no-such-flavor"));
		assertNull(servers.resize(id, "2"));
		assertEquals("VERIFY_RESIZE", servers.getServerState(id));
		assertNull(servers.resizeConfirm(id));
		assertEquals("ACTIVE", servers.getServerState(id));
		assertEquals("2", servers.getFlavorId(id));
		servers.deleteServer(id);
	}

	@Test
	public void migrateAndEvacuate() throws Exception {
		Server servers = conn.getServer();
		String id = servers.boot("mover", CENTOS, "1");
		String here = servers.getHypervisorName(id);
		// Picks the other of the two compute hosts.
		String there = here.equals("compute-1") ? "compute-2" : "compute-1";
		assertNull(servers.liveMigrateServer(id, there));
		assertEquals(there, servers.getHypervisorName(id));
		// Without a target, the server moves back to here, the only other host.
		assertNull(servers.liveMigrateServer(id));
		assertEquals(here, servers.getHypervisorName(id));
		// Migrating to the host the server is already on fails.
		assertEquals("The server fails to migrate!", servers.liveMigrateServer(id, here));
		assertEquals("The server fails to evacuate!", servers.evacuateServer(id, "no-such-host"));
		// Evacuating to an unknown host fails; to the other host it succeeds and moves the server
		// there.
		assertNull(servers.evacuateServer(id, there));
		assertEquals(there, servers.getHypervisorName(id));
		servers.deleteServer(id);
	}

	@Test
	public void snapshotAndBackUp() throws Exception {
		Server servers = conn.getServer();
		String id = servers.boot("source", CENTOS, "1");
		assertNull(servers.snapShot(id, "snap-plain"));
		// The three snapShot forms take a name only, an image_complete value, or a metadata map.
		assertNull(servers.snapShot(id, "snap-complete", "yes"));
		assertNull(servers.snapShot(id, "snap-meta", Collections.singletonMap("purpose", "test")));
		Image image = imageNamed("snap-meta");
		assertEquals("snapshot", image.getImageType());
		// The snapshot's metadata records the source server as instance_uuid, next to the purpose
		// key that was passed in.
		assertTrue(image.getImageMeta().contains("\"instance_uuid\":\"" + id + "\""));
		assertTrue(image.getImageMeta().contains("\"purpose\":\"test\""));
		assertTrue(imageNamed("snap-complete").getImageMeta().contains("\"image_complete\":\"yes\""));
		assertNotNull(imageNamed("snap-plain"));

		// The arguments are name, backup type and rotation; with rotation 1, the second backup
		// replaces the first.
		assertNull(servers.serverBackup(id, "backup-1", "daily", "1"));
		assertEquals("backup", imageNamed("backup-1").getImageType());
		assertNull(servers.serverBackup(id, "backup-2", "daily", "1"));
		assertNull("rotation 1 keeps the newest backup only", imageNamed("backup-1"));
		assertNotNull(imageNamed("backup-2"));
		assertEquals("The server fails to snapshot!", servers.snapShot("no-such-server", "none"));
		servers.deleteServer(id);
	}

	@Test
	public void floatingIpOnAServer() throws Exception {
		Server servers = conn.getServer();
		Network network = conn.getNetwork();
		String id = servers.boot("public", CENTOS, "1");
		network.createFloatingIpBulk("198.51.100.8/30");
		try {
			assertEquals("The floating IP fails to add!", servers.addFloatingIp(id, "198.51.100.9"));
			network.createFloatingIp();
			String address = network.getFloatingIpList().get(0).getFloatingIp();
			assertNull(servers.addFloatingIp(id, address));
			assertEquals(address, servers.getFloatingIp(id));
			assertEquals(id, network.getFloatingIpList().get(0).getInstanceId());
			assertNull(servers.removeFloatingIp(id, address));
			assertNull(servers.getFloatingIp(id));
			// The address is no longer on the server, so removing it again fails.
			assertEquals("The floating IP fails to delete!", servers.removeFloatingIp(id, address));
			network.deleteFloatingIp(network.getFloatingIpList().get(0).getNetworkId());
		} finally {
			// The range and the server are removed even when an assertion fails; the allocated
			// address is released inside the try.
			network.deleteFloatingIpBulk("198.51.100.8/30");
			servers.deleteServer(id);
		}
	}

	@Test
	public void securityGroupsOnAServer() throws Exception {
		Server servers = conn.getServer();
		SecGroup groups = conn.getSecGroup();
		String id = servers.boot("guarded", CENTOS, "1");
		groups.createSecGroup("app", "application");
		assertNull(servers.addSecGroup(id, "app"));
		// Groups are listed in the order they were added, with no space after the comma.
		assertEquals("default,app", servers.getSecurity_groups(id));
		List<String> names = new ArrayList<String>();
		for (SecGroup each : servers.getSecGroup(id)) {
			names.add(each.getSecGroupName());
		}
		assertEquals(Arrays.asList("default", "app"), names);
		assertNull(servers.removeSecGroup(id, "app"));
		assertEquals(1, servers.getSecGroup(id).size());
		// Removing a group the server no longer has fails, and so does adding a group that doesn't
		// exist.
		assertEquals("The secgroup fails to remove!", servers.removeSecGroup(id, "app"));
		assertEquals("The secgroup fails to add!", servers.addSecGroup(id, "no-such-group"));
		servers.deleteServer(id);
		// deleteSecGroup takes an id, so app is found by name in the full list.
		for (SecGroup each : groups.getSecGroupList()) {
			if (each.getSecGroupName().equals("app")) {
				groups.deleteSecGroup(each.getSecGroupId());
			}
		}
	}

	@Test
	public void attachAndDetachVolumes() throws Exception {
		Server servers = conn.getServer();
		Volume volumes = conn.getVolume();
		String id = servers.boot("storage", CENTOS, "1");
		String first = newVolume("attach-1"), second = newVolume("attach-2");
		assertNull(servers.attachVolume(id, first));
		// The third argument contains a quote, to check that it is escaped in the request.
		assertNull(servers.attachVolume(id, second, "se\"cret"));
		assertEquals(id, volumes.getAttachment(first).getServerId());
		// Devices are given in attach order starting at /dev/vdb, so the second volume gets
		// /dev/vdc.
		assertEquals("/dev/vdb", volumes.getAttachment(first).getDevice());
		assertEquals("/dev/vdc", volumes.getAttachment(second).getDevice());
		assertEquals("rw", volumes.getAttachedMode(first));
		assertEquals("in-use", volumes.getStatus(first));
		assertEquals(Arrays.asList(first, second), servers.getVolumesAttached(id));
		// Attaching a volume that is already in use, or an unknown one, fails with the same
		// message.
		assertEquals("The instance fails to attach volume", servers.attachVolume(id, first));
		assertEquals("The instance fails to attach volume", servers.attachVolume(id, "no-such-volume"));

		assertNull(servers.detachVolume(id, first));
		assertEquals("available", volumes.getStatus(first));
		assertNull(volumes.getAttachment(first));
		assertNull(volumes.getAttachedMode(first));
		// A second detach fails because the volume is no longer attached.
		assertEquals("The server or volume cannot be found", servers.detachVolume(id, first));
		servers.deleteServer(id);
		// Deleting the server leaves its still-attached volume available.
		assertEquals("available", volumes.getStatus(second));
		volumes.deleteVolume(first);
		volumes.deleteVolume(second);
	}

	@Test
	public void consoles() throws Exception {
		Server servers = conn.getServer();
		String id = servers.boot("console", CENTOS, "1");
		// The plain VNC call returns a string containing a token. The WebSocket call returns a Vnc
		// holding host and port.
		assertTrue(servers.getVNCByInstanceId(id).contains("token="));
		Vnc vnc = servers.getWebSocketVNCByInstanceId(id);
		Spice spice = servers.getSpiceByInstanceId(id);
		assertEquals(servers.getHypervisorName(id), vnc.getHost());
		assertEquals(vnc.getHost(), spice.getHost());
		// VNC and SPICE share the hypervisor host but use different ports.
		assertNotEquals(vnc.getPort(), spice.getPort());
		// Throws NumberFormatException, which fails the test, unless the port is numeric.
		Integer.parseInt(vnc.getPort());
		assertNull(servers.getVNCByInstanceId("no-such-server"));
		assertNull(servers.getWebSocketVNCByInstanceId("no-such-server"));
		servers.deleteServer(id);
	}

	@Test
	public void serverMetadata() throws Exception {
		Server servers = conn.getServer();
		String id = servers.boot("tagged", CENTOS, "1");
		assertNull(servers.serverMeta(id, Collections.singletonMap("role", "db")));
		assertNull(servers.serverMeta(id, Collections.singletonMap("tier", "back \"end\"")));
		// The two calls add keys and don't replace the set, and the JSON read back escapes the
		// quotes in the value.
		assertEquals("{\"role\":\"db\",\"tier\":\"back \\\"end\\\"\"}", servers.getSeverMeta(id));
		assertEquals("The server fails to set meta!", servers.serverMeta("no-such-server", Collections.singletonMap("a", "b")));
		servers.deleteServer(id);
	}
}
