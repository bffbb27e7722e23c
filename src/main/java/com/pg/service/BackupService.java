/*
 * Contract for storing one backup element from a device in a cloud's backup, returning a
 * FileUploadDetailsElement.
 */
package com.pg.service;

import com.pg.element.BackupElement;
import com.pg.element.FileUploadDetailsElement;
import com.zallavia.pcbd.domain.Device;

public interface BackupService {

	public FileUploadDetailsElement uploadExternalFileToBackUp(int cloudId, String cloudName, BackupElement fileElement,
			Device device, String userUnderLegalHold, boolean isFullBackup);
}
