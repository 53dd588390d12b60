/*
 * Tests Nova's view of images through Image, using fixed image ids on the OpenStackStandIn server.
 * It lists and reads image fields, sets and deletes metadata, and deletes an image. The CIRROS
 * image is deleted for good, so no other test can use it afterwards.
 */
package com.mimenix.openstack.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimenix.openstack.Connect;
import com.mimenix.openstack.StandInCloud;

public class ImageTest {
	private static final String CENTOS = "415d1581-850f-47e8-b7d5-071431491962";
	private static final String CIRROS = "7d4e6a0b-2c1f-4b39-8e57-3a9f0c1d2e6b";
	private static Connect conn;

	@BeforeClass
	public static void signIn() throws Exception {
		conn = StandInCloud.connect();
	}

	@Test
	public void listAndReadImages() throws Exception {
		Image images = conn.getImage();
		boolean listed = false;
		for (Image each : images.getImageList()) {
			listed |= CENTOS.equals(each.getImageId()) && "centos_iso".equals(each.getImageName());
		}
		assertTrue(listed);
		Image centos = images.getImageByImageId(CENTOS);
		assertEquals("ACTIVE", centos.getImageState());
		assertEquals(Long.valueOf(4263510016L), images.getImageSize(CENTOS));
		// This id is a snapshot image; ServerTest rebuilds a server from the same id.
		assertEquals("snapshot", images.getImageType("1077818e-5c60-45f6-be3f-31657eb3454e"));
		assertNull(images.getImageByImageId("no-such-image"));
	}

	@Test
	public void setAndDeleteMetadata() throws Exception {
		Image images = conn.getImage();
		images.imageMeta(CENTOS, Collections.singletonMap("os_distro", "centos"));
		// The String overload sets the image_complete key. Both calls add to the same metadata, as
		// the combined check below shows.
		images.imageMeta(CENTOS, "yes");
		String meta = images.getImageMeta(CENTOS);
		assertTrue(meta, meta.contains("\"os_distro\":\"centos\"") && meta.contains("\"image_complete\":\"yes\""));
		assertNull(images.deleteMeta(CENTOS, "os_distro"));
		assertFalse(images.getImageMeta(CENTOS).contains("os_distro"));
		// Deleting a key that is no longer there fails, so a missing key is reported, not ignored.
		assertEquals("The image metadata fails to delete!", images.deleteMeta(CENTOS, "os_distro"));
	}

	@Test
	public void deleteAnImage() throws Exception {
		Image images = conn.getImage();
		assertNull(images.deleteImage(CIRROS));
		assertNull(images.getImageByImageId(CIRROS));
		assertEquals("The image fails to delete!", images.deleteImage(CIRROS));
	}
}
