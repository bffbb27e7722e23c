/*
 * Wraps one extension name string; OfficeBackupPolicy holds a list of these as its mail inclusion
 * filter.
 */
package com.zallavia.pcbd.domain;

public class InclusionFilter {

	private String extensionName;

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
}
