/*
 * Mutable description of one mail attachment, giving its id, name, content type, size and a list
 * of chunk names.
 */
package com.pg.element;

import java.util.List;

public class MailAttachmentElement {

	private String id;

	private String name;

	private String contentType;

	/**
	 * An int, so no size above 2147483647 (Integer.MAX_VALUE) fits, unlike the long sizes in the
	 * other holders.
	 */
	private int size;

	private List<String> chunkFiles;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
