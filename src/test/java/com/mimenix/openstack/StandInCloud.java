package com.mimenix.openstack;

import standin.OpenStackStandIn;

/** Signs in, as a user does, to the OpenStack stand-in (stubs/), started once per JVM. */
public final class StandInCloud {
	public static final String PASSWORD = "<password>";

	private StandInCloud() {
	}

	/**
	 * Every call returns a new Connect from a fresh sign-in.
	 */
	public static Connect connect() throws Exception {
		OpenStackStandIn.start();
		return new Connect(OpenStackStandIn.HOST, "admin", "admin", PASSWORD);
	}
}
