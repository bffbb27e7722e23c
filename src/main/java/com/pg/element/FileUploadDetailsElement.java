/*
 * Mutable holder of a backup id with two sizes, one for the file and one for its latest version;
 * both are primitive longs that read 0 until set.
 */
package com.pg.element;

public class FileUploadDetailsElement {

	private String bkpId;

	private long fileSize;

	private long latestVersionSize;

	public String getBkpId() {
		return bkpId;
	}

	public void setBkpId(String bkpId) {
		this.bkpId = bkpId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getLatestVersionSize() {
		return latestVersionSize;
	}

	public void setLatestVersionSize(long latestVersionSize) {
		this.latestVersionSize = latestVersionSize;
	}
}
