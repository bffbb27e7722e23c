/*
 * initialize must run before run, which schedules backUpPendingWork on one daemon thread. Each
 * pass reads the cloud's feature flags, then for every policy passes each batch to backUpBatch;
 * that feeds each item to backUp, which builds its request map in fileProperties. The ewsToken
 * field is the only state shared between items: it is cleared at the start of a pass, filled
 * lazily by getEwsToken and cleared again when an in-place archive upload gets a 401. shutdown
 * sets a volatile flag that is checked between batches and between items.
 */
package com.zallavia.cloudbackup;

import com.pg.controller.CloudBackupController;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.service.ComponentSettingService;
import com.pg.service.JobConfigService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The backup engine. For each backup policy of the cloud it takes the pending backup batches and
 * hands each work item of a batch to the storage bridge, which backs it up. Items that fail are
 * set aside and retried on the next pass; items that are gone or filtered out leave the queue; a
 * batch with no items left is removed. It also turns the in-place mail restore requests of a
 * policy into restore events for the restore engine.
 */
public enum StorageService {
	/**
	 * The single constant makes this one shared instance per class loader. Its fields are set by
	 * initialize and used by every pass.
	 */
	GETINST;

	private static final Logger logger = LogManager.getLogger(StorageService.class);

	/**
	 * Every cloud, policy, batch, restore and setting lookup in this engine uses this one cloud
	 * id.
	 */
	private static final int CLOUD_ID = 1;

	/**
	 * Counted from the end of one pass to the start of the next because run uses
	 * scheduleWithFixedDelay, so scheduled passes never overlap.
	 */
	private static final long PASS_INTERVAL_SECONDS = 30;

	private CloudBackupStorageBridge bridge;

	private UtilService utilService;

	private ComponentSettingService componentSettingService;

	private JobConfigService jobConfigService;

	/**
	 * Volatile so the worker thread sees a shutdown call made on another thread without taking a
	 * lock.
	 */
	private volatile boolean shutdown = false;

	private ScheduledExecutorService worker;

	/** The EWS token of the current pass, taken when its first in-place archive item needs it. */
	private String ewsToken;

	/**
	 * Only stores the collaborators and always returns true. A pass that runs before this throws
	 * on the null services, and backUpPendingWork's catch logs it.
	 */
	public boolean initialize(CloudBackupStorageBridge bridge, UtilService utilService,
			ComponentSettingService componentSettingService, JobConfigService jobConfigService) {
		this.bridge = bridge;
		this.utilService = utilService;
		this.componentSettingService = componentSettingService;
		this.jobConfigService = jobConfigService;
		return true;
	}

