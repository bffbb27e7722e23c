/*
 * Holds progress counters for a restore run, tagged with a batch id, user, device and the folder
 * in progress. It has an overall pair, restoredFiles of totalNoOfFilesForRestore, and a per-folder
 * pair, restoredFilesForFolder of totalNoOfRestoreFilesForFolder; setters never check that a count
 * stays within its total.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class RestoreProgressEvents {

	private ObjectId id;

	/**
	 * A plain String rather than an ObjectId, so any id text is accepted without parsing.
	 */
	private String batchId;

	private String userName;

	/**
	 * These counters are ints that read 0 until set; a reader computing a share from 0 of 0 must
	 * guard the division, since int division by zero throws ArithmeticException.
	 */
	private int totalNoOfFilesForRestore;

	private int restoredFiles;

	private String deviceUUID;

	private String folderName;

	private String currentFolderPath;

	private String subject;

	/**
	 * An int, so the largest value it holds is 2,147,483,647, unlike the long size kept on
	 * RestoreBackUpImage.
	 */
	private int size;

	private int restoredFilesForFolder;

	private int totalNoOfRestoreFilesForFolder;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getTotalNoOfFilesForRestore() {
		return totalNoOfFilesForRestore;
	}

	public void setTotalNoOfFilesForRestore(int totalNoOfFilesForRestore) {
		this.totalNoOfFilesForRestore = totalNoOfFilesForRestore;
	}

	public int getRestoredFiles() {
		return restoredFiles;
	}

	public void setRestoredFiles(int restoredFiles) {
		this.restoredFiles = restoredFiles;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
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

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getRestoredFilesForFolder() {
		return restoredFilesForFolder;
	}

	public void setRestoredFilesForFolder(int restoredFilesForFolder) {
		this.restoredFilesForFolder = restoredFilesForFolder;
	}

	public int getTotalNoOfRestoreFilesForFolder() {
		return totalNoOfRestoreFilesForFolder;
	}

	public void setTotalNoOfRestoreFilesForFolder(int totalNoOfRestoreFilesForFolder) {
		this.totalNoOfRestoreFilesForFolder = totalNoOfRestoreFilesForFolder;
	}
}
