/*
 * Tracks one mail batch: owner and restoring user names, a status string, a folder flag, a backup
 * id, a device UUID and an office policy name, all through plain accessors.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class MailBackupBatch {

	/**
	 * The enum gives one named status, but status is a String, so the two meet only through name()
	 * or valueOf, and valueOf throws on unknown text.
	 */
	public enum STATUS {
		STARTED
	}

	private ObjectId id;

	private String userName;

	private String restoreByUserName;

	private String status;

	private boolean folder;

	/**
	 * A String, not an ObjectId, so it holds whatever text the caller sets.
	 */
	private String backupId;

	private String deviceUUID;

	private String officePolicyName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRestoreByUserName() {
		return restoreByUserName;
	}

	public void setRestoreByUserName(String restoreByUserName) {
		this.restoreByUserName = restoreByUserName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getOfficePolicyName() {
		return officePolicyName;
	}

	public void setOfficePolicyName(String officePolicyName) {
		this.officePolicyName = officePolicyName;
	}
}
