package com.mimenix.openstack.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

import com.mimenix.openstack.Connect;
import com.mimenix.openstack.StandInCloud;

public class IsoImageTest {

	@Test
	public void uploadListAndReadAGlanceImage() throws Exception {
		Connect conn = StandInCloud.connect();
		IsoImage images = conn.getIsoImage();
		assertNull(images.imageCreate("ubuntu-iso", "True", "bare", "iso", "/srv/ubuntu.iso"));
		String id = null;
		for (IsoImage each : images.getImageList()) {
			id = "ubuntu-iso".equals(each.getImageName()) ? each.getImageId() : id;
		}
		byte[] body = "<open file u'/srv/ubuntu.iso'>".getBytes(StandardCharsets.UTF_8);
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
		assertEquals(Long.valueOf(body.length), images.getImageSize(id));
		assertEquals(md5, images.getCheckSum(id));
		assertEquals("iso", images.getDiskFormat(id));
		assertEquals("true", images.getIsPublic(id));
		assertNotNull(conn.getImage().getImageByImageId(id));

		assertNull(images.getImageByImageId("no-such-image"));
		assertEquals("The image fails to create", images.imageCreate("bad", "True", "bare", "floppy", "/srv/bad.img"));
	}
}
