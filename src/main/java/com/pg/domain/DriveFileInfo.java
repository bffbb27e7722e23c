/*
 * Mutable holder for one drive item in a backup run, carrying batch and policy labels, user and
 * device identity, ids for the item, its parent, its drive and its Graph user, a modification time
 * and five separate boolean switches. No method validates or derives anything; each setter stores
 * its argument as given and each getter returns it unchanged.
 */
package com.pg.domain;

import org.bson.types.ObjectId;

public class DriveFileInfo {

	/**
	 * Database key; null until a caller assigns one, since the class never creates it.
	 */
	private ObjectId id;

	/**
	 * Primitive int, so an unset cloud id reads 0.
	 */
	private int cloudId;

	private String batchId;

	private String policyName;

	private String userName;

	private String deviceUUID;

	private String itemId;

	/**
	 * Id of the containing item; nothing here checks that it names an existing item or differs
	 * from itemId.
	 */
	private String parentItemId;

	private String fileName;

	private String filePath;

	private String driveId;

	private String graphUserId;

	private String userMailId;

	/**
	 * Primitive long that reads 0 when never set, so an unset time cannot be told apart from a
	 * real zero.
	 */
	private long o365LastModifiedTime;

	/**
	 * The mail, contact, tasks, inPlaceArchive and fullBackup flags are independent booleans, all
	 * false by default, and nothing stops several being true at once.
	 */
	private boolean mail;

	private boolean contact;

	private boolean tasks;

	private boolean inPlaceArchive;

	private boolean fullBackup;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getParentItemId() {
		return parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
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

	public String getDriveId() {
		return driveId;
	}

	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}

	public String getGraphUserId() {
		return graphUserId;
	}

	public void setGraphUserId(String graphUserId) {
		this.graphUserId = graphUserId;
	}

	public String getUserMailId() {
		return userMailId;
	}

	public void setUserMailId(String userMailId) {
		this.userMailId = userMailId;
	}

	public long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public boolean isContact() {
		return contact;
	}

	public void setContact(boolean contact) {
		this.contact = contact;
	}

	public boolean isTasks() {
		return tasks;
	}

	public void setTasks(boolean tasks) {
		this.tasks = tasks;
	}

	public boolean isInPlaceArchive() {
		return inPlaceArchive;
	}

	public void setInPlaceArchive(boolean inPlaceArchive) {
		this.inPlaceArchive = inPlaceArchive;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}
}
