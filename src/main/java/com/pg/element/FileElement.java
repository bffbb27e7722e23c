/*
 * Mutable holder of a backup id and two flags, folder and device, both false until set.
 */
package com.pg.element;

public class FileElement {

	private String backupId;

	/**
	 * Nothing stops folder and device from both being true.
	 */
	private boolean folder;

	private boolean device;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isDevice() {
		return device;
	}

	public void setDevice(boolean device) {
		this.device = device;
	}
}
