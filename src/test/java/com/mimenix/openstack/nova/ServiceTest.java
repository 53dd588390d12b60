/*
 * Checks that StandInCloud.connect() lists four services, that filtering by "compute-1" gives its
 * one nova-compute service, which is up, and that an unknown host gives an empty list.
 */
package com.mimenix.openstack.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.mimenix.openstack.StandInCloud;

public class ServiceTest {

	@Test
	public void listServicesAndFilterByHost() throws Exception {
		Service services = StandInCloud.connect().getService();
		assertEquals(4, services.getServiceList().size());
		List<Service> onCompute = services.getServiceByHost("compute-1");
		assertEquals(1, onCompute.size());
		assertEquals("nova-compute", onCompute.get(0).getBinary());
		assertEquals("up", onCompute.get(0).getStatus());
		assertTrue(services.getServiceByHost("nowhere").isEmpty());
	}
}
