/*
 * Uploads a 3000-byte file to Glance through IsoImage.imageCreate. It checks that the size, MD5
 * checksum, disk format and public flag read back match, and that Nova's Image finds the same id.
 * It also checks that unknown ids give null and that a bad disk format is refused.
 */
package com.mimenix.openstack.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;

import com.mimenix.openstack.Connect;
import com.mimenix.openstack.StandInCloud;

public class IsoImageTest {

	@Test
	public void uploadListAndReadAGlanceImage() throws Exception {
		Connect conn = StandInCloud.connect();
		IsoImage images = conn.getIsoImage();
		byte[] body = new byte[3000];
		for (int i = 0; i < body.length; i++) {
			// The byte cast wraps at 256, so the content repeats 0..255; any content works because
			// the checksum is computed from the same array.
			body[i] = (byte) i;
		}
		File iso = File.createTempFile("ubuntu", ".iso");
		iso.deleteOnExit();
		Files.write(iso.toPath(), body);
		assertNull(images.imageCreate("ubuntu-iso", "True", "bare", "iso", iso.getPath()));
		String id = null;
		for (IsoImage each : images.getImageList()) {
			id = "ubuntu-iso".equals(each.getImageName()) ? each.getImageId() : id;
		}
		// %032x prints the unsigned digest as 32 hex digits and keeps leading zeros.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
		assertEquals(Long.valueOf(body.length), images.getImageSize(id));
		assertEquals(md5, images.getCheckSum(id));
		assertEquals("iso", images.getDiskFormat(id));
		// The flag was sent as True but reads back in lowercase.
		assertEquals("true", images.getIsPublic(id));
		assertNotNull(conn.getImage().getImageByImageId(id));

		assertNull(images.getImageByImageId("no-such-image"));
		assertNull(images.getImageStatus("no-such-image"));
		assertEquals("The image fails to create", images.imageCreate("bad", "True", "bare", "floppy", iso.getPath()));
	}
}
