/*
 * Contract for recording uploaded files: the user's backup policy, saving or updating FileInfo
 * records, dropping a drive item that already exists, and tracking failed DriveFileInfo items per
 * policy and device.
 */
package com.pg.service;

import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;

import java.util.List;

public interface UploadService {

	public OfficeBackupPolicy getOfficeBackupPolicyForUser(int cloudId, String userName);

	public boolean saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId,
			boolean isMail);

	public void updateFileInfo(String cloudName, String userName, FileInfo fileInfo);

	public void removeFileInfoForAlreadyExists(String driveFileInfoId, boolean isMail);

	public void addFailedFiles(DriveFileInfo item, String policyName);

	public List<DriveFileInfo> getFailedFiles(String deviceUUID);
}
