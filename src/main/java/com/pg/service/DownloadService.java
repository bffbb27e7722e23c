/*
 * Contract for the portal's download side: serving a stored file, attachment or contact photo,
 * building zip and PST exports of folders, and listing backup images by folder for browsing.
 */
package com.pg.service;

import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.RestoreBackUpImage;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

public interface DownloadService {

	/**
	 * Implementations write into response and return what was served; DownloadServiceImpl returns
	 * null when the backup or attachment is not found.
	 */
	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			HttpServletResponse response, String browserType);

	public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
			HttpServletResponse response, String browserType, boolean isRestoreDeletedFile);

	public DownloadTO downloadPstBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
			HttpServletResponse response, String browserType, String pstBatchId, boolean isRestoreDeletedFile);

	public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			String browserType);

	public BackupFile getBackupFileForId(int cloudId, String userName, String backupId);

	public FileInfo getFileFromPG(int cloudId, String userName, String backupId);

	/**
	 * Takes the device before the backup id, the reverse of UtilService.getBackupImageFile.
	 */
	public BackUpImage getBackupImageForId(int cloudId, Device device, String backupId);

	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int cloudId, Device device);

	public List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int cloudId, String cloudName, String userName,
			Device device, String basePath);

	/**
	 * Returns nothing: the folder images it finds are appended to the caller's children list.
	 */
	public void getAllFolderChildrenByDevicePathLatest(String cloudName, String userName, String devicePath,
			Device device, int cloudId, List<RestoreBackUpImage> children);
}
