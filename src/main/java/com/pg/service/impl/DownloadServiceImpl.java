package com.pg.service.impl;

import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.RestoreBackUpImage;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;

@Service
public class DownloadServiceImpl implements DownloadService {

	@Override
	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName, HttpServletResponse response, String browserType) {
		throw new UnsupportedOperationException("downloadBackupFileForPortal");
	}

	@Override
	public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud, HttpServletResponse response, String browserType, boolean isRestoreDeletedFile) {
		throw new UnsupportedOperationException("downloadBackupFolderForPortal");
	}

	@Override
	public DownloadTO downloadPstBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud, HttpServletResponse response, String browserType, String pstBatchId, boolean isRestoreDeletedFile) {
		throw new UnsupportedOperationException("downloadPstBackupFolderForPortal");
	}

	@Override
	public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName, String browserType) {
		throw new UnsupportedOperationException("downloadContactsPhotoForPortal");
	}

	@Override
	public BackupFile getBackupFileForId(int cloudId, String userName, String backupId) {
		throw new UnsupportedOperationException("getBackupFileForId");
	}

	@Override
	public FileInfo getFileFromPG(int cloudId, String userName, String backupId) {
		throw new UnsupportedOperationException("getFileFromPG");
	}

	@Override
	public BackUpImage getBackupImageForId(int cloudId, Device device, String backupId) {
		throw new UnsupportedOperationException("getBackupImageForId");
	}

	@Override
	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int cloudId, Device device) {
		throw new UnsupportedOperationException("getBaseFoldersForDeviceLatest");
	}

	@Override
	public List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int cloudId, String cloudName, String userName, Device device, String basePath) {
		throw new UnsupportedOperationException("getBackupFilesForBasePathLatest");
	}

	@Override
	public void getAllFolderChildrenByDevicePathLatest(String cloudName, String userName, String devicePath, Device device, int cloudId, List<RestoreBackUpImage> children) {
		throw new UnsupportedOperationException("getAllFolderChildrenByDevicePathLatest");
	}
}
