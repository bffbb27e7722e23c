/*
 * Contract for updating one device's stored backup size totals.
 */
package com.zallavia.pcbd.dao;

public interface BackupOverViewDao {

	public void updateSizeDeviceBackupOverView(int cloudId, String deviceUUID, Long sizeInPG, Long sizeInCloud,
			Long latestVersionSize, Long pgCompressedSize);
}
