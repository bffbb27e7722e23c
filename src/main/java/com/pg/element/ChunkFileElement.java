/*
 * Mutable holder that pairs one device file's name, full path and checksum with a list of chunk
 * names; plain accessors only.
 */
package com.pg.element;

import java.util.List;

public class ChunkFileElement {

	private String deviceUUID;

	private String fileName;

	private String fileCompletePath;

	/**
	 * The lower-case "checksum" makes the accessors getMd5checksum and setMd5checksum, so Jackson
	 * names this property md5checksum, not md5Checksum as in BackupElement.
	 */
	private String md5checksum;

	/**
	 * The list is stored by reference, returned without copying, and null until set.
	 */
	private List<String> fileChunks;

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

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public List<String> getFileChunks() {
		return fileChunks;
	}

	public void setFileChunks(List<String> fileChunks) {
		this.fileChunks = fileChunks;
	}
}
