/*
 * Tests signing in through Connect: a good password yields the tenant's Nova URL and a subnet, and
 * a wrong one throws.
 */
package com.mimenix.openstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import standin.OpenStackStandIn;

public class ConnectTest {

	@Test
	public void signInBuildsTheNovaUrlOfTheTenant() throws Exception {
		Connect conn = StandInCloud.connect();
		assertEquals("http://127.0.0.1:8774/v1.1/9b3c2f1e6d7a4c58a1e0f2b3c4d5e6f7", conn.getUrl().toString());
		assertNotNull(conn.getSubnet());
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		OpenStackStandIn.start();
		try {
			// The constructor signs in, so a refused password throws here, before any other call.
			new Connect(OpenStackStandIn.HOST, "admin", "admin", "wrong");
			fail("signed in with a wrong password");
		} catch (Exception expected) {
			// Keystone answered 401
		}
	}
}
