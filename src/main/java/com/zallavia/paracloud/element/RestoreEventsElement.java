/*
 * Mutable holder for one restore request's settings: who asked, the source and destination
 * devices, a destination path, the file or folder to restore as a FileElement, and four on/off
 * options. The accessors only read and write fields, with no checks and no defaults beyond Java's
 * null and false.
 */
package com.zallavia.paracloud.element;

import com.pg.element.FileElement;

public class RestoreEventsElement {

	private String actionBy;

	private String actionOnDeviceUUID;

	private String destinationDeviceUUID;

	private String destinationPath;

	private FileElement fileElement;

	/**
	 * RestoreEvents has a field with the same name, which StorageService sets to true for mail
	 * restore requests whose source and destination are one device.
	 */
	private boolean inPlaceRestore;

	private boolean restoreDeletedFiles;

	private boolean restoreLinks;

	/**
	 * Like the other three flags, this reads false until it is set.
	 */
	private boolean suspendBackup;

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOnDeviceUUID() {
		return actionOnDeviceUUID;
	}

	public void setActionOnDeviceUUID(String actionOnDeviceUUID) {
		this.actionOnDeviceUUID = actionOnDeviceUUID;
	}

	public String getDestinationDeviceUUID() {
		return destinationDeviceUUID;
	}

	public void setDestinationDeviceUUID(String destinationDeviceUUID) {
		this.destinationDeviceUUID = destinationDeviceUUID;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public FileElement getFileElement() {
		return fileElement;
	}

	public void setFileElement(FileElement fileElement) {
		this.fileElement = fileElement;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public void setInPlaceRestore(boolean inPlaceRestore) {
		this.inPlaceRestore = inPlaceRestore;
	}

	public boolean isRestoreDeletedFiles() {
		return restoreDeletedFiles;
	}

	public void setRestoreDeletedFiles(boolean restoreDeletedFiles) {
		this.restoreDeletedFiles = restoreDeletedFiles;
	}

	public boolean isRestoreLinks() {
		return restoreLinks;
	}

	public void setRestoreLinks(boolean restoreLinks) {
		this.restoreLinks = restoreLinks;
	}

	public boolean isSuspendBackup() {
		return suspendBackup;
	}

	public void setSuspendBackup(boolean suspendBackup) {
		this.suspendBackup = suspendBackup;
	}
}
