/*
 * Mutable upload result, giving the storage path, an encoded file name, a login id, a success flag
 * and a numeric status code.
 */
package com.pg.element;

public class FileStatusElement {

	private String cloudStoragePath;

	private String encodedFileName;

	private String odbLoginId;

	/**
	 * The flag and uploadStatuscode are set separately, so nothing keeps them consistent, and an
	 * unset code reads 0 while the flag reads false.
	 */
	private boolean uploadStatus;

	private int uploadStatuscode;

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getEncodedFileName() {
		return encodedFileName;
	}

	public void setEncodedFileName(String encodedFileName) {
		this.encodedFileName = encodedFileName;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public int getUploadStatuscode() {
		return uploadStatuscode;
	}

	public void setUploadStatuscode(int uploadStatuscode) {
		this.uploadStatuscode = uploadStatuscode;
	}
}
