/*
 * Mutable snapshot of a restore's progress for one device and user. It holds the item and folder
 * being restored, counts of restored items overall and for the current folder, their totals,
 * percentages and a batch id. Values are stored exactly as set; nothing here derives a percentage
 * from its counts or checks any value.
 */
package com.zallavia.paracloud.element;

public class RestoreProgressEventsElement {

	private String deviceUUID;

	private String userName;

	private String subject;

	private String folderName;

	private String currentFolderPath;

	/**
	 * An int, so it cannot hold values past Integer.MAX_VALUE, unlike the long percentage fields.
	 */
	private int size;

	/**
	 * On a new instance the counts start at zero and change only through their setters.
	 */
	private int restoredFiles;

	private int restoredFilesForFolder;

	private long restoredPctForFolder;

	private int totalNoOfFilesForRestore;

	/**
	 * This total is per folder, separate from totalNoOfFilesForRestore, which covers the whole
	 * restore.
	 */
	private int totalNoOfRestoreFilesForFolder;

	private long totalRestorePct;

	/**
	 * A string, like the batch ids StorageService builds with toString.
	 */
	private String batchId;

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

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getCurrentFolderPath() {
		return currentFolderPath;
	}

	public void setCurrentFolderPath(String currentFolderPath) {
		this.currentFolderPath = currentFolderPath;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getRestoredFiles() {
		return restoredFiles;
	}

	public void setRestoredFiles(int restoredFiles) {
		this.restoredFiles = restoredFiles;
	}

	public int getRestoredFilesForFolder() {
		return restoredFilesForFolder;
	}

	public void setRestoredFilesForFolder(int restoredFilesForFolder) {
		this.restoredFilesForFolder = restoredFilesForFolder;
	}

	public long getRestoredPctForFolder() {
		return restoredPctForFolder;
	}

	public void setRestoredPctForFolder(long restoredPctForFolder) {
		this.restoredPctForFolder = restoredPctForFolder;
	}

	public int getTotalNoOfFilesForRestore() {
		return totalNoOfFilesForRestore;
	}

	public void setTotalNoOfFilesForRestore(int totalNoOfFilesForRestore) {
		this.totalNoOfFilesForRestore = totalNoOfFilesForRestore;
	}

	public int getTotalNoOfRestoreFilesForFolder() {
		return totalNoOfRestoreFilesForFolder;
	}

	public void setTotalNoOfRestoreFilesForFolder(int totalNoOfRestoreFilesForFolder) {
		this.totalNoOfRestoreFilesForFolder = totalNoOfRestoreFilesForFolder;
	}

	public long getTotalRestorePct() {
		return totalRestorePct;
	}

	public void setTotalRestorePct(long totalRestorePct) {
		this.totalRestorePct = totalRestorePct;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
}
