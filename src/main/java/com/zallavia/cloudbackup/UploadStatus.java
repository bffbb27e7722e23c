package com.zallavia.cloudbackup;

/**
 * The outcome of one item's backup: its id, whether it was stored, the HTTP-style status code
 * and the size in bytes.
 */
public class UploadStatus {

	private final String itemId;

	private final boolean success;

	private final int statusCode;

	private final long size;

	public UploadStatus(String itemId, boolean success, int statusCode, long size) {
		this.itemId = itemId;
		this.success = success;
		this.statusCode = statusCode;
		this.size = size;
	}

	public String getItemId() {
		return itemId;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public long getSize() {
		return size;
	}
}
