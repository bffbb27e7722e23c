/*
 * Declares the download and restore operations an implementation must provide; no behaviour lives
 * here. Every method except downloadZipSyncFileForPortal takes the Cloud as its first argument,
 * and that one takes it second. Results leave in several ways: some methods write to a
 * caller-supplied HttpServletResponse, others return a DownloadTO, a boolean or a byte array. The
 * void in-place restore methods declare no checked exceptions, so their outcome can surface only
 * through side effects or unchecked exceptions.
 */
package com.pg.sync.service;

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

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface SyncDownloadService {
    /**
     * Returns its result as a DownloadTO and takes no response, so nothing is streamed to a
     * servlet client here; the password arrives as a plain String.
     */
    public DownloadTO restoreFile(Cloud mainCloud, String deviceId, String userName,
            String restoreSource, String restoreDestination, String password, String panelType,
            String cloudFilePath, String restoreFileName, boolean isAllDevicesRestore);

    /**
     * Takes a response and also returns a DownloadTO, so a caller may receive both streamed output
     * and a result object; the restore window comes as Strings, leaving any parsing to the
     * implementation.
     */
    public DownloadTO restoreFileForPortal(Cloud cloud, String deviceId, String archivePath,
            String userName, String originalFilePath, String domainName, String password,
            String cloudPanelType, String restoreFormat, boolean overwriteFlag,
            HttpServletResponse response, String resStartTime, String resEndTime);

    /**
     * Unlike restoreFileForPortal, the time window here arrives as long values, and
     * cloudFileSizeMap pairs String keys with Long sizes.
     */
    public void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, 
            String fileRestorePass, HttpServletResponse response, int randomNo,
            long startTime, long endTime, Map<String, Long> cloudFileSizeMap,
            List<FileElement> lstRestoreRequestedFiles);

    /**
     * Receives both archivePath and cloudFilePath along with the FileInfo and BackupFile
     * describing the item to send.
     */
    public void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response,
            FileInfo fileInfo, String fileRestorePass, String archivePath, String cloudFilePath,
            BackupFile backupFile);

    /**
     * The boolean result is the only signal of outcome besides what is written to the response.
     */
    public boolean downloadFileFromCloudForPortal(Cloud cloud, String userName,
            String fileRestorePass, BackupFile backupFile, List<String> filePathList,
            String archivePath, HttpServletResponse response, boolean isRecoveryFile,
            boolean isDecrypt, String cloudPanelType);

    /**
     * Takes the DownloadTO as an argument instead of returning one, so any result must be recorded
     * on that object.
     */
    public void downloadFolderFromCloudForPortal(Cloud cloud, String userName,
            String fileRestorePass, HttpServletResponse response, boolean isDecrypt,
            DownloadFileTO downloadFileTO, DownloadTO downloadTO);

    /**
     * Same parameter list as restoreFileForPortal, with originalFolderPath in place of
     * originalFilePath.
     */
    public DownloadTO restoreFolderForPortal(Cloud cloud, String deviceId, String archivePath,
            String userName, String originalFolderPath, String domainName, String password,
            String cloudPanelType, String restoreFormat, boolean overwriteFlag,
            HttpServletResponse response, String resStartTime, String resEndTime);

    /**
     * The caller builds and passes the Graph and OkHttp clients, so the implementation works with
     * connections it does not create.
     */
    public void downloadFileFromCloudForPortalForAttachment(Cloud cloud, String userName,
            String fileRestorePass, BackUpImage backUpImage, List<String> filePathList,
            String archivePath, HttpServletResponse response, boolean isDecrypt,
            MailAttachment mailAttachment, GraphServiceClient<Request> graphClient,
            OkHttpClient httpClient);

    public void inPlaceRestoreForExchangeFromCloud(Cloud cloud, String userName,
            String mailUserName, BackupFile backupFile, String folderId,
            String originalFilePath, boolean activeStatus, String archivePath, boolean emailOrder,
            OfficeBackupPolicy officeBackupPolicy, String deviceId, boolean isDecrypt,
            boolean isDirectRestore);
    
    public void inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile, String folderPath,
            String driveUserName, OfficeBackupPolicy officeBackupPolicy, boolean isDirectRestoreEnabled,
            boolean isDecrypt);
    
    /**
     * Same inputs as downloadFileFromCloudForPortalForAttachment minus the response, returning the
     * content as an in-memory byte array instead.
     */
    public byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String userName,
            String fileRestorePass, BackUpImage backUpImage, List<String> filePathList,
            String archivePath, boolean isDecrypt, MailAttachment mailAttachment,
            GraphServiceClient<Request> graphClient, OkHttpClient httpClient);
    
    /**
     * Here the Cloud is the second argument, after the DownloadFileTO.
     */
    public DownloadTO downloadZipSyncFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
			HttpServletResponse response, String browserType, boolean isRestoreDeletedFile, String userName);

    /**
     * Takes both isDecrypt and decryptionFlag as separate booleans.
     */
    public boolean downloadMailFromPG(Cloud cloud, String userName, String fileRestorePass,
            BackupFile backupFile, HttpServletResponse response, boolean isDecrypt,
            boolean decryptionFlag, String serverDataPath, FileInfo fileInfo);
    
    /**
     * Counterpart of inPlaceRestoreForOndriveFromCloud that also takes a FileInfo and has
     * isFtpMode where that one has isDirectRestoreEnabled.
     */
    public void inPlaceRestoreForOndriveFromPg(Cloud cloud,
			BackupFile backupFile, FileInfo fileInfo, String folderPath, String driveUserName,
			OfficeBackupPolicy officeBackupPolicy, boolean isFtpMode, boolean isDecrypt);
    
    public void inPlaceRestoreForContactFromCloud(Cloud cloud, String userName,
            String mailUserName, BackupFile backupFile, String cloudPanelType,
            String originalFilePath);
    
    /**
     * Matches inPlaceRestoreForContactFromCloud's parameters with an extra activeStatus flag.
     */
    public void inPlaceRestoreForTasksFromCloud(Cloud cloudPojo, String userName,
            String mailUserName, BackupFile backupFile, String cloudPanelType,
            String originalFilePath, boolean activeStatus);
}
