/*
 * Holds one user's settings as plain properties: a numeric status and cloud id, name and email,
 * two policy names, several odb identifiers and two storage paths. Setters store their arguments
 * unchanged, and nothing checks one field against another.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class User {

	private ObjectId id;

	/**
	 * backupTargetStatus and cloudId are primitive ints that read 0 until set, so a stored 0 and
	 * an unset field look the same.
	 */
	private int backupTargetStatus;

	private int cloudId;

	private String userName;

	private String emailId;

	/**
	 * policyName and odbPolicyName are separate strings; setting one leaves the other as it was.
	 */
	private String policyName;

	private String odbPolicyName;

	private String odbLoginId;

	/**
	 * destOdbLoginId sits beside odbLoginId as its own value; nothing requires them to differ or
	 * to match.
	 */
	private String destOdbLoginId;

	private String odbDriveid;

	/**
	 * The backup and sync paths are kept as raw strings, with no normalising of separators or
	 * trailing slashes.
	 */
	private String cloudBkpStoragePath;

	private String cloudSyncStoragePath;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getBackupTargetStatus() {
		return backupTargetStatus;
	}

	public void setBackupTargetStatus(int backupTargetStatus) {
		this.backupTargetStatus = backupTargetStatus;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getOdbPolicyName() {
		return odbPolicyName;
	}

	public void setOdbPolicyName(String odbPolicyName) {
		this.odbPolicyName = odbPolicyName;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getDestOdbLoginId() {
		return destOdbLoginId;
	}

	public void setDestOdbLoginId(String destOdbLoginId) {
		this.destOdbLoginId = destOdbLoginId;
	}

	public String getOdbDriveid() {
		return odbDriveid;
	}

	public void setOdbDriveid(String odbDriveid) {
		this.odbDriveid = odbDriveid;
	}

	public String getCloudBkpStoragePath() {
		return cloudBkpStoragePath;
	}

	public void setCloudBkpStoragePath(String cloudBkpStoragePath) {
		this.cloudBkpStoragePath = cloudBkpStoragePath;
	}

	public String getCloudSyncStoragePath() {
		return cloudSyncStoragePath;
	}

	public void setCloudSyncStoragePath(String cloudSyncStoragePath) {
		this.cloudSyncStoragePath = cloudSyncStoragePath;
	}
}
