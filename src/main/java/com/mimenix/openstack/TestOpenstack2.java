/*
 * Manual run that fetches an image's metadata text through Image.getImageMeta, then pulls the
 * instance_uuid value out of it by splitting strings. It prints that value, or null if no piece
 * has that key.
 */
package com.mimenix.openstack;

import com.mimenix.openstack.nova.Image;

public class TestOpenstack2 {
	public static void main(String []args){
		  Connect conn = null;
		try {
		conn = new Connect(System.getProperty("openstack.host", "10.61.0.119"),"admin","admin","<password>");
		conn.getServer();
		Image image = conn.getImage();
		conn.getSecGroup();
		conn.getVolume();
		String str = image.getImageMeta("1077818e-5c60-45f6-be3f-31657eb3454e");
		// Cuts the first and last characters. Each comma-separated piece is then split on ':';
		// e.g. "instance_uuid":"abc" gives res[1] = "abc", which becomes abc once its quotes are
		// cut.
		str = str.substring(1,str.length()-1);
		String [] strs = str.split(",");
		String instanceId = null;
		for(int i = 0 ;i<strs.length;i++){
			String[] res = strs[i].split(":");
			if(res[0].equals("\"instance_uuid\"")){
				instanceId = res[1].substring(1,res[1].length()-1);
			}
		}
		System.out.println(instanceId);
	} catch (Exception e) {
		e.printStackTrace();
	}
}
}
