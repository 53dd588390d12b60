package com.mimenix.openstack.cinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.mimenix.openstack.Connect;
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
			id = "nightly".equals(each.getDisplayName()) ? each.getSnapshotId() : id;
		}
		assertEquals(volumeId, snapshots.getVolumeId(id));
		assertEquals(2, snapshots.getSize(id));
		assertEquals("The volume fails to delete", volumes.deleteVolume(volumeId));

		assertNull(snapshots.renameSnapshot(id, "weekly", null));
		assertEquals("weekly", snapshots.getDisplayName(id));
		assertEquals("first", snapshots.getDisplayDesc(id));

		assertNull(snapshots.deleteSnapshot(id));
		assertEquals("The snapshot cannot be found ", snapshots.deleteSnapshot(id));
		assertEquals("The snapshot fails to create", snapshots.createSnapshot("orphan", null, "no-such-volume"));
		assertNull(volumes.deleteVolume(volumeId));
	}
}
