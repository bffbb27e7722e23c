/*
 * Gives the backup engine its view of the stored work. StorageService uses it to read backup
 * batches, the OneDrive and Exchange item queues of a batch, a batch's item count and a device's
 * failed items. It then uploads each item through notifyService and settles the item with
 * removeDriveItem or addFailedFiles.
 */
package com.zallavia.cloudbackup;

import com.pg.domain.DriveFileInfo;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.RestoreEvents;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bson.types.ObjectId;

/**
 * What the backup and restore engines call back into: the work queues they read and the upload
 * of one item.
 */
public interface CloudBackupStorageBridge {

	/**
	 * StorageService passes a property map and a null stream, then blocks on join. The returned
	 * status code decides whether the item is removed or re-queued.
	 */
	public CompletableFuture<UploadStatus> notifyService(Map<String, ? super Object> fileProperties, InputStream buffer);

	public void removeDriveItem(String driveFileInfoId, boolean isMail);

	public List<DriveFileInfo> getDriveFileInfoList(int cloudId);

	public void deleteBatchFromOdServer(ObjectId id, String policyName);

	public List<ODBBackupBatch> getODBBatchList(int cloudId, String policyName);

	public List<ODBBackupBatch> getODBBatchList(int cloudId, String policyName, int limit);

	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(int cloudId, String batchId);

	public List<MailBackupBatch> getMailBatchList(int cloudId, String policyName);

	public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName);

	public long getTotalFilesCountByBatchId(int cloudId, String batchId);

	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId);

	public void addFailedFiles(DriveFileInfo item, String policyName);

	public List<DriveFileInfo> getFailedFiles(String deviceUUID);
}
