/*
 * Tests Cinder volumes through Volume: create with and without metadata, read fields back, rename,
 * upload to an image and delete. All tests in the class share one sign-in. Because createVolume
 * returns only null or an error message, volumeNamed finds the new volume's id; SnapshotTest and
 * ServerTest use it too.
 */
package com.mimenix.openstack.cinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mimenix.openstack.Connect;
import com.mimenix.openstack.StandInCloud;
import com.mimenix.openstack.nova.Image;

public class VolumeTest {
	private static Connect conn;

	@BeforeClass
	public static void signIn() throws Exception {
		conn = StandInCloud.connect();
	}

	/** The id of the volume of that name, or null. */
	public static String volumeNamed(Volume volumes, String name) throws Exception {
		// Returns the first match, so with duplicate names the id depends on list order.
		for (Volume each : volumes.getVolumeList()) {
			if (name.equals(each.getDisplayName())) {
				return each.getVolumeId();
			}
		}
		return null;
	}

	@Test
	public void createRenameUploadAndDeleteAVolume() throws Exception {
		Volume volumes = conn.getVolume();
		assertNull(volumes.createVolume("data", "for the database", 5, Collections.singletonMap("encrypted", "1")));
		String id = volumeNamed(volumes, "data");
		assertEquals(5, volumes.getSize(id));
		// The metadata encrypted=1 reads back through getSecurity as 1; without that metadata, the
		// other test expects 0.
		assertEquals(1, volumes.getSecurity(id));
		assertEquals("available", volumes.getStatus(id));
		assertEquals("for the database", volumes.getDisplayDesc(id));

		assertNull(volumes.renameVolume(id, "data, 2", null));
		assertEquals("data, 2", volumes.getDisplayName(id));
		assertEquals("for the database", volumes.getDisplayDesc(id));

		assertNull(volumes.uploadToImage(id, "data-image"));
		boolean uploaded = false;
		for (Image image : conn.getImage().getImageList()) {
			// Matches a 5 GB volume: 5 * 1024^3 = 5368709120 bytes. The 5L makes the product a
			// long, so it does not overflow int.
			uploaded |= "data-image".equals(image.getImageName()) && image.getImageSize() == 5L * 1024 * 1024 * 1024;
		}
		assertTrue(uploaded);

		assertNull(volumes.deleteVolume(id));
		assertNull(volumes.getVolumeByVolumeId(id));
		assertEquals("The volume cannot be found ", volumes.deleteVolume(id));
	}

	@Test
	public void createWithoutMetadataAndRefuseSizeZero() throws Exception {
		Volume volumes = conn.getVolume();
		assertNull(volumes.createVolume("scratch", null, 1));
		String id = volumeNamed(volumes, "scratch");
		assertEquals(0, volumes.getSecurity(id));
		assertNull(volumes.deleteVolume(id));
		// Size 0 is refused, and volumeNamed then confirms that no volume named empty was left
		// behind.
		assertEquals("The volume fails to create", volumes.createVolume("empty", null, 0));
		assertNull(volumeNamed(volumes, "empty"));
	}
}
