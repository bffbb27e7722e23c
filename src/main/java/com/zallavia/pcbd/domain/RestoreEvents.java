/*
 * Collects the settings of one restore as mutable properties: who acted and on which device, where
 * data goes, a cutoff value, the FileInfo and policy involved, and several on/off options. Setters
 * store arguments unchecked and getters return the same references, so a FileInfo or
 * OfficeBackupPolicy read from here is shared with this object.
 */
package com.zallavia.pcbd.domain;

import com.pg.domain.FileInfo;
import org.bson.types.ObjectId;

public class RestoreEvents {

	private ObjectId id;

	private String actionBy;

	private String actionOnDeviceUUID;

	private String destinationDeviceUUID;

	private String destinationPath;

	private String userName;

	/**
	 * Primitive long that reads 0 when never set, so an unset value and an explicit 0 look the
	 * same.
	 */
	private long restoreDataBefore;

	private FileInfo fileInfo;

	/**
	 * Kept apart from officePolicyName below; the two setters are independent and nothing here
	 * keeps the policy object and its name in step.
	 */
	private OfficeBackupPolicy officeBackupPolicy;

	/**
	 * These five flags are primitive booleans, so each reads false until set and none can express
	 * "not specified".
	 */
	private boolean device;

	private boolean inPlaceRestore;

	private boolean restoreAllVersions;

	private boolean restoreDeletedFiles;

	private boolean restoreLinks;

	/**
	 * Set separately from officeBackupPolicy; it may be non-null while that field is null, or the
	 * reverse.
	 */
	private String officePolicyName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOnDeviceUUID() {
		return actionOnDeviceUUID;
	}

	public void setActionOnDeviceUUID(String actionOnDeviceUUID) {
		this.actionOnDeviceUUID = actionOnDeviceUUID;
	}

	public String getDestinationDeviceUUID() {
		return destinationDeviceUUID;
	}

	public void setDestinationDeviceUUID(String destinationDeviceUUID) {
		this.destinationDeviceUUID = destinationDeviceUUID;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getRestoreDataBefore() {
		return restoreDataBefore;
	}

	public void setRestoreDataBefore(long restoreDataBefore) {
		this.restoreDataBefore = restoreDataBefore;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public OfficeBackupPolicy getOfficeBackupPolicy() {
		return officeBackupPolicy;
	}

	public void setOfficeBackupPolicy(OfficeBackupPolicy officeBackupPolicy) {
		this.officeBackupPolicy = officeBackupPolicy;
	}

	public boolean isDevice() {
		return device;
	}

	public void setDevice(boolean device) {
		this.device = device;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public void setInPlaceRestore(boolean inPlaceRestore) {
		this.inPlaceRestore = inPlaceRestore;
	}

	public boolean isRestoreAllVersions() {
		return restoreAllVersions;
	}

	public void setRestoreAllVersions(boolean restoreAllVersions) {
		this.restoreAllVersions = restoreAllVersions;
	}

	public boolean isRestoreDeletedFiles() {
		return restoreDeletedFiles;
	}

	public void setRestoreDeletedFiles(boolean restoreDeletedFiles) {
		this.restoreDeletedFiles = restoreDeletedFiles;
	}

	public boolean isRestoreLinks() {
		return restoreLinks;
	}

	public void setRestoreLinks(boolean restoreLinks) {
		this.restoreLinks = restoreLinks;
	}

	public String getOfficePolicyName() {
		return officePolicyName;
	}

	public void setOfficePolicyName(String officePolicyName) {
		this.officePolicyName = officePolicyName;
	}
}
