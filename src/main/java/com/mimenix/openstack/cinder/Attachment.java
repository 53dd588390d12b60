/*
 * Plain mutable record of where a volume is attached: device, host name, server and volume ids,
 * each a string with its own getter and setter.
 */
package com.mimenix.openstack.cinder;

/**
 * Where a volume is attached.
 */
public class Attachment {
	/**
	 * No setter validates input, so any of these fields stays null until set.
	 */
	private String device;
	private String hostName;
	private String serverId;
	private String volumeId;

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getVolumeId() {
		return volumeId;
	}

	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}
}
