/*
 * Runs the example programs TestOpenstack and TestOpenstack2 against the OpenStackStandIn server
 * and checks their effects. The server's host reaches them through the openstack.host system
 * property. One example should boot a server from a volume, and the other should print an image's
 * instance uuid.
 */
package com.mimenix.openstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mimenix.openstack.nova.Server;

import standin.OpenStackStandIn;

public class ExamplesTest {
	private static final String VOLUME = "02780fa4-be81-4740-959b-1ef135cdbcb7";

	@Before
	public void pointAtTheStandIn() throws Exception {
		OpenStackStandIn.start();
		System.setProperty("openstack.host", OpenStackStandIn.HOST);
	}

	@After
	public void forgetTheHost() {
		// Cleared after each test so the host does not leak into other tests that read the
		// property.
		System.clearProperty("openstack.host");
	}

	@Test
	public void testOpenstackBootsFromTheIsoVolume() throws Exception {
		Server servers = StandInCloud.connect().getServer();
		List<Server> before = servers.getServerList();
		TestOpenstack.main(new String[0]);
		// The list is copied and compared with the one taken before main ran; the new server is
		// taken to be the last one listed.
		List<Server> after = new ArrayList<Server>(servers.getServerList());
		assertEquals(before.size() + 1, after.size());
		Server booted = after.get(after.size() - 1);
		assertEquals("centos_iso_2", booted.getServerName());
		assertEquals("81fdb9a6-bcc7-4c59-b5b9-bef9bc141285", booted.getFlavorId());
		assertTrue(booted.getVolumesAttached().contains(VOLUME));
		// Deleting the booted server keeps the shared cloud's server count as it was for other
		// tests, such as ServerTest's quota check.
		servers.deleteServer(booted.getInstanceId());
	}

	@Test
	public void testOpenstack2PrintsTheImagesInstanceUuid() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each print to the buffer, and finally restores System.out even if main
		// throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			TestOpenstack2.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("c3a1f7e2-5b64-4d0e-9f1a-2e8b7c6d5a40", printed.toString("UTF-8").trim());
	}
}
