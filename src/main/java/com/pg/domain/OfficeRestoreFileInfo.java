/*
 * Mutable record of one file in a restore, holding its ObjectId key, the backup it came from,
 * name, size, device, path, an item id and the restore event it belongs to, each with plain
 * accessors.
 */
package com.pg.domain;

import org.bson.types.ObjectId;

public class OfficeRestoreFileInfo {

	private ObjectId id;

	/**
	 * The backup id is a String here, whereas BackupFile links to its backup with an ObjectId, so
	 * matching the two needs a conversion.
	 */
	private String backupId;

	private String fileName;

	/**
	 * Primitive long, so an unset size reads 0.
	 */
	private long size;

	private String deviceUUID;

	private String filePath;

	private String odItemId;

	private String restoreEventId;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getRestoreEventId() {
		return restoreEventId;
	}

	public void setRestoreEventId(String restoreEventId) {
		this.restoreEventId = restoreEventId;
	}
}
