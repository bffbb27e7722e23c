package com.pg.sync.service.impl;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.sync.service.SyncDownloadService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@Service
public class SyncDownloadServiceImpl implements SyncDownloadService {

	@Override
	public DownloadTO restoreFile(Cloud mainCloud, String deviceId, String userName, String restoreSource, String restoreDestination, String password, String panelType, String cloudFilePath, String restoreFileName, boolean isAllDevicesRestore) {
		throw new UnsupportedOperationException("restoreFile");
	}

	@Override
	public DownloadTO restoreFileForPortal(Cloud cloud, String deviceId, String archivePath, String userName, String originalFilePath, String domainName, String password, String cloudPanelType, String restoreFormat, boolean overwriteFlag, HttpServletResponse response, String resStartTime, String resEndTime) {
		throw new UnsupportedOperationException("restoreFileForPortal");
	}

	@Override
	public void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String fileRestorePass, HttpServletResponse response, int randomNo, long startTime, long endTime, Map<String, Long> cloudFileSizeMap, List<FileElement> lstRestoreRequestedFiles) {
		throw new UnsupportedOperationException("restoreFilesFromCloud");
	}

	@Override
	public void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response, FileInfo fileInfo, String fileRestorePass, String archivePath, String cloudFilePath, BackupFile backupFile) {
		throw new UnsupportedOperationException("downloadFileFromPGForPortal");
	}

	@Override
	public boolean downloadFileFromCloudForPortal(Cloud cloud, String userName, String fileRestorePass, BackupFile backupFile, List<String> filePathList, String archivePath, HttpServletResponse response, boolean isRecoveryFile, boolean isDecrypt, String cloudPanelType) {
		throw new UnsupportedOperationException("downloadFileFromCloudForPortal");
	}

	@Override
	public void downloadFolderFromCloudForPortal(Cloud cloud, String userName, String fileRestorePass, HttpServletResponse response, boolean isDecrypt, DownloadFileTO downloadFileTO, DownloadTO downloadTO) {
		throw new UnsupportedOperationException("downloadFolderFromCloudForPortal");
	}

	@Override
	public DownloadTO restoreFolderForPortal(Cloud cloud, String deviceId, String archivePath, String userName, String originalFolderPath, String domainName, String password, String cloudPanelType, String restoreFormat, boolean overwriteFlag, HttpServletResponse response, String resStartTime, String resEndTime) {
		throw new UnsupportedOperationException("restoreFolderForPortal");
	}

	@Override
	public void downloadFileFromCloudForPortalForAttachment(Cloud cloud, String userName, String fileRestorePass, BackUpImage backUpImage, List<String> filePathList, String archivePath, HttpServletResponse response, boolean isDecrypt, MailAttachment mailAttachment, GraphServiceClient<Request> graphClient, OkHttpClient httpClient) {
		throw new UnsupportedOperationException("downloadFileFromCloudForPortalForAttachment");
	}

	@Override
	public void inPlaceRestoreForExchangeFromCloud(Cloud cloud, String userName, String fileRestorePass, BackupFile backupFile, String cloudPanelType, String originalFilePath, boolean activeStatus, String archivePath, boolean emailOrder, OfficeBackupPolicy officeBackupPolicy, String deviceId, boolean isDecrypt, boolean isDirectRestore) {
		throw new UnsupportedOperationException("inPlaceRestoreForExchangeFromCloud");
	}

	@Override
	public void inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile, String userName, String archivePath, OfficeBackupPolicy officeBackupPolicy, boolean isDirectRestoreEnabled, boolean isDecrypt) {
		throw new UnsupportedOperationException("inPlaceRestoreForOndriveFromCloud");
	}

	@Override
	public byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String userName, String fileRestorePass, BackUpImage backUpImage, List<String> filePathList, String archivePath, boolean isDecrypt, MailAttachment mailAttachment, GraphServiceClient<Request> graphClient, OkHttpClient httpClient) {
		throw new UnsupportedOperationException("downloadFromCloudContactsPhotoForPortal");
	}

	@Override
	public DownloadTO downloadZipSyncFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud, HttpServletResponse response, String fileRestorePass, boolean isDecrypt, String userName) {
		throw new UnsupportedOperationException("downloadZipSyncFileForPortal");
	}

	@Override
	public boolean downloadMailFromPG(Cloud cloud, String userName, String fileRestorePass, BackupFile backupFile, HttpServletResponse response, boolean isDecrypt, boolean decryptionFlag, String serverDataPath, FileInfo fileInfo) {
		throw new UnsupportedOperationException("downloadMailFromPG");
	}

	@Override
	public void inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileInfo, String userName, String fileRestorePass, OfficeBackupPolicy officeBackupPolicy, boolean isFtpMode, boolean isDecrypt) {
		throw new UnsupportedOperationException("inPlaceRestoreForOndriveFromPg");
	}

	@Override
	public void inPlaceRestoreForContactFromCloud(Cloud cloud, String userName, String fileRestorePass, BackupFile backupFile, String cloudPanelType, String originalFilePath) {
		throw new UnsupportedOperationException("inPlaceRestoreForContactFromCloud");
	}

	@Override
	public void inPlaceRestoreForTasksFromCloud(Cloud cloudPojo, String userName, String archivePath, BackupFile backupFile, String cloudPanelType, String originalFilePath, boolean activeStatus) {
		throw new UnsupportedOperationException("inPlaceRestoreForTasksFromCloud");
	}
}
