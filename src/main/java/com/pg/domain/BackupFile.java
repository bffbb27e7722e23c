/*
 * Mutable record of one backed-up file: its own ObjectId key, the ObjectId of the backup it
 * belongs to, its device, user, name and path, two item identifiers and a server modification
 * time. Each member is a field with a plain getter and setter and no checks.
 */
package com.pg.domain;

import org.bson.types.ObjectId;

public class BackupFile {

	private ObjectId id;

	/**
	 * A second ObjectId that links this file to its backup record, kept apart from the file's own
	 * id.
	 */
	private ObjectId backupId;

	private String deviceUUID;

	private String userName;

	private String fileName;

	private String filePath;

	private String odItemId;

	private String ewsId;

	/**
	 * Primitive long, so a record never given a time reads 0 rather than null.
	 */
	private long lastServerModifiedTime;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public ObjectId getBackupId() {
		return backupId;
	}

	public void setBackupId(ObjectId backupId) {
		this.backupId = backupId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}
}
