/*
 * Checks that Hypervisor figures follow a server boot and delete on the two compute hosts. It
 * compares stats before and after booting one flavor-2 server through Server. It also checks the
 * per-host free RAM, the servers listed under a host name, and what each call gives for the
 * unknown id 99.
 */
package com.mimenix.openstack.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.mimenix.openstack.Connect;
import com.mimenix.openstack.StandInCloud;

public class HypervisorTest {

	@Test
	public void hypervisorsCountTheServersOnThem() throws Exception {
		Connect conn = StandInCloud.connect();
		Hypervisor hypervisors = conn.getHypervisor();
		assertEquals(2, hypervisors.getHypervisorList().size());
		assertEquals("compute-1", hypervisors.getHostName("1"));
		assertEquals("compute-1", hypervisors.getServiceHost("1"));
		// 32768 MB is taken as each host's total; free RAM is checked further down as this total
		// minus the RAM used.
		assertEquals(32768, hypervisors.getMemoryMB("1"));
		assertTrue(hypervisors.getUpTime("1").contains(" up "));
		Hypervisor before = hypervisors.getHypervisorStats();
		assertEquals(2, before.getCount());

		Server servers = conn.getServer();
		// Flavor 2 must take 2048 MB, since the stats changes checked below are 2048.
		String id = servers.boot("counted", ServerTest.CENTOS, "2");
		// Hypervisor id 1 is compute-1, as read above, so the host name decides which id to read.
		String hostId = servers.getHypervisorName(id).equals("compute-1") ? "1" : "2";
		Hypervisor after = hypervisors.getHypervisorStats();
		assertEquals(before.getRunningVms() + 1, after.getRunningVms());
		assertEquals(before.getMemoryMBUsed() + 2048, after.getMemoryMBUsed());
		assertEquals(before.getFreeRamMB() - 2048, after.getFreeRamMB());
		Hypervisor host = hypervisors.getHypervisorByHypervisorId(hostId);
		assertEquals(32768 - host.getMemoryMBUsed(), host.getFreeRamMB());
		assertTrue(host.getRunningVms() >= 1);
		List<Hypervisor.Server> onHost = hypervisors.getServersByHostName(host.getHostName());
		boolean found = false;
		for (Hypervisor.Server each : onHost) {
			found |= id.equals(each.getUuid()) && servers.getInstanceName(id).equals(each.getInstanceName());
		}
		assertTrue(found);
		servers.deleteServer(id);
		assertEquals(before.getRunningVms(), hypervisors.getHypervisorStats().getRunningVms());
		int idle = 0;
		for (Hypervisor each : hypervisors.getHypervisorList()) {
			if (hypervisors.getRunningVms(each.getHypervisorId()) == 0) {
				assertTrue(hypervisors.getServersByHostName(each.getHostName()).isEmpty());
				idle++;
			}
		}
		assertTrue(idle > 0);

		assertEquals("The hypervisor fails to get uptime!", hypervisors.getUpTime("99"));
		assertNull(hypervisors.getHypervisorByHypervisorId("99"));
		assertNull(hypervisors.getHostName("99"));
		try {
			hypervisors.getRunningVms("99");
			fail("an unknown hypervisor gave a count");
		} catch (Exception expected) {
			// The getters above give a message or null for an unknown id, but getRunningVms
			// throws, with the id in the message.
			assertEquals("The hypervisor cannot be found: 99", expected.getMessage());
		}
	}
}
