/*
 * Takes a Cinder snapshot through Snapshot of a volume made with Volume, then renames and deletes
 * it. Each call returns null on success or a fixed message on failure, and a call that reaches no
 * server throws UncheckedIOException.
 */
package com.mimenix.openstack.cinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.UncheckedIOException;
import java.util.HashMap;

import org.junit.Test;

import com.mimenix.openstack.Connect;
import com.mimenix.openstack.HttpClient.HttpRequest;
import com.mimenix.openstack.StandInCloud;

public class SnapshotTest {

	@Test
	public void createRenameAndDeleteASnapshot() throws Exception {
		Connect conn = StandInCloud.connect();
		Volume volumes = conn.getVolume();
		volumes.createVolume("to-snapshot", null, 2);
		String volumeId = VolumeTest.volumeNamed(volumes, "to-snapshot");
		Snapshot snapshots = conn.getSnapshot();
		assertNull(snapshots.createSnapshot("nightly", "first", volumeId));
		String id = null;
		for (Snapshot each : snapshots.getSnapshotList()) {
			// The last snapshot named nightly wins, and id stays null if none matches.
			id = "nightly".equals(each.getDisplayName()) ? each.getSnapshotId() : id;
		}
		assertEquals(volumeId, snapshots.getVolumeId(id));
		assertEquals(2, snapshots.getSize(id));
		// A volume that still has a snapshot can't be deleted, so this must fail before the
		// snapshot is removed.
		assertEquals("The volume fails to delete", volumes.deleteVolume(volumeId));

		// A null description keeps the old one, as the later check for "first" shows. The comma in
		// the new name checks that it is sent intact.
		assertNull(snapshots.renameSnapshot(id, "weekly, full", null));
		assertEquals("weekly, full", snapshots.getDisplayName(id));
		assertEquals("first", snapshots.getDisplayDesc(id));

		assertNull(snapshots.deleteSnapshot(id));
		assertEquals("The snapshot cannot be found ", snapshots.deleteSnapshot(id));
		assertNull(snapshots.getDisplayName(id));
		assertEquals("The snapshot fails to create", snapshots.createSnapshot("orphan", null, "no-such-volume"));
		// The volume delete returns null only once its snapshot is gone.
		assertNull(volumes.deleteVolume(volumeId));
	}

	@Test
	public void aDeleteThatReachesNoCloudFails() throws Exception {
		// Only the host changes, so the Snapshot built below has the real path but no server to
		// connect to.
		String away = StandInCloud.connect().getUrl().toString().replace("127.0.0.1", "127.0.0.2");
		Snapshot snapshots = new Snapshot(new HttpRequest(), new HashMap<String, String>(), new StringBuilder(away));
		try {
			snapshots.deleteSnapshot("any");
			fail("a delete that reached no cloud succeeded");
		} catch (UncheckedIOException expected) {
			// the connection was refused
		}
	}
}
