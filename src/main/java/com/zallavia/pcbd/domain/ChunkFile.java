/*
 * Pairs a chunk's MD5 string with a file name; BackUpImage keeps a list of these in chunkFiles.
 */
package com.zallavia.pcbd.domain;

public class ChunkFile {

	private String md5;

	private String fileName;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
