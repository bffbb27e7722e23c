/*
 * Describes one cloud entry: a BSON id, a separate numeric cloudId, a name, three int settings and
 * a list of name-value customisation entries, all reached through plain accessors.
 */
package com.zallavia.pcbd.domain;

import java.util.List;
import org.bson.types.ObjectId;

public class Cloud {

	private ObjectId id;

	/**
	 * An int distinct from the ObjectId id; Device, EWSAppSetting and ODBBackupBatch each carry an
	 * int cloudId of the same type.
	 */
	private int cloudId;

	private String cloudName;

	/**
	 * These three settings are ints, not booleans, so any value is accepted; this class fixes no
	 * meaning for particular numbers.
	 */
	private int versioningEnabled;

	private int contentSearchEnabled;

	private int contentSearchForODDisabled;

	/**
	 * Starts null and is returned by reference, so callers must check for null, and edits to the
	 * returned list change this object.
	 */
	private List<CloudCustomisableDetails> cloudCustomisableDetails;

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

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public int getVersioningEnabled() {
		return versioningEnabled;
	}

	public void setVersioningEnabled(int versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}

	public int getContentSearchEnabled() {
		return contentSearchEnabled;
	}

	public void setContentSearchEnabled(int contentSearchEnabled) {
		this.contentSearchEnabled = contentSearchEnabled;
	}

	public int getContentSearchForODDisabled() {
		return contentSearchForODDisabled;
	}

	public void setContentSearchForODDisabled(int contentSearchForODDisabled) {
		this.contentSearchForODDisabled = contentSearchForODDisabled;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}
}
