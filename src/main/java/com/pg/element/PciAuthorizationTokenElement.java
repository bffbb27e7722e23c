/*
 * Mutable pair of an access token and a user name; the class performs no checks on either value.
 */
package com.pg.element;

public class PciAuthorizationTokenElement {

	private String accessToken;

	private String userName;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
