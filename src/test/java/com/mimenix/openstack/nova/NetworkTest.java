/*
 * Tests floating-IP ranges and allocation through Network. A range is created in bulk from a CIDR,
 * single addresses are allocated from it, and the range is deleted. Each call returns null on
 * success or a fixed message on failure.
 */
package com.mimenix.openstack.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimenix.openstack.Connect;
import com.mimenix.openstack.StandInCloud;

public class NetworkTest {
	/**
	 * A /30 holds four addresses; the bulk list is checked for the two host addresses, .1 and .2.
	 */
	private static final String RANGE = "203.0.113.0/30";
	private static final List<String> HOSTS = Arrays.asList("203.0.113.1", "203.0.113.2");
	private static Connect conn;

	@BeforeClass
	public static void signIn() throws Exception {
		conn = StandInCloud.connect();
	}

	private static List<String> bulkAddresses(Network network) throws Exception {
		List<String> addresses = new ArrayList<String>();
		for (Network each : network.getFloatingIpBulkList()) {
			addresses.add(each.getBulkAddress());
		}
		return addresses;
	}

	@Test
	public void createAndDeleteARange() throws Exception {
		Network network = conn.getNetwork();
		assertNull(network.createFloatingIpBulk(RANGE));
		assertTrue(bulkAddresses(network).containsAll(HOSTS));
		assertEquals("The floating ip bulk fails to create!", network.createFloatingIpBulk("203.0.113.2"));
		assertNull(network.deleteFloatingIpBulk(RANGE));
		assertTrue(bulkAddresses(network).isEmpty());
		assertEquals("The floating ip bulk fails to delete!", network.deleteFloatingIpBulk(RANGE));
	}

	@Test
	public void allocateAndReleaseAFloatingIp() throws Exception {
		Network network = conn.getNetwork();
		// With no range yet there is nothing to allocate, so this fails before the bulk create.
		assertEquals("The floating ip fails to create!", network.createFloatingIp());
		network.createFloatingIpBulk(RANGE);
		try {
			assertNull(network.createFloatingIp());
			List<Network> allocated = network.getFloatingIpList();
			assertEquals(1, allocated.size());
			assertTrue(HOSTS.contains(allocated.get(0).getFloatingIp()));
			assertEquals(Arrays.asList("nova"), network.getFloatingIpPoolList());
			// deleteFloatingIp takes the allocated entry's network id, not its address.
			assertNull(network.deleteFloatingIp(allocated.get(0).getNetworkId()));
			assertTrue(network.getFloatingIpList().isEmpty());
			assertEquals("The floating ip cannot be found", network.deleteFloatingIp(allocated.get(0).getNetworkId()));
		} finally {
			// Removing the range in finally means later tests, such as ServerTest's floating-IP
			// test, start without it even if this one fails.
			network.deleteFloatingIpBulk(RANGE);
		}
	}
}
