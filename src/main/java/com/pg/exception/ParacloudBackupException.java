package com.pg.exception;

/**
 * A backup failure with the HTTP-style status code that the callers report.
 */
public class ParacloudBackupException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int responseCode;

	public ParacloudBackupException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
