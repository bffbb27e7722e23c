/*
 * Holds one application setting per cloud, linked by the int cloudId: tenant, client id and client
 * secret key strings with plain accessors.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class EWSAppSetting {

	private ObjectId id;

	private int cloudId;

	private String tenantId;

	private String clientId;

	/**
	 * Stored and returned as a plain String; toString is inherited from Object, so the field's
	 * value is not printed by it.
	 */
	private String clientSecretKey;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public void setClientSecretKey(String clientSecretKey) {
		this.clientSecretKey = clientSecretKey;
	}
}
