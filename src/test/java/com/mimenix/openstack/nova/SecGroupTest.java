/*
 * Tests security groups and their rules through SecGroup. Because createSecGroup returns only null
 * or an error message, named finds a group by name in the full list. The first test takes a group
 * through create, add and delete rule, rename and delete. The second checks which groups and rules
 * are refused and that the default group survives.
 */
package com.mimenix.openstack.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimenix.openstack.Connect;
import com.mimenix.openstack.StandInCloud;

public class SecGroupTest {
	private static Connect conn;

	@BeforeClass
	public static void signIn() throws Exception {
		conn = StandInCloud.connect();
	}

	private static SecGroup named(SecGroup groups, String name) throws Exception {
		for (SecGroup each : groups.getSecGroupList()) {
			if (each.getSecGroupName().equals(name)) {
				return each;
			}
		}
		return null;
	}

	@Test
	public void groupAndRuleLifecycle() throws Exception {
		SecGroup groups = conn.getSecGroup();
		assertNull(groups.createSecGroup("web", "web servers"));
		String id = named(groups, "web").getSecGroupId();

		// One rule covers ports 80 to 443 from any IPv4 address.
		assertNull(groups.addRule(id, "tcp", 80, 443, "0.0.0.0/0"));
		List<SecGroup.Rule> rules = groups.getSecGroupRules(id);
		assertEquals(1, rules.size());
		assertEquals(80, rules.get(0).getFromPort());
		assertEquals(443, rules.get(0).getToPort());
		assertEquals("0.0.0.0/0", rules.get(0).getIpRange());
		assertNull(groups.deleteRule(rules.get(0).getRuleId()));
		assertTrue(groups.getSecGroupRules(id).isEmpty());

		assertNull(groups.updateSecGroup(id, "web-2", "renamed"));
		// Renaming to a name that is already taken fails and keeps the earlier rename, as the next
		// check shows.
		assertEquals("The secgroup fails to update", groups.updateSecGroup(id, "default", "taken"));
		assertEquals("renamed", named(groups, "web-2").getSecGroupDesc());
		assertNull(groups.deleteSecGroup(id));
		assertNull(named(groups, "web-2"));
	}

	@Test
	public void invalidGroupsAndRulesAreRefused() throws Exception {
		SecGroup groups = conn.getSecGroup();
		assertEquals("The secgroup fails to create", groups.createSecGroup("", "no name"));
		assertEquals("The secgroup fails to create", groups.createSecGroup("default", "taken"));
		String id = named(groups, "default").getSecGroupId();
		// Refused in turn: a from-port above the to-port, an unsupported protocol, and a /33
		// prefix, which is longer than IPv4's 32 bits.
		assertEquals("The secgroup fails to add rule", groups.addRule(id, "tcp", 90, 80, "0.0.0.0/0"));
		assertEquals("The secgroup fails to add rule", groups.addRule(id, "gre", 1, 1, "0.0.0.0/0"));
		assertEquals("The secgroup fails to add rule", groups.addRule(id, "udp", 53, 53, "10.0.0.0/33"));
		// The default group can't be deleted, and the check after this confirms it remains.
		assertEquals("The secgroup fails to delete!", groups.deleteSecGroup(id));
		assertNotNull(named(groups, "default"));
	}
}
