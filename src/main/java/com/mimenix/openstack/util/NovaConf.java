package com.mimenix.openstack.util;

/**
 * Settings shared by the Keystone and Nova calls.
 */
public class NovaConf {
	public static final String keystone_port = "5000";
	public static final String keystone_version = "v2.0";
	public static final String OVER_LIMIT = "overLimit";
}
