/*
 * Records one restore's outcome as plain properties: the source device and user, the device and
 * user that ran it, both folders, a size and a flag. Nothing ties the pairs together; each setter
 * stores its argument unchanged.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class RestoreHistory {

	private ObjectId id;

	private String restoreByUserName;

	private String destFolder;

	private String restoreFolder;

	/**
	 * Held as text rather than a number, so sorting or summing sizes needs parsing first, and the
	 * format depends on whoever sets it.
	 */
	private String restoredSize;

	/**
	 * Primitive boolean that reads false until set; it is not derived from comparing destFolder
	 * and restoreFolder.
	 */
	private boolean restoredInDiffPath;

	private String deviceName;

	private String deviceUUID;

	/**
	 * restoreByDeviceName and restoreByDeviceUUID form a second device pair beside deviceName and
	 * deviceUUID; the two pairs may hold the same device or different ones.
	 */
	private String restoreByDeviceName;

	private String restoreByDeviceUUID;

	private String userName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getRestoreByUserName() {
		return restoreByUserName;
	}

	public void setRestoreByUserName(String restoreByUserName) {
		this.restoreByUserName = restoreByUserName;
	}

	public String getDestFolder() {
		return destFolder;
	}

	public void setDestFolder(String destFolder) {
		this.destFolder = destFolder;
	}

	public String getRestoreFolder() {
		return restoreFolder;
	}

	public void setRestoreFolder(String restoreFolder) {
		this.restoreFolder = restoreFolder;
	}

	public String getRestoredSize() {
		return restoredSize;
	}

	public void setRestoredSize(String restoredSize) {
		this.restoredSize = restoredSize;
	}

	public boolean isRestoredInDiffPath() {
		return restoredInDiffPath;
	}

	public void setRestoredInDiffPath(boolean restoredInDiffPath) {
		this.restoredInDiffPath = restoredInDiffPath;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getRestoreByDeviceName() {
		return restoreByDeviceName;
	}

	public void setRestoreByDeviceName(String restoreByDeviceName) {
		this.restoreByDeviceName = restoreByDeviceName;
	}

	public String getRestoreByDeviceUUID() {
		return restoreByDeviceUUID;
	}

	public void setRestoreByDeviceUUID(String restoreByDeviceUUID) {
		this.restoreByDeviceUUID = restoreByDeviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
