/*
 * Mutable holder of an item's upload identity; BaseController.getBluKryptElementValues fills it
 * from the header map, and it has plain getters and setters with no checks.
 */
package com.pg.element;

public class BluKryptElement {

	private String cloudName;

	private String userName;

	private String deviceUUID;

	private String fileName;

	private String filePath;

	/**
	 * BaseController fills this from the same header key as filePath, so both hold the same text
	 * unless a caller changes one.
	 */
	private String fileCompletePath;

	private String osType;

	private String gatewayName;

	/**
	 * A String, not a number; BaseController never sets it, so it stays null on that path.
	 */
	private String versionsToKeep;

	/**
	 * Primitive long, left at 0 when the file-size header is empty or absent.
	 */
	private long fileSize;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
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

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getVersionsToKeep() {
		return versionsToKeep;
	}

	public void setVersionsToKeep(String versionsToKeep) {
		this.versionsToKeep = versionsToKeep;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
