/*
 * Only stores the three constructor arguments; nothing here reads them afterwards.
 */
package com.mimenix.openstack.nova;

import com.mimenix.openstack.HttpClient.HttpRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Subnet handle.
 */
public class Subnet {
	private HttpRequest httpRequest;
	private Map<String, String> header = new HashMap<String, String>();
	private StringBuilder url;

	public Subnet(HttpRequest httpRequest, Map<String, String> header, StringBuilder url) {
		this.httpRequest = httpRequest;
		// Keeps the caller's map object itself, replacing the empty map made at declaration.
		this.header = header;
		this.url = url;
	}
}
