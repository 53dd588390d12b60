/*
 * Mutable holder of a SPICE host and port, both kept as strings.
 */
package com.mimenix.openstack.nova;

/**
 * The SPICE endpoint of an instance.
 */
public class Spice {
	private String host;
	/**
	 * Stored as text, so the port is never parsed or range-checked.
	 */
	private String port;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
