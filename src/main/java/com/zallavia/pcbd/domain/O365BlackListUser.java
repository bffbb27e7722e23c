/*
 * Stores one listed user with a BSON id, the user name, a response code and a host string, through
 * plain accessors.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class O365BlackListUser {

	private ObjectId id;

	private String userName;

	/**
	 * Held as a String, unlike the int responseCode in FailedFileReason, so comparing the two
	 * needs a conversion.
	 */
	private String responseCode;

	private String localHost;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getLocalHost() {
		return localHost;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}
}
