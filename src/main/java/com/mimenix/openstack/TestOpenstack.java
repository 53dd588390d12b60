/*
 * Manual run that connects with a host from the system property openstack.host (with a built-in
 * default) and fixed credentials, then calls Server.boot_iso with a name and four fixed IDs. Any
 * exception's stack trace is printed.
 */
package com.mimenix.openstack;

import com.mimenix.openstack.nova.Server;

public class TestOpenstack {
   public static void main(String []args){
	  Connect conn = null;
	try {
		System.out.println("------");
	conn = new Connect(System.getProperty("openstack.host", "10.61.0.119"),"admin","admin","<password>");
	Server server = conn.getServer();
	// The returned client is discarded; the call only builds the object.
	conn.getImage();
		server.boot_iso("centos_iso_2", "415d1581-850f-47e8-b7d5-071431491962", "81fdb9a6-bcc7-4c59-b5b9-bef9bc141285", "02780fa4-be81-4740-959b-1ef135cdbcb7","24705d6e-c26e-47db-ab37-09646cbf6fb2");
		conn.getSecGroup();
} catch (Exception e) {
	e.printStackTrace();
}
  }
}
