/*
 * Request fields for one portal download; DownloadServiceImpl reads userName, deviceUUID,
 * backupID, attachmentId and fileName from it to locate the stored file, folder or mails and to
 * name the output.
 */
package com.pg.paracloud.to;

public class DownloadFileTO {

	private String cloudName;

	private String userName;

	private String deviceUUID;

	private String gatewayName;

	/**
	 * One backup image or FileInfo id, or, for a PST export, several ids separated by commas, each
	 * trimmed and any invalid one skipped.
	 */
	private String backupID;

	/**
	 * For a PST export, the base name of the file written under the download path, with ".pst"
	 * appended.
	 */
	private String fileName;

	private String filePath;

	/**
	 * Empty means the whole file is downloaded; otherwise this is the id of the mail attachment to
	 * serve. For a contact photo, an empty id picks the first attachment.
	 */
	private String attachmentId;

	private String attachName;

	private String actionType;

	private boolean folder;

	private boolean sync;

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

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getBackupID() {
		return backupID;
	}

	public void setBackupID(String backupID) {
		this.backupID = backupID;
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

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getAttachName() {
		return attachName;
	}

	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}
}
