/*
 * Result of a portal download: the name and byte size served, the source folder path, and in path
 * the absolute location of a zip or PST file built on disk.
 */
package com.pg.paracloud.to;

public class DownloadTO {

	private String fileName;

	private String filePath;

	private String path;

	private long size;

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

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