	/** Starts the worker, which makes a pass at once and then after each pause, and returns. */
	public void run() {
		// Cleared first so that calling run after an earlier shutdown lets passes proceed again.
		shutdown = false;
		// A daemon thread, so the worker alone does not keep the JVM running.
		worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "StorageService");
			thread.setDaemon(true);
			return thread;
		});
		worker.scheduleWithFixedDelay(this::backUpPendingWork, 0, PASS_INTERVAL_SECONDS, TimeUnit.SECONDS);
		logger.info("Storage service started");
	}

	public void shutdown() {
		shutdown = true;
		if (worker != null) {
			// No later pass is scheduled after this. A pass already running stops at its next
			// check of the flag.
			worker.shutdownNow();
		}
	}

	/**
	 * Synchronized so a direct call from within the package cannot run alongside the scheduled
	 * pass and race on ewsToken.
	 */
	synchronized void backUpPendingWork() {
		try {
			Cloud cloud = utilService.getCloud(CLOUD_ID);
			if (cloud == null) {
				return;
			}
			boolean isOneDriveEnabled = isEnabled(cloud, "OneDrive Backup Enabled");
			boolean isExchangeEnabled = isEnabled(cloud, "Exchange Backup Enabled");
			// Reset at the start of each pass so a token from an earlier pass is never reused.
			ewsToken = null;
			for (OfficeBackupPolicy policy : utilService.getPolicyForBluKrypt(CLOUD_ID)) {
				for (ODBBackupBatch batch : bridge.getODBBatchList(CLOUD_ID, policy.getPolicyName())) {
					if (shutdown) {
						return;
					}
					backUpBatch(batch, policy.getPolicyName(), isOneDriveEnabled, isExchangeEnabled);
				}
				// Mail restore requests become events only when Exchange backup is on, and only
				// after that policy's batches have been handled.
				if (isExchangeEnabled) {
					queueMailRestores(policy.getPolicyName());
				}
			}
		} catch (Exception e) {
			// Catching everything matters: if a task run by scheduleWithFixedDelay throws, all
			// later runs are suppressed.
			logger.error("Backup pass failed", e);
		}
	}

	/**
	 * The flag depends only on presence. A detail whose name equals detailName ignoring case, such
	 * as "exchange backup enabled", counts as enabled whatever else it holds. A null list and null
	 * entries count as absent.
	 */
	private static boolean isEnabled(Cloud cloud, String detailName) {
		if (cloud.getCloudCustomisableDetails() != null) {
			for (CloudCustomisableDetails details : cloud.getCloudCustomisableDetails()) {
				if (details != null && detailName.equalsIgnoreCase(details.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private void backUpBatch(ODBBackupBatch batch, String policyName, boolean isOneDriveEnabled,
			boolean isExchangeEnabled) {
		String batchId = batch.getId().toString();
		List<DriveFileInfo> items = new ArrayList<>();
		// OneDrive items are added first, then Exchange items. With both flags off, only the
		// failed-file retries added below are processed.
		if (isOneDriveEnabled) {
			items.addAll(bridge.getOneDriveFileInfoFromListForBatchId(CLOUD_ID, batchId));
		}
		if (isExchangeEnabled) {
			items.addAll(bridge.getDriveFileInfoFromListForBatchId(CLOUD_ID, batchId));
		}
		logger.debug("batch " + batchId + ": " + items.size() + " of "
				+ bridge.getTotalFilesCountByBatchId(CLOUD_ID, batchId) + " items");
		// the device's earlier failures are tried again first
		if (batch.getDeviceUUID() != null) {
			// Inserting at index 0 puts the retries before the queue items. A batch with no device
			// UUID gets no retries.
			items.addAll(0, bridge.getFailedFiles(batch.getDeviceUUID()));
		}
		for (DriveFileInfo item : items) {
			if (shutdown) {
				// Returning here skips the empty-batch check, so a batch stopped partway is not
				// deleted.
				return;
			}
			backUp(item, policyName);
		}
		// The count is read again after the loop because backUp removes items as it goes. Only a
		// count of zero deletes the batch; otherwise the batch stays for a later pass.
		if (bridge.getTotalFilesCountByBatchId(CLOUD_ID, batchId) == 0) {
			bridge.deleteBatchFromOdServer(batch.getId(), policyName);
		}
	}

	private void backUp(DriveFileInfo item, String policyName) {
		UploadStatus status;
		try {
			// No stream is passed. join blocks the worker until the upload completes, and a future
			// that completes with an error makes join throw into the catch below.
			status = bridge.notifyService(fileProperties(item), null).join();
			// On a 401 for an in-place archive item, the cached token is cleared and the map is
			// rebuilt. The single retry therefore carries a freshly fetched token; other items get
			// no retry.
			if (status.getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED && item.isInPlaceArchive()) {
				ewsToken = null;
				status = bridge.notifyService(fileProperties(item), null).join();
			}
		} catch (Exception e) {
			logger.error("Backup of " + item.getItemId() + " failed", e);
			// A call that throws is recorded as a failed 500, so it reaches the default branch and
			// is re-queued.
			status = new UploadStatus(item.getItemId(), false, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 0);
		}
		logger.debug("item " + item.getItemId() + " -> " + status.getStatusCode());
		if (status.isSuccess()) {
			return;
		}
		// Contacts, tasks and in-place archive items are removed as mail items as well.
		boolean isMail = item.isMail() || item.isContact() || item.isTasks() || item.isInPlaceArchive();
		switch (status.getStatusCode()) {
		case 234:
		case 409:
		case 555:
			// filtered out, or no longer in the mailbox or drive
			bridge.removeDriveItem(item.getId().toString(), isMail);
			break;
		default:
			// Every other code re-queues the item under the policy, and backUpBatch puts the
			// device's failures first on a later pass.
			bridge.addFailedFiles(item, policyName);
		}
	}

	/**
	 * parentItemID and driveId are added only when non-null, while every other key is always
	 * present, even with a null value. An in-place archive item also carries the EWS token under
	 * "token".
	 */
	private Map<String, ? super Object> fileProperties(DriveFileInfo item) {
		Map<String, Object> properties = new HashMap<>();
		properties.put("itemID", item.getItemId());
		properties.put("driveFileInfoId", item.getId().toString());
		properties.put("backupBatchId", item.getBatchId());
		properties.put("userName", item.getUserName());
		properties.put("deviceUUID", item.getDeviceUUID());
		properties.put("file-path", item.getFilePath());
		properties.put("file-name", item.getFileName());
		if (item.getParentItemId() != null) {
			properties.put("parentItemID", item.getParentItemId());
		}
		properties.put("isFullBackup", item.isFullBackup());
		properties.put("isMail", item.isMail());
		properties.put("isContact", item.isContact());
		properties.put("isTasks", item.isTasks());
		properties.put("isInPlaceArchive", item.isInPlaceArchive());
		properties.put("o365LastModifiedTime", item.getO365LastModifiedTime());
		properties.put("graphUserId", item.getGraphUserId());
		properties.put("userMailId", item.getUserMailId());
		if (item.getDriveId() != null) {
			properties.put("driveId", item.getDriveId());
		}
		if (item.isInPlaceArchive()) {
			properties.put("token", getEwsToken());
		}
		return properties;
	}

	private String getEwsToken() {
		if (ewsToken == null) {
			EWSAppSetting appSetting = utilService.getEwsAppSettingDetail(CLOUD_ID);
			// With no app setting, an empty token is cached for the pass, so the lookup is not
			// repeated for every archive item.
			ewsToken = appSetting == null ? "" : CloudBackupController.getEWSAccesToken12(appSetting);
		}
		return ewsToken;
	}

	/**
	 * An in-place mail restore request becomes a restore event with the request's id, once no
	 * other restore is queued for its mailbox.
	 */
	private void queueMailRestores(String policyName) {
		for (MailBackupBatch mailBatch : bridge.getMailBatchList(CLOUD_ID, policyName)) {
			// A request is skipped while any restore event exists for its device UUID and is
			// looked at again on later passes.
			if (utilService.getRestoreEventByUUID(CLOUD_ID, mailBatch.getDeviceUUID()) != null) {
				continue;
			}
			RestoreEvents restoreEvents = new RestoreEvents();
			// The event takes the request's id, which ties the two records together.
			restoreEvents.setId(mailBatch.getId());
			restoreEvents.setActionBy(mailBatch.getRestoreByUserName());
			restoreEvents.setActionOnDeviceUUID(mailBatch.getDeviceUUID());
			// Source and destination are the same device, matching the in-place flag set below.
			restoreEvents.setDestinationDeviceUUID(mailBatch.getDeviceUUID());
			restoreEvents.setUserName(mailBatch.getUserName());
			restoreEvents.setInPlaceRestore(true);
			FileInfo fileInfo = new FileInfo();
			// Only the backup id and the folder flag are set on the FileInfo.
			fileInfo.setId(mailBatch.getBackupId());
			fileInfo.setFolder(mailBatch.isFolder());
			restoreEvents.setFileInfo(fileInfo);
			restoreEvents.setOfficePolicyName(policyName);
			utilService.saveRestoreEvents(CLOUD_ID, restoreEvents);
		}
	}
}
