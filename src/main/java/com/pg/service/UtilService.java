/*
 * Contract for the shared persistence lookups and updates of the backup and restore flows, most
 * taking an int cloudId: clouds, devices and users; backup policies and settings; backup, mail and
 * PST batches; restore events, progress and history; backup images, chunk details and storage
 * counters. DownloadServiceImpl uses getDeviceForUUID, getBackupFileForId and getBackupImageFile
 * from it.
 */
package com.pg.service;

import com.pg.domain.BackupFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.bson.types.ObjectId;

public interface UtilService {

	public Cloud getCloud(int cloudId);

	public long getThreadSize(int cloudId, String cloudName);

	/**
	 * Resolves a device by UUID; DownloadServiceImpl passes the result on to image lookups, which
	 * pick the device's own collection from it.
	 */
	public Device getDeviceForUUID(int cloudId, String deviceUUID);

	public User getUserInfoByName(int cloudId, String userName);

	public User getUserDetailsForEmail(int cloudId, String emailId);

	public void updateUserBackupTargetStatus(int cloudId, String userName, int status);

	public void updateUserStoragePath(int cloudId, String userName, String storagePath, boolean isSync);

	public OfficeBackupPolicy getOfficeBackupPolicyForUser(int cloudId, String userName);

	public List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId);

	public EWSAppSetting getEwsAppSettingDetail(int cloudId);

	public String getEncryptionKey(int cloudId, String keyType);

	/**
	 * Unlike most methods here, the ODB batch and the drive-file-info lookups down to
	 * getTotalFilesCountByBatchId take no cloudId, only a policy name or batch id.
	 */
	public List<ODBBackupBatch> getODBBatchList(String policyName);

	public List<ODBBackupBatch> getODBBatchList(String policyName, int limit);

	public void deleteBatchFromOdServer(ObjectId id, String policyName);

	public List<DriveFileInfo> getDriveFileInfoList();

	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId);

	/**
	 * Differs from the lookup above by also taking a cloudId.
	 */
	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId);

	public long getTotalFilesCountByBatchId(String batchId);

	public List<MailBackupBatch> getMailBatchList(int cloudId, String policyName);

	public MailBackupBatch getMailBackupBatch(int cloudId, String userName);

	public void deleteEventHubForDeviceUUID(int cloudId, String deviceUUID, String action);

	public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch, EventHub eventHub);

	public void deleteMailRestoreBatch(int cloudId, ObjectId batchId, String policyName);

	public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName);

	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID);

	public void saveRestoreEvents(int cloudId, RestoreEvents restoreEvents);

	/**
	 * Returns a RestoreEventsElement rather than void, unlike saveRestoreEvents, and takes the
	 * cloud name as well as its id.
	 */
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String cloudName);

	public void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID, String policyName);

	/**
	 * Two lookups of restore progress by device UUID and user name, under different names.
	 */
	public RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String userName);

	public RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId, String deviceUUID, String userName);

	public void saveRestoreProgressForDevice(int cloudId, RestoreProgressEvents restoreProgressEvents);

	/**
	 * restoredSize is an int, so it holds at most 2147483647, while restoredFilesForFolder is a
	 * long.
	 */
	public void updateRestoreProgress(int cloudId, int restoredFiles, int restoredSize, long restoredFilesForFolder,
			String currentFolderPath, String deviceUUID, String subject, String userName);

	public void updateCurrentRestoreProgressPath(int cloudId, long restoredFilesForFolder, String currentFolderPath,
			String deviceUUID);

	public void removeRestoreProgress(int cloudId, String deviceUUID);

	public RestoreHistory getRestoreHistoryById(int cloudId, ObjectId id);

	public void saveRestoreHistory(int cloudId, RestoreHistory restoreHistory);

	public void saveOfficeRestoreFileInfo(int cloudId, OfficeRestoreFileInfo officeRestoreFileInfo);

	public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId);

	public void removeOfficeRestoreDriveItem(int cloudId, ObjectId id);

	public BackupBatch getBackupBatchById(int cloudId, String batchId);

	public void saveBackupBatch(int cloudId, BackupBatch backupBatch);

	/**
	 * Two overloads that differ in id type: the ObjectId one takes a status and error code, the
	 * String one takes uploaded file and size counts.
	 */
	public void updateBackupBatch(int cloudId, ObjectId batchId, String status, int errorCode);

	public void updateBackupBatch(int cloudId, String batchId, int uploadedFiles, Long uploadedSize);

	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);

	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView overView);

	public void updateUplodedFilesInBackupOverView(int cloudId, String deviceUUID, int uploadedFiles, Long uploadedSize,
			long totalSizeToUpload);

	/**
	 * Looks up by the cloud-side item id in a named destination collection, unlike
	 * getBackupImageFile, which takes a backup id and a device.
	 */
	public BackUpImage getBackupImageForItemId(int cloudId, String odItemId, String destCollection, String deviceUUID);

	/**
	 * The backup id comes before the device here; DownloadService.getBackupImageForId takes them
	 * the other way round.
	 */
	public BackUpImage getBackupImageFile(int cloudId, String backupId, Device device);

	/**
	 * Every stored version of one file, identified by device path and file name.
	 */
	public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String devicePath, String fileName, Device device);

	public RestoreBackUpImage getPrevBackupImageForDeletedVersion(int cloudId, ObjectId id, Device device);

	public BackupFile getBackupFileForId(int cloudId, String userName, String backupId);

	public ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(String userName, String dedup, String md5,
			long lastServerModifiedTime, ChunkDetail chunkDetail, boolean isUpdate);

	public PstBatch getPstBatch(String batchId);

	public void saveFailedFilesReason(int cloudId, FailedFileReason failedFileReason);

	public void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser);

	public void saveAudit(int cloudId, AuditHistory auditHistory);

	public void addFileToTable(SearchIndex searchIndex, String cloudName);

	public void updateStorageUtilized(int cloudId, String deviceUUID, long fileSize, long latestVersionSize,
			long pgChunkSize);
}
