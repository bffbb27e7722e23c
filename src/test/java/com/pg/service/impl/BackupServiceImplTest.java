/*
 * Checks how the backup service records versions of an external file. An unchanged checksum is
 * refused as already present, a changed one adds a version, versions past the policy limit are
 * pruned, and a device whose osType is null still backs up. The backUp helper sends each file for
 * cloud 1 as a 2048-byte, non-base upload under "Files/Docs" and returns the backup id or a status
 * string.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.pg.MongoTestSupport;
import com.pg.element.BackupElement;
import com.pg.service.BackupService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class BackupServiceImplTest extends MongoTestSupport {

	@Autowired
	private BackupService backupService;

	@Autowired
	private UtilService utilService;

	private String backUp(Device device, String name, String md5) {
		BackupElement element = new BackupElement();
		element.setFileName(name);
		element.setFileCompletePath("Files/Docs");
		element.setMd5Checksum(md5);
		element.setSize(2048);
		element.setPresent(true);
		element.setBaseBackup(false);
		return backupService.uploadExternalFileToBackUp(1, "acme", element, device, "false", false).getBkpId();
	}

	@Test
	void unchangedFileIsAlreadyThereAndModifiedFileGetsANewVersion() {
		Device device = utilService.getDeviceForUUID(1, "dev-od-alice");
		String first = backUp(device, "plan.txt", "md5-a");
		// The name, path and checksum match the first upload, so the service answers with the
		// status text instead of a new id.
		assertEquals("ALREADY_EXISTS", backUp(device, "plan.txt", "md5-a"));
		String second = backUp(device, "plan.txt", "md5-b");
		assertNotEquals(first, second);
		List<BackUpImage> versions = utilService.getAllVersionsFromBackupImage(1, "Files/Docs", "plan.txt", device);
		// Versions come back newest first: the changed upload is MODIFIED and the first upload is
		// ADDED.
		assertEquals("MODIFIED", versions.get(0).getStatus());
		assertEquals("ADDED", versions.get(1).getStatus());
	}

	@Test
	void versionsBeyondThePolicyLimitAreRemoved() {
		Device device = utilService.getDeviceForUUID(1, "dev-od-alice");
		for (int version = 1; version <= 5; version++) {
			backUp(device, "log.txt", "md5-" + version);
		}
		List<BackUpImage> versions = utilService.getAllVersionsFromBackupImage(1, "Files/Docs", "log.txt", device);
		// Five uploads with distinct checksums leave three versions, with the newest (md5-5)
		// first, so the two oldest were dropped.
		assertEquals(3, versions.size());
		assertEquals("md5-5", versions.get(0).getMd5Checksum());
	}

	@Test
	void fileOfADeviceWithoutOsTypeIsBackedUp() {
		Device device = utilService.getDeviceForUUID(1, "dev-od-alice");
		device.setOsType(null);
		assertNotNull(backUp(device, "notes.txt", "md5-n"));
	}
}
