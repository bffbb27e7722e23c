/*
 * Holds one record's fields as plain mutable properties: identifiers, names, a status string,
 * sizes and times, and two flags. Every setter stores its argument as given with no checks, so
 * callers own any consistency between fields such as odItemId and ewsId.
 */
package com.zallavia.pcbd.domain;

import java.util.Date;
import org.bson.types.ObjectId;

public class RestoreBackUpImage {

	private ObjectId id;

	private String fileName;

	private String devicePath;

	private String deviceUUID;

	private String odItemId;

	private String ewsId;

	private String status;

	/**
	 * A primitive long, so an unset size reads as 0 rather than null, and a real zero cannot be
	 * told apart from a missing one.
	 */
	private long size;

	/**
	 * Also a long that reads 0 when unset; nothing here converts or checks its unit.
	 */
	private long lastServerModifiedTime;

	private Date sentDate;

	private boolean folder;

	private boolean present;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	/**
	 * Returns the stored Date itself, not a copy, so a caller that mutates it changes this record
	 * too.
	 */
	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}
}
