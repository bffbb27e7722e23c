/*
 * Records one event with who acted, the target device and user, the action and its status, plus a
 * separate status string for which a nested enum gives one named value.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class EventHub {

	/**
	 * odStatus is a String, so this enum is matched by name; valueOf on any other text throws
	 * IllegalArgumentException.
	 */
	public enum ODSTATUS {
		RESTORE_STARTED
	}

	private ObjectId id;

	private String actionBy;

	private String odStatus;

	private String actionToDeviceUUID;

	private String actionToUserName;

	private String action;

	/**
	 * actionStatus and odStatus are two independent strings; setting one leaves the other as it
	 * was.
	 */
	private String actionStatus;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getOdStatus() {
		return odStatus;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}
}
