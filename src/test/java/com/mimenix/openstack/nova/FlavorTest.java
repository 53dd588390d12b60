/*
 * Tests Nova flavors through Flavor. A flavor is filled in with setters, created, read back by
 * name and by id, and deleted. ramByName turns the list into a name-to-RAM map, so presence and
 * absence can be checked by name.
 */
package com.mimenix.openstack.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimenix.openstack.Connect;
import com.mimenix.openstack.StandInCloud;

public class FlavorTest {
	private static Connect conn;

	@BeforeClass
	public static void signIn() throws Exception {
		conn = StandInCloud.connect();
	}

	private static Map<String, Integer> ramByName(Flavor flavors) throws Exception {
		Map<String, Integer> ram = new HashMap<String, Integer>();
		for (Flavor each : flavors.getFlavorList()) {
			// If two flavors share a name, the one listed last overwrites the earlier entry.
			ram.put(each.getFlavorName(), each.getMemoryMB());
		}
		return ram;
	}

	@Test
	public void createReadAndDeleteAFlavor() throws Exception {
		Flavor flavors = conn.getFlavor();
		Flavor flavor = new Flavor();
		flavor.setFlavorId("7001");
		flavor.setFlavorName("test.medium");
		flavor.setMemoryMB(3072);
		flavor.setVcpus(2);
		flavor.setDisk(30);
		assertNull(flavors.createFlavor(flavor));
		assertEquals(Integer.valueOf(3072), ramByName(flavors).get("test.medium"));
		Flavor read = flavors.getFlavorByFlavorId("7001");
		assertEquals("test.medium", read.getFlavorName());
		assertEquals(2, flavors.getVcpus("7001"));
		assertEquals(30, flavors.getDisk("7001"));
		// The rxtx factor was never set, so 1.0 is the value the server gives by default.
		assertEquals(1.0, flavors.getRxtxFactor("7001"), 0.0);

		flavor.setFlavorId("7002");
		// The same name under a new id is refused, so names must be unique.
		assertEquals("The flavor fails to create!", flavors.createFlavor(flavor));

		assertNull(flavors.deleteFlavor("7001"));
		assertNull(ramByName(flavors).get("test.medium"));
		assertEquals("The flavor fails to delete!", flavors.deleteFlavor("7001"));
		assertNull(flavors.getFlavorName("7001"));

		// Ids need not be numeric: m1.custom is accepted once the name is free again after the
		// delete.
		flavor.setFlavorId("m1.custom");
		assertNull(flavors.createFlavor(flavor));
		assertEquals("test.medium", flavors.getFlavorName("m1.custom"));
		assertNull(flavors.deleteFlavor("m1.custom"));
	}
}
