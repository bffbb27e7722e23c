/*
 * Runs queued restore requests for backed-up mailbox and drive data. A worker pool takes restore
 * events from a shared queue and expands each event into stored per-item records. It then replays
 * every item either into the destination mailbox through Exchange Web Services or into a drive
 * through the sync download service. GETINST is the single instance, and initialize must supply
 * the four collaborating services before run is called, because the methods below use them without
 * null checks. run loads pending events into the static batchList and starts a one-second timer
 * that resubmits a worker whenever one finishes. Each worker marks its event id in
 * batchUnderProcess, and restoreBatch keeps the batch, progress, history and notification records
 * in step as items complete.
 */
package com.zallavia.cloudbackup;

import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.BaseController;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;

/**
 * Enum used to hold one shared instance, so the fields below are shared by the timer thread and
 * every pool thread that runs restoreFiles.
 */
public enum OfficeRestoreService {

	/**
	 * The single instance through which callers initialize, run and shut down the service.
	 */
	GETINST;

	/**
	 * Path prefix for archive-mailbox folders in folder maps; findAllSubFolders prepends it with a
	 * slash, so an archive folder 'Sub' under 'Inbox' is stored as 'In-Place Archive/Inbox/Sub'.
	 */
	private static final String IN_PLACE_ARCHIVE = "In-Place Archive";
	private static final String BACKUP = "BACKUP";
	private static final String COMPLETED = "COMPLETED";
	/**
	 * Resource the app-only token is requested for in getEWSAccesToken; the token is then sent as
	 * a bearer header to EWS_URL.
	 */
	private static final String RESOURCE = "https://outlook.office365.com";

	/**
	 * Authority base; the tenant id from the app setting is appended, giving one authority per
	 * tenant.
	 */
	private static final String AUTHORITY = "https://login.microsoftonline.com/";

	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	/**
	 * Marker placed before a version number when all versions are restored, e.g. the second copy
	 * of 'report.docx' becomes 'report(Version-2).docx'.
	 */
	private static final String VERSION = "(Version-";

	/**
	 * Error codes read from the stored batch before each item; either one ends the item loop early
	 * and leaves the remaining item records in the store.
	 */
	private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
	private static final String PAUSED_BACKUP_ERROR_CODE = "1992";
	/**
	 * Status written by startBackupBatch when a restore batch record is created.
	 */
	private static final String STARTED = "STARTED";
	final static Logger logger = LogManager.getLogger(OfficeRestoreService.class);

	/**
	 * Collaborators set by initialize; they stay null until it has run.
	 */
	CloudBackupStorageBridge uploadService;
	UtilService utilServiceObj;
	SyncDownloadService syncDownloadService;

	DownloadService downloadService;

	/**
	 * Set by shutdown(); the timer task reads it after its next pool.take() returns, then cancels
	 * the timer and shuts the pool down. It is volatile so the timer thread sees the write.
	 */
	volatile boolean shutdown = false;
	static final String BASE_FOLDER = "Files/";

	/**
	 * Keys are backup ids; restoreBatch removes an item's id from here when restoring that item
	 * throws.
	 */
	private Set<String> fileUnderProcess = new HashSet<String>();
	/**
	 * Created once by checkThreadStatusAndStartUpload and reused by later calls, so at most one
	 * polling task is scheduled.
	 */
	private TimerTask backupTimerTask = null;
	private Timer backupTimer = null;

	/**
	 * Ids of restore events currently being handled. getRestoreEventsFromOneDriveServer adds an id
	 * as it hands the event out and skips ids already present. restoreFiles and restoreBatch
	 * remove the id when the event is done, so it can be picked again if it is queued anew.
	 */
	private Set<String> batchUnderProcess = new HashSet<>();

	/**
	 * Must run before run(); it stores the four services used by every later step, returns true on
	 * success, and logs and returns false if an exception is raised.
	 */
	public boolean initialize(CloudBackupStorageBridge uploadService, UtilService utilService,
			SyncDownloadService syncDownloadServiceObj, DownloadService downloadServiceObj) {
		try {
			logger.debug("OffilceRestore service!");
			this.uploadService = uploadService;
			this.utilServiceObj = utilService;
			this.syncDownloadService = syncDownloadServiceObj;
			this.downloadService = downloadServiceObj;

			logger.info("response handler started");
			return true;
		} catch (Exception e) {
			logger.error("Failed to start the consumer! " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Static queue of pending restore events shared by all pool threads. getBatchFromList appends
	 * to it, and the synchronized getRestoreEventsFromOneDriveServer removes events from its head.
	 */
	private static List<RestoreEvents> batchList = null;

	/**
	 * Starts the restore pool for cloud 1 only when it has Exchange or OneDrive backup enabled;
	 * otherwise the method returns without scheduling anything. Exceptions during setup are logged
	 * and not rethrown.
	 */
	public void run() {
		Cloud cloud = utilServiceObj.getCloud(1);
		boolean isExchangeBackupEnabled = isExchangeBackupEnabled(cloud);
		boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);

		logger.debug("Office service...." + isOneDriveForBusinessBackupEnabled);

		if (isOneDriveForBusinessBackupEnabled || isExchangeBackupEnabled) {
			logger.debug("Restore service has started running! - " + Thread.currentThread().getName());

			logger.debug(isExchangeBackupEnabled + "...inside while loop check....odb .." + isOneDriveForBusinessBackupEnabled);
			ExecutorService executor = null;
			
			try {
				// A stored thread count of 0 falls back to the configured thread limit.
				long threadSize = utilServiceObj.getThreadSize(cloud.getCloudId(), cloud.getCloudName());
				if (threadSize == 0) {
					threadSize = PCHelperConstant.getThreadLimit();
				}
				
				threadSize = 1;
				
				
				logger.debug(" threads val........" + threadSize);
				int threadSizeVal = (int) threadSize;
				executor = Executors.newFixedThreadPool(threadSizeVal);
				// Seeds the shared queue before any worker starts, so the first workers can take
				// events without reloading.
				batchList = getBatchFromList(cloud.getCloudId());
				// Wrapping the pool in a completion service lets the timer take finished tasks in
				// the order they complete.
				CompletionService<String> pool = new ExecutorCompletionService<>(executor);
				// The timer is set up before the first tasks are submitted. It blocks on
				// pool.take() and submits one new task for each task that finishes, so the number
				// of live tasks stays equal to the number started below.
				checkThreadStatusAndStartUpload(cloud, executor, pool);

				// Submits one initial task per pool thread; each task handles at most one event
				// and then ends, leaving the timer to replace it.
				for (int i = 0; i < threadSizeVal; i++) {
					logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
					callRestoreFiles(cloud, executor, pool);

				}

				logger.debug(" exit upload part..........");

			} catch (Exception e) {
				logger.error(" exception in backup upload job......." + e.getMessage());
				logger.trace("exception in backup upload job ......." + e);
			}

			logger.debug("Done!");

		}
	}
	
	
	
	/**
	 * Returns true when any customisable detail of the cloud is named 'Exchange Backup Enabled',
	 * ignoring case. Only the name is checked, so the presence of the entry alone turns the
	 * feature on. Null entries are first removed in place from the list the cloud returns.
	 */
	private boolean isExchangeBackupEnabled(Cloud cl) {
		boolean isEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())) {
					if ("Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
						isEnabled = true;
						break;
					}
				}
			}
		}
		return isEnabled;
	}
	
	/**
	 * Same scan as isExchangeBackupEnabled, matching the name 'OneDrive Backup Enabled'.
	 */
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cl) {
		boolean isEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())) {
					if ("OneDrive Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
						isEnabled = true;
						break;
					}
				}
			}
		}
		return isEnabled;
	}

	/**
	 * Queues one restoreFiles run on the completion service with an empty-string result, so the
	 * future the timer takes carries no data and only signals that the task has ended.
	 */
	private void callRestoreFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		BaseController.printLogs("Files to restore ............... :", PCHelperConstant.isBrevityLogging());
		pool.submit(() -> restoreFiles(cloud, executor, pool), "");

	}

	/**
	 * One worker cycle: take the next event, restore it, release its id from batchUnderProcess,
	 * then sleep three seconds before the task ends. Any exception from the restore is logged and
	 * not rethrown, so the task still completes and the timer submits a replacement.
	 */
	private void restoreFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		logger.debug("....inside while loop restore..........");

		RestoreEvents restoreEvents = null;
		try {
			// Returns null when the queue is still empty after a reload; in that case the call has
			// already slept ten seconds.
			restoreEvents = getRestoreEventsFromOneDriveServer();
			if (restoreEvents != null) {

				restoreBatch(restoreEvents, cloud);
				logger.error(restoreEvents.getActionOnDeviceUUID()+ " %%%%%%% restore completed for file ....");
			} else {
				BaseController.printLogs("... no events for restore...", PCHelperConstant.isBrevityLogging());
			}

			if (!org.springframework.util.CollectionUtils.isEmpty(batchList)) {
				logger.debug("Thread ready for next File .... " + batchList.size());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("exception inside storageservice .... " + ex.getMessage());
			logger.trace("exception inside storageservice ...." + ex);
			
		}

		// The id is released here as well as inside restoreBatch, so an event whose restore threw
		// part way through becomes eligible again.
		if (restoreEvents != null && restoreEvents.getId() != null) {
			batchUnderProcess.remove(restoreEvents.getId().toString());
		}
		BaseController.printLogs("no files to upload so wait and then retry>>>>",
				PCHelperConstant.isBrevityLogging());
		logger.error("no files to upload so wait and then retry>>>>");
		try {
			// The timer resubmits only after this task returns, so each worker pauses at least
			// three seconds between events.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}

	}

	/**
	 * Restores every queued item of one event. It resolves the source device and the root being
	 * restored, and expands the event into stored item records only when no batch with this id
	 * exists yet. It then writes the batch, history and progress records and restores the items
	 * one by one. Before each item it checks whether the event was cancelled or the batch was
	 * stopped or paused. Each processed item's record is deleted, so a later run of the same event
	 * sees only what is left.
	 */
	public void restoreBatch(RestoreEvents restoreEvents, Cloud cloudval) {
		int cloudId = cloudval.getCloudId();
		logger.debug("... inside-restore ....." + restoreEvents.getId());

		String deviceUUID = restoreEvents.getActionOnDeviceUUID();

		BackupBatch backupBatch = new BackupBatch();
		// Matching properties are copied from the event; the id and the user name, taken from
		// actionBy, are then set explicitly on the batch.
		BeanUtils.copyProperties(restoreEvents, backupBatch);
		backupBatch.setId(restoreEvents.getId());
		String policyName = restoreEvents.getOfficePolicyName();
		backupBatch.setUserName(restoreEvents.getActionBy());

		// An existing batch with this id means the restore ran before. Its stored counters and
		// totals are reused below, and the item list is not rebuilt.
		BackupBatch pbBkpBatch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(),
				backupBatch.getId().toString());

		int uploadedFiles = 0;
		if (pbBkpBatch != null) {
			// uploadedFiles is stored as 'done/total', e.g. '12/40' gives 12; a value that cannot
			// be parsed leaves the count at 0.
			String[] parts = pbBkpBatch.getUploadedFiles().split("/");
			try {
				uploadedFiles = Integer.parseInt(parts[0]);
			} catch (Exception e) {
				logger.trace("Exception  :" + e);
				logger.error("Exception  :" + e.getMessage());

			}

		}
		logger.debug("....prev files ... " + uploadedFiles);
		Device device = utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);

		boolean isOutlookDevice = false;
		ExchangeService service = null;
		Map<String, String> existingFolders = new HashMap<>();
		// Mail restores need the Exchange app setting to get tokens; without it the method returns
		// before any record is written.
		if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			isOutlookDevice = true;
			EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(cloudId);
			if (appSetting == null) {
				logger.debug("...... ews app setting null save it....");
				return;
			}
			

		}

		String cloudName = cloudval.getCloudName();
		String userName = restoreEvents.getUserName();

		// get first version of the file from backup result
		BackUpImage backupImage = null;
		// Device-wide restores have no single root item. Otherwise the root item must exist in the
		// backup, or nothing is restored.
		if (!restoreEvents.isDevice()) {
			backupImage = downloadService.getBackupImageForId(cloudval.getCloudId(), device,
					restoreEvents.getFileInfo().getId());
			if (backupImage == null) {
				logger.debug("...... no file to restore....");
				return;
			}
		}
		boolean isFolder = false;
		boolean isDevice = false;
		String restoreFolder = "";
		if (restoreEvents.isDevice()) {
			isDevice = true;
		} else {
			// A folder named 'Files' with no device path is the base folder, so restoring it is
			// handled as a whole-device restore.
			if (backupImage.isFolder()) {
				if (!StringUtils.isEmpty(backupImage.getFileName()) && StringUtils.isEmpty(backupImage.getDevicePath())
						&& backupImage.getFileName().equalsIgnoreCase("Files")) {
					isDevice = true;
				} else {
					isFolder = true;
				}
			}
		}
		logger.debug("......device or folder or file..." + isDevice + "...." + isFolder);
		// Label for history and notification mail: 'All Folders' for a device restore, otherwise
		// parentPath/name for both folders and single items.
		if (isDevice) {
			restoreFolder = "All Folders";
		} else if (isFolder) {
			restoreFolder = backupImage.getDevicePath() + "/" + backupImage.getFileName();
		} else {
			restoreFolder = backupImage.getDevicePath() + "/" + backupImage.getFileName();
		}
		// With no parent path, the concatenation above yields text such as 'null/Inbox', which
		// becomes 'Inbox'.
		if (restoreFolder.startsWith("null/")) {
			restoreFolder = restoreFolder.replaceAll("null/", "");
		}

		// Collects the parent paths of the items queued below. It is filled only on a first run,
		// so a resumed mail restore skips the up-front folder pass and creates folders per item
		// instead.
		Set<String> folderSet = new HashSet<>();
		// The event is expanded into item records once; those stored records then drive both this
		// run and any resumed run.
		if (pbBkpBatch == null) {

			RestoreBackUpImage restoreBackUpImage = new RestoreBackUpImage();
			// backupImage is null for device restores; the empty copy passed on is not read by the
			// device branch of updateAllFilesforRestore.
			if (backupImage != null) {
				BeanUtils.copyProperties(backupImage, restoreBackUpImage);
			}
			updateAllFilesforRestore(restoreEvents, cloudval, cloudId, device, cloudName, userName, restoreBackUpImage,
					isFolder, isDevice, folderSet,restoreEvents.isRestoreDeletedFiles());
		}

		// Loads the stored records for this event. After an earlier partial run, only items not
		// yet processed remain.
		List<OfficeRestoreFileInfo> fileInfoList = getOfficeRestoreFileInfoFromListForBatchId(1,
				restoreEvents.getId().toString());

		if (CollectionUtils.isEmpty(fileInfoList)) {
			fileInfoList = new ArrayList<>();
			logger.debug(".... no files to process for batch ... ");
		}

		OfficeBackupPolicy officeBackupPolicy = utilServiceObj.getOfficeBackupPolicyForUser(cloudId,
				device.getUserName());

		// The mail-link option is taken from the user's policy and applies only to Outlook
		// devices.
		boolean createMailLinkEnabled = false;
		if (officeBackupPolicy != null) {
			// for mail only
			if (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {

				createMailLinkEnabled = officeBackupPolicy.isCreateMailLinkEnabled();
			}
		}

		// Record sizes were stored multiplied by 1024, so for mail the sum is divided back. For
		// example, two items of 3 and 5 are stored as 3072 and 5120, sum to 8192 and become 8.
		long totalSizeToUpload = 0;
		for (OfficeRestoreFileInfo fileInfo : fileInfoList) {
			totalSizeToUpload += fileInfo.getSize();
		}

		if (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			totalSizeToUpload = totalSizeToUpload / 1024;
		}
		logger.debug("....total size to restore fdf.&*&*... " + totalSizeToUpload);

		backupBatch.setTotalSizeToUpload(totalSizeToUpload);
		// A resumed batch keeps its original totals, so progress is still measured against the
		// whole restore and not just the remaining items.
		if (pbBkpBatch != null) {
			backupBatch.setTotalSizeToUpload(pbBkpBatch.getTotalSizeToUpload());
			backupBatch.setTotalNoOfFiles(pbBkpBatch.getTotalNoOfFiles());
		} else {
			backupBatch.setTotalNoOfFiles("" + fileInfoList.size());

		}
		backupBatch.setDeviceUUID(device.getDeviceUUID());
		// Writes the batch as STARTED with 'done/total' before any item is processed.
		startBackupBatch(backupBatch, cloudval, uploadedFiles);

		logger.debug(".... ss before save history...." + backupBatch.getUserName());

		String restorePath = "";
		boolean restoredInDiffPath = false;
		// In-place restores record a fixed label and set restoredInDiffPath to true; other
		// restores record the destination path as given.
		if (restoreEvents.isInPlaceRestore()) {
			restorePath = "In place Restore";
			restoredInDiffPath = true;
		} else {
			restorePath = restoreEvents.getDestinationPath();
		}

		// A missing policy is replaced by an empty one so later calls have one to pass. The
		// archive flag is forced off in every case, so the folder maps built below never include
		// archive folders.
		if (officeBackupPolicy == null) {
			officeBackupPolicy = new OfficeBackupPolicy();
		}
		officeBackupPolicy.setInPlaceMailArchiveEnabled(false);

		String destinationDeviceUUID = restoreEvents.getDestinationDeviceUUID();
		logger.debug("..... device before restore..... " + destinationDeviceUUID);

		// Destination device; its name and UUID go into history, and its name decides whether
		// tasks go to a different destination.
		Device destDevice = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
		logger.debug("..... device after..... " + destDevice);

		logger.debug(".....#restoreFolder# 1..." + restoreFolder);

		backupBatch.setId(restoreEvents.getId());
		// Holds the device name and restore label here; sendEmailForRestore fills in the remaining
		// fields.
		NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
		notifierEmailBodyElement.setDeviceName(device.getDeviceName());
		notifierEmailBodyElement.setRestoreFolder(restoreFolder);
		// The saveRestoreHistory call below creates the history and sends the restore-initiated
		// mail only when no history for this batch id exists; on a resumed run it just updates the
		// destination fields.
		User user = utilServiceObj.getUserInfoByName(cloudId, userName);
		// save restore history details during initial restore.
		saveRestoreHistory(cloudId, restoreFolder, backupBatch, totalSizeToUpload + "", restorePath, restoredInDiffPath,
				device, destDevice, cloudName, notifierEmailBodyElement, user);
		logger.debug(".....#restoreFolder# 2..." + restoreEvents.getId() + "...batch..." + backupBatch);

		// The total is this run's record count or, on a resumed run, the stored total. A
		// non-numeric stored value throws here, and restoreFiles logs it.
		int totalNoOfFilesToRestore = Integer.parseInt(backupBatch.getTotalNoOfFiles());

		// Creates or updates the progress record with the total and the batch id, and keeps any
		// restored count already stored.
		saveRestoreProgress(cloudId, device, fileInfoList, restoreEvents.getActionBy(), restoreEvents.getId().toString(),
				totalNoOfFilesToRestore);

		logger.debug(
				restoreEvents.getActionOnDeviceUUID() + "....deviceuuid..." + restoreEvents.getDestinationDeviceUUID());
		// Progress is read back for its restored count, so a resumed batch continues counting from
		// the stored value.
		RestoreProgressEvents restoreProgressEvents = utilServiceObj.getRestoreProgresByDeviceUUID(cloudId,
				device.getDeviceUUID(), restoreEvents.getActionBy());

		logger.debug(restoreProgressEvents.getRestoredFiles() + "....after save history ...." + fileInfoList.size());
		int errorCode = 0;
		Iterator<OfficeRestoreFileInfo> iterator = fileInfoList.iterator();
		int restoredFiles = restoreProgressEvents.getRestoredFiles();
		long restoredSize = 0;
		String currentRestorePath = "";
		long currentFolderRestoredFiles = 0;
		boolean isBatchStopped = false;

		// Set after the folderSet pass, so the up-front folder creation runs for the first mail
		// item only.
		boolean isFoldersCreated = false;

		while (iterator.hasNext()) {
			OfficeRestoreFileInfo item = iterator.next();
			// Checked before every item. If the restore event for the destination device no longer
			// exists, the item is skipped and the batch is aborted after the loop. The loop keeps
			// going, so every remaining item is skipped the same way.
			RestoreEvents restoreEventsObj = utilServiceObj.getRestoreEventByUUID(cloudId,
					restoreEvents.getDestinationDeviceUUID());

			if (restoreEventsObj == null) {
				logger.error("... cancel the restore....");
				isBatchStopped = true;
				continue;
			}
			// The batch is reloaded for every item, so a stop or pause written elsewhere takes
			// effect before the next item starts.
			pbBkpBatch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());

			if (pbBkpBatch != null) {
				if (StringUtils.isNotEmpty(pbBkpBatch.getErrorCode())) {
					// A stop (1207) or pause (1992) code ends the loop. The remaining item records
					// stay stored, and no completion is written for the batch.
					if (pbBkpBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)
							|| pbBkpBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
						if (pbBkpBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) {
							errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
						} else {
							errorCode = Integer.parseInt(PAUSED_BACKUP_ERROR_CODE);
						}

						if (errorCode > 0) {
							break;
						} else {
							logger.debug(".....batch status current..." + pbBkpBatch.getErrorCode());
						}

					}
				}
			}

			logger.debug(backupBatch.getId().toString() + "...inside while loop after msg ... " + item);

			try {
				// The backup image supplies the stored drive item id, and the backup file supplies
				// the path and content reference that the sync service restores.
				BackUpImage bkpImage = utilServiceObj.getBackupImageFile(cloudId, item.getBackupId(), device);
				BackupFile backupFile = utilServiceObj.getBackupFileForId(cloudval.getCloudId(), userName,
						item.getBackupId());

				// Records from all-version or single-item restores carry a name, possibly
				// version-renamed such as 'a(Version-2).txt', and it overrides the stored file
				// name.
				if (!StringUtils.isEmpty(item.getFileName())) {
					backupFile.setFileName(item.getFileName());
				}
				backupFile.setOdItemId(bkpImage.getOdItemId());

				logger.debug(item.getBackupId() + "....oditemid..." + bkpImage.getOdItemId() + "..."
						+ destDevice.getDestCollection());
				logger.debug(item.getFileName() + "...trying to download ... " + backupFile.getEwsId());

				if (isOutlookDevice) {
					// Target folder is the item's own path unless a custom destination is set. A
					// device restore prefixes it, a single item goes to the custom path itself,
					// and a folder restore keeps everything from the root folder's name onward.
					// For example, restoring 'Inbox' to 'Restored' turns 'Mail/Inbox/Sub' into
					// 'Restored/Inbox/Sub'.
					String path = backupFile.getFilePath();
					if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {
						String customPath = restoreEvents.getDestinationPath();
						// The leading slash is dropped first, then backslashes become forward
						// slashes and doubled slashes collapse, e.g. '/Restored\Old' becomes
						// 'Restored/Old'.
						if (customPath.startsWith("/")) {
							customPath = customPath.substring(1);
						}
						customPath = FilenameUtils.separatorsToUnix(customPath);
						customPath = customPath.replaceAll("//", "/");
						logger.debug(restoreEvents.isDevice() + "....eventsss..."
								+ (restoreEvents.getFileInfo() != null && restoreEvents.getFileInfo().isFolder()));
						if (restoreEvents.isDevice()) {
							path = customPath + "/" + path;
						} else if (restoreEvents.getFileInfo() != null && !restoreEvents.getFileInfo().isFolder()) {
							path = customPath;
						} else if (restoreEvents.getFileInfo() != null && restoreEvents.getFileInfo().isFolder()) {
							logger.debug("..folderest.....");
							if (backupImage != null) {
								logger.debug("..folderest1....." + backupImage.getFileName());
								String finalPath = path.substring(path.indexOf(backupImage.getFileName()));
								logger.debug(customPath + ".....final path ....." + finalPath.trim());
								path = customPath + "/" + finalPath;

							}
						}
					}
					// userName is reassigned to the file's owner and keeps that value for later
					// items in this loop.
					userName = backupFile.getUserName();

					// Mail goes to the source user's address, unless the destination device
					// differs from the source and is found; then its user's address is used.
					User userObj = utilServiceObj.getUserInfoByName(1, userName);
					String userMail = userObj.getEmailId();
					String mailUserName = userMail;
					if (!(restoreEvents.getActionOnDeviceUUID()
							.equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID()))) {
						Device destinationDevice = utilServiceObj.getDeviceForUUID(cloudId,
								restoreEvents.getDestinationDeviceUUID());
						if (destinationDevice != null) {
							userObj = utilServiceObj.getUserInfoByName(1, destinationDevice.getUserName());
							userMail = userObj.getEmailId();
							mailUserName = userMail;
						}
					}
					// Directory id of the target address through Microsoft Graph; it is an empty
					// string when no user matches.
					String userId = getUserId(mailUserName);

					logger.debug(backupFile.getOdItemId() + ".....DOWNLOADCHUNKS...." + path + "...");

					// For the first mail item only, every folder collected in folderSet is created
					// in the mailbox before any item is restored, so items land in existing
					// folders.
					if (!isFoldersCreated) {

						for (String exiFolder : folderSet) {

							// Each collected folder is rebased under the custom destination by the
							// same rules as the item path; for a folder restore, path is
							// recomputed the same way.
							if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {
								String customPath = restoreEvents.getDestinationPath();
								customPath = FilenameUtils.separatorsToUnix(customPath);
								customPath = customPath.replaceAll("//", "/");
								if (customPath.startsWith("/")) {
									customPath = customPath.substring(1);
								}
								customPath = FilenameUtils.separatorsToUnix(customPath);
								customPath = customPath.replaceAll("//", "/");
								if (restoreEvents.isDevice()) {
									exiFolder = customPath + "/" + exiFolder;
								} else if (restoreEvents.getFileInfo() != null
										&& !restoreEvents.getFileInfo().isFolder()) {
									exiFolder = customPath;
								} else if (restoreEvents.getFileInfo() != null
										&& restoreEvents.getFileInfo().isFolder()) {
									logger.debug("..folderest22.....");
									if (backupImage != null) {
										path = backupFile.getFilePath();
										logger.debug("..folderest33....." + backupImage.getFileName());
										String finalPath = path.substring(path.indexOf(backupImage.getFileName()));
										logger.debug(".....final path ....." + finalPath.trim());
										exiFolder = customPath + "/" + finalPath;
										path = customPath + "/" + finalPath;

									}
								}
							}
							logger.debug("....exifolder values.." + exiFolder);

							String idForFolder = "";
							// A fresh token and service are built for this pass. After a folder is
							// created the id-to-path map is reread, so the new folder's id can be
							// looked up. If any step throws, creation and the reread are tried
							// again with the service built so far.
							try {
								EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(cloudId);
								String token = getEWSAccesToken(appSetting);
								logger.debug("...got ewstoken....");
								service = getAuthenticatedService(token, mailUserName);
								logger.debug("....getexist folders....");
								existingFolders = getExistingFolders(service, mailUserName,
										officeBackupPolicy.isInPlaceMailArchiveEnabled());
								logger.debug("....finishedgetexist folders....");

								idForFolder = getKeyFromValue(existingFolders, exiFolder);

								if (StringUtils.isEmpty(idForFolder)) {
									createFoldersInMail(service, existingFolders, exiFolder, mailUserName,
											officeBackupPolicy.isInPlaceMailArchiveEnabled());
									existingFolders = new HashMap<>();
									existingFolders = getExistingFolders(service, mailUserName,
											officeBackupPolicy.isInPlaceMailArchiveEnabled());
									idForFolder = getKeyFromValue(existingFolders, exiFolder);
								}
							} catch (Exception e) {
								createFoldersInMail(service, existingFolders, exiFolder, mailUserName,
										officeBackupPolicy.isInPlaceMailArchiveEnabled());
								existingFolders = new HashMap<>();
								existingFolders = getExistingFolders(service, mailUserName,
										officeBackupPolicy.isInPlaceMailArchiveEnabled());
								idForFolder = getKeyFromValue(existingFolders, exiFolder);
							}
							logger.debug("... exist id exists .. " + idForFolder);
							isFoldersCreated = true;

						}
					}

					// Any path containing 'Tasks' or 'Contacts' goes to the dedicated task or
					// contact restore; all other items are restored as mail into a folder found or
					// created by path.
					if (!path.contains("Tasks") && !path.contains("Contacts")) {
						// a resumed batch has no folders to create first, so it connects here
						if (service == null) {
							// The service is kept in the local variable, so later items in this
							// batch reuse it without fetching a new token.
							service = getAuthenticatedService(
									getEWSAccesToken(utilServiceObj.getEwsAppSettingDetail(cloudId)), mailUserName);
						}
						// The folder is looked up by its exact, case-sensitive path. On a miss the
						// map is reread from the mailbox before anything is created, because the
						// cached map may be stale or, on a resumed run, empty.
						String idForFolder = getKeyFromValue(existingFolders, path);
						if (StringUtils.isEmpty(idForFolder)) {
							logger.debug("..idforfolder is empty so create...");
							try {
								existingFolders = getExistingFolders(service, mailUserName,
										officeBackupPolicy.isInPlaceMailArchiveEnabled());

								idForFolder = getKeyFromValue(existingFolders, path);
								if (StringUtils.isEmpty(idForFolder)) {
									createFoldersInMail(service, existingFolders, path, mailUserName,
											officeBackupPolicy.isInPlaceMailArchiveEnabled());
									existingFolders = new HashMap<>();
									existingFolders = getExistingFolders(service, mailUserName,
											officeBackupPolicy.isInPlaceMailArchiveEnabled());
									idForFolder = getKeyFromValue(existingFolders, path);
								}
							} catch (Exception e) {
								createFoldersInMail(service, existingFolders, path, mailUserName,
										officeBackupPolicy.isInPlaceMailArchiveEnabled());
								existingFolders = new HashMap<>();
								existingFolders = getExistingFolders(service, mailUserName,
										officeBackupPolicy.isInPlaceMailArchiveEnabled());
								idForFolder = getKeyFromValue(existingFolders, path);
							}

						}

						logger.debug(idForFolder + "..." + path + "..DOWNLOADCHUNKS for user...." + userName + "..."
								+ mailUserName + "....." + restoreEvents.isRestoreLinks());

						// Passes the folder id found, which is null if creation still left no
						// match, along with the link flags, the policy and the in-place flag; the
						// sync service performs the actual content restore.
						syncDownloadService.inPlaceRestoreForExchangeFromCloud(cloudval, userName, mailUserName,
								backupFile, idForFolder, device.getDestCollection(), createMailLinkEnabled, userId,
								restoreEvents.isRestoreLinks(), officeBackupPolicy, bkpImage.getOdItemId(), false,restoreEvents.isInPlaceRestore());
					} else {
						if (path.contains("Contacts")) {
							logger.debug("... trying to restore contacts ....");
							syncDownloadService.inPlaceRestoreForContactFromCloud(cloudval, userName, mailUserName,
									backupFile, device.getDestCollection(), bkpImage.getOdItemId());

						} else {
							logger.debug(".. trying to restore tasks..... ");
							// Tasks are marked as going to a different destination when the source
							// and destination device names differ, ignoring case.
							boolean differentDest = false;
							if (!(destDevice.getDeviceName().equalsIgnoreCase(device.getDeviceName()))) {
								differentDest = true;
							}
							syncDownloadService.inPlaceRestoreForTasksFromCloud(cloudval, userName, mailUserName,
									backupFile, device.getDestCollection(), bkpImage.getOdItemId(), differentDest);

						}
					}

				} else {
					// Same rebasing as for mail, except that spaces in the custom path become
					// '%20', e.g. 'My Files' becomes 'My%20Files', and the folder-restore tail is
					// trimmed.
					String path = backupFile.getFilePath();
					if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {
						String customPath = restoreEvents.getDestinationPath();
						if (customPath.startsWith("/")) {
							customPath = customPath.substring(1);
						}
						customPath = FilenameUtils.separatorsToUnix(customPath);
						customPath = customPath.replaceAll("//", "/");
						logger.debug(restoreEvents.isDevice() + "....eventsss..."
								+ (restoreEvents.getFileInfo() != null && restoreEvents.getFileInfo().isFolder()));
						logger.debug("...beforecustompath..." + customPath);
						customPath = customPath.replaceAll(" ", "%20");
						logger.debug("...aftercustompath..." + customPath);
						if (restoreEvents.isDevice()) {
							path = customPath + "/" + path;
						} else if (restoreEvents.getFileInfo() != null && !restoreEvents.getFileInfo().isFolder()) {
							path = customPath;
						} else if (restoreEvents.getFileInfo() != null && restoreEvents.getFileInfo().isFolder()) {
							logger.debug("..folderest.....");
							if (backupImage != null) {
								logger.debug("..folderest1....." + backupImage.getFileName());
								String finalPath = path.substring(path.indexOf(backupImage.getFileName()));
								logger.debug(".....final path ....." + finalPath.trim());
								finalPath = finalPath.trim();
								path = customPath + "/" + finalPath;

							}
						}
					}

					// Drive items go to the source user, unless the destination device differs
					// from the source and is found; then its user is used.
					String drivUserName = userName;
					if (!(restoreEvents.getActionOnDeviceUUID()
							.equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID()))) {
						Device destinationDevice = utilServiceObj.getDeviceForUUID(cloudId,
								restoreEvents.getDestinationDeviceUUID());
						if (destinationDevice != null) {
							drivUserName = destinationDevice.getUserName();
						}
					}

					logger.debug(restoreEvents.isInPlaceRestore() + "..... beforepath...." + path);

					// In-place restores drop the first occurrence of 'Files' from the path, e.g.
					// 'Files/Docs/a.txt' becomes '/Docs/a.txt'.
					if (restoreEvents.isInPlaceRestore()) {
						path = path.replaceFirst("Files", "");
					}

					logger.debug("..... afterpath...." + path);

					// An image with no storage place is read through getFileFromPG and restored
					// with inPlaceRestoreForOndriveFromPg; any other image is restored from cloud
					// storage.
					if ((bkpImage != null) && StringUtils.isEmpty(bkpImage.getStoragePlace())) {
						FileInfo fileInfo = downloadService.getFileFromPG(cloudId, userName,
								backupFile.getId().toString());

						logger.debug("..... file is in pg....." + path);
						syncDownloadService.inPlaceRestoreForOndriveFromPg(cloudval, backupFile, fileInfo, path,
								drivUserName, officeBackupPolicy, restoreEvents.isRestoreLinks(), false);

					} else {
						logger.debug("..... file is in cloud....." + path);
						syncDownloadService.inPlaceRestoreForOndriveFromCloud(cloudval, backupFile, path, drivUserName,
								officeBackupPolicy, restoreEvents.isRestoreLinks(), false);

					}

				}

				// Counts only items that reached this point without throwing; items that failed
				// are still added to the batch counters below.
				restoredFiles++;

				logger.debug(".......devpath1..." + currentRestorePath + "...." + backupFile.getFilePath());
				// track progress per restored folder
				if (StringUtils.isEmpty(currentRestorePath)
						|| !currentRestorePath.equalsIgnoreCase(backupFile.getFilePath())) {

					// When the item's path differs from the previous one, the per-folder counter
					// restarts at 0 and the new path is recorded. The check that follows then
					// counts this item, so a folder of three consecutive items ends at 3.
					currentFolderRestoredFiles = 0;
					currentRestorePath = backupFile.getFilePath();
					utilServiceObj.updateCurrentRestoreProgressPath(cloudId, currentFolderRestoredFiles,
							currentRestorePath, deviceUUID);
				}

				if (currentRestorePath.equalsIgnoreCase(backupFile.getFilePath())) {
					currentFolderRestoredFiles++;
				}

				restoredSize += item.getSize();
				// update progress for every 3 restored files
				if (restoredFiles % 3 == 0 || fileInfoList.size() < 3) {
					// Batches with fewer than three records update after every item. Larger ones
					// update only when the restored count reaches 3, 6, 9 and so on, so up to two
					// items may not show until completion clears the progress.
					utilServiceObj.updateRestoreProgress(cloudId, restoredFiles, (int) restoredSize,
							currentFolderRestoredFiles, currentRestorePath, deviceUUID, backupFile.getFileName(),
							restoreEvents.getActionBy());
				}

			} catch (Exception e) {
				// A failing item is logged and dropped from fileUnderProcess. The code below still
				// counts it and deletes its record, so it is not retried.
				e.printStackTrace();
				logger.error("Failed to handle the message!", e);
				fileUnderProcess.remove(item.getBackupId().toString());
			}

			logger.debug(uploadedFiles + ".... before deleting batchid check..... " + backupBatch.getId());
			// Adds one file and the item's stored size to the batch and overview counters, whether
			// or not the restore succeeded.
			updateBackupBatch(backupBatch, cloudval, 1, item.getSize());
			utilServiceObj.removeOfficeRestoreDriveItem(cloudId, item.getId());
			logger.debug(item.getId() + ".. batch id completed...." + backupBatch.getId());
			// After the last item the batch is finished. Progress and the restore event are
			// removed, the batch is marked COMPLETED, and the device's successful-restore count
			// goes up by one.
			if (!iterator.hasNext()) {

				utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getDestinationDeviceUUID());
				utilServiceObj.deleteRestoreEventForDeviceUUID(cloudId, restoreEvents.getDestinationDeviceUUID(),
						policyName);
				batchUnderProcess.remove(backupBatch.getId().toString());
				updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), COMPLETED,
						backupBatch.getDeviceUUID(), errorCode);

				DeviceBackupOverView overView = utilServiceObj.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
				overView.setNoOfSuccessfulRestores(overView.getNoOfSuccessfulRestores() + 1);
				utilServiceObj.updateDeviceBackupOverView(cloudId, overView);

				logger.debug(backupBatch.getTotalNoOfFiles() + ".."

						+ " completed...." + backupBatch.getId());

			}

		}

		logger.debug("....error code..... " + errorCode);
		// A cancelled event discards every record of the batch, including those the loop never
		// reached, and marks the batch ABORTED with the stop code.
		if (isBatchStopped) {
			for (OfficeRestoreFileInfo item : fileInfoList) {
				utilServiceObj.removeOfficeRestoreDriveItem(cloudId, item.getId());
			}
			utilServiceObj.deleteMailRestoreBatch(cloudId, backupBatch.getId(), policyName);
			errorCode = 1207;
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "ABORTED", backupBatch.getDeviceUUID(),
					errorCode);
			batchUnderProcess.remove(backupBatch.getId().toString());
		} else if (CollectionUtils.isEmpty(fileInfoList)) {
			utilServiceObj.deleteMailRestoreBatch(cloudId, backupBatch.getId(), policyName);

			batchUnderProcess.remove(backupBatch.getId().toString());
			logger.debug(backupBatch.getDeviceUUID() + ".... update batch ... " + backupBatch.getId());
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), COMPLETED, backupBatch.getDeviceUUID(),
					errorCode);
			utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getDestinationDeviceUUID());

		} else {
			logger.debug(".. debug bug .. 2450 .." + CollectionUtils.isEmpty(fileInfoList));
		}

		// The stored batch supplies the uploaded size. When the history written at the start
		// exists, saveRestoreHistory only updates its destination fields.
		BackupBatch batch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
		if (batch != null) {
			logger.debug("....restored size..... " + batch.getUploadedSize());

			logger.debug(".....#restoreFolder#..." + restoreFolder);
			saveRestoreHistory(cloudId, restoreFolder, backupBatch, batch.getUploadedSize() + "", restorePath,
					restoredInDiffPath, device, destDevice, "", null, null);

		}
		// The event and both progress records are removed in every outcome that reaches this
		// point, including stop and pause.
		utilServiceObj.deleteRestoreEventForDeviceUUID(cloudId, restoreEvents.getDestinationDeviceUUID(), policyName);

		utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getActionOnDeviceUUID());

		logger.debug("....deletedevents..... " + restoreEvents.getDestinationDeviceUUID() + "..."
				+ restoreEvents.getActionOnDeviceUUID());
	}

	/**
	 * Looks up the Graph user id for an address with a mail filter limited to one result. It
	 * prefers a user whose mail and principal name both equal the address, otherwise takes one
	 * whose mail matches, and returns an empty string when none does.
	 */
	private String getUserId(String mailUserName) {
		String emailId = mailUserName;
		String userId = "";
		com.microsoft.graph.models.User userFound = null;

		List<Option> requestOptions = new ArrayList<Option>();
		// quotes are doubled to keep the address inside the OData string literal
		requestOptions.add(new QueryOption("$filter", "mail eq '" + StringUtils.replace(emailId, "'", "''") + "'"));

		UserCollectionPage iUserCollectionPage = OneDriveUtil.getGraphClient().users().buildRequest(requestOptions)
				.top(1).get();
		for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
			logger.debug(userObjVal.userPrincipalName + "... user val..." + userObjVal.givenName);

			if (emailId.equalsIgnoreCase(userObjVal.mail) && emailId.equalsIgnoreCase(userObjVal.userPrincipalName)) {
				userFound = userObjVal;
				break;
			}
		}
		if (userFound == null) {
			for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
				if (emailId.equalsIgnoreCase(userObjVal.mail)) {
					userFound = userObjVal;
					break;
				}

			}
		}
		if (userFound != null) {
			userId = userFound.id;
		}
		return userId;
	}

	/**
	 * Expands the event into stored OfficeRestoreFileInfo records, one per item to restore, and
	 * adds each queued item's parent path to folderSet. Folder restores start from the root image
	 * plus its descendants, and device restores from the base folders plus theirs. Single items
	 * are stored directly, or as every version when that is requested.
	 */
	private void updateAllFilesforRestore(RestoreEvents restoreEvents, Cloud cloudval, int cloudId, Device device,
			String cloudName, String userName, RestoreBackUpImage backupImage, boolean isFolder, boolean isDevice,
			Set<String> folderSet, boolean isRestoreDeletedMail) {
		if (isFolder) {
			logger.debug("...issFOLDER .backupFile..." + backupImage.getId());
			// folder restore
			List<RestoreBackUpImage> backupImages = new ArrayList<RestoreBackUpImage>();
			backupImages.add(backupImage);

			// Children are looked up by the folder's full path, parent path plus separator plus
			// name; a top-level folder uses its name alone.
			if (!StringUtils.isEmpty(backupImage.getDevicePath())) {
				logger.debug("... filespath not empty ...");
				downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName, backupImage.getDevicePath()
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImage.getFileName(), device, cloudId,
						backupImages);
			} else {
				logger.debug("... filespath empty ...");
				downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName, backupImage.getFileName(),
						device, cloudId, backupImages);
			}

			logger.debug(".....isfolder files... " + backupImages.size());
			updateFilesForRestore(restoreEvents, cloudId, device, cloudName, userName, backupImages,
					restoreEvents.getRestoreDataBefore(), folderSet, isRestoreDeletedMail);

		} else if (isDevice) {
			List<RestoreBackUpImage> backupImagesList = new ArrayList<>();
			// Base folders are both kept in the list and expanded; each lookup appends that
			// folder's descendants to backupImagesList.
			List<RestoreBackUpImage> backupImages = downloadService.getBaseFoldersForDeviceLatest(cloudval.getCloudId(),
					device);
			backupImagesList.addAll(backupImages);
			logger.debug("..... isDEVICE basefolderss... " + backupImagesList.size());

			for (RestoreBackUpImage backupImageObj : backupImages) {
				if (!StringUtils.isEmpty(backupImageObj.getDevicePath())) {
					logger.debug("... filespath not empty ...");
					downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName,
							backupImageObj.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
									+ backupImageObj.getFileName(),
							device, cloudId, backupImagesList);
				} else {
					logger.debug("... filespath empty ...");
					downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName,
							backupImageObj.getFileName(), device, cloudId, backupImagesList);
				}
			}

			updateFilesForRestore(restoreEvents, cloudId, device, cloudName, userName, backupImagesList,
					restoreEvents.getRestoreDataBefore(), folderSet, isRestoreDeletedMail);
		} else {
			// store file details
			BackupFile backupFile = utilServiceObj.getBackupFileForId(cloudval.getCloudId(), userName,
					restoreEvents.getFileInfo().getId());

			logger.debug(backupFile.getLastServerModifiedTime() + "....isFILEEEE.lastservermodified check..... "
					+ backupFile.getLastServerModifiedTime());

			logger.debug("..file restore ... " + restoreEvents.isRestoreAllVersions());
			if (restoreEvents.isRestoreAllVersions()) {
				storeRestoreElementsForAllVersions(restoreEvents, cloudId, device, backupImage);
			} else {
				boolean restoreAllowed = true;
				// A positive restore-before time excludes items changed after it, and 0 or less
				// turns the filter off. For example, a cutoff of 1000 drops an item modified at
				// 1500.
				if ((restoreEvents.getRestoreDataBefore() > 0)
						&& (backupFile.getLastServerModifiedTime() > restoreEvents.getRestoreDataBefore())) {
					restoreAllowed = false;
				}

				if (restoreAllowed) {
					OfficeRestoreFileInfo officeRestoreFileInfo = new OfficeRestoreFileInfo();
					officeRestoreFileInfo.setBackupId(backupFile.getBackupId().toString());
					officeRestoreFileInfo.setFileName(backupImage.getFileName());
					officeRestoreFileInfo.setRestoreEventId(restoreEvents.getId().toString());
					officeRestoreFileInfo.setOdItemId(backupImage.getOdItemId());
					officeRestoreFileInfo.setFilePath(backupImage.getDevicePath());
					// Sizes are stored multiplied by 1024; mail restores divide the summed total
					// back when they compute the batch size.
					officeRestoreFileInfo.setSize(backupImage.getSize() * 1024L);
					officeRestoreFileInfo.setDeviceUUID(backupImage.getDeviceUUID());

					folderSet.add(backupFile.getFilePath());
					utilServiceObj.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
				}
			}

		}
	}

	/**
	 * Sum of the stored record sizes; 0 for an empty list.
	 */
	long getTotalSize(List<OfficeRestoreFileInfo> fileInfoList) {
		long totalSize = 0;
		for (OfficeRestoreFileInfo fileInfo : fileInfoList) {
			totalSize = totalSize + fileInfo.getSize();
		}
		return totalSize;
	}

	/**
	 * Creates or updates the progress record for the source device and requesting user, setting
	 * the total and the batch id. An existing record keeps its restored count, which restoreBatch
	 * then reads back as its starting point.
	 */
	void saveRestoreProgress(int cloudId, Device device, List<OfficeRestoreFileInfo> fileInfoList, String actionBy,
			String batchId, int totalNoOfFilesForRestore) {

		RestoreProgressEvents restoreProgressEvents = utilServiceObj.getRestoreProgresByDeviceUUID(cloudId,
				device.getDeviceUUID(), actionBy);
		getTotalSize(fileInfoList);
		if (restoreProgressEvents == null) {
			restoreProgressEvents = new RestoreProgressEvents();

		} else {
			restoreProgressEvents.setId(restoreProgressEvents.getId());
		}

		restoreProgressEvents.setTotalNoOfFilesForRestore(totalNoOfFilesForRestore);
		restoreProgressEvents.setDeviceUUID(device.getDeviceUUID());
		restoreProgressEvents.setUserName(actionBy);
		restoreProgressEvents.setBatchId(batchId);
		utilServiceObj.saveRestoreProgressForDevice(cloudId, restoreProgressEvents);
	}

	/**
	 * Creates each missing level of a path in the user's mailbox, from the top down.
	 * 'Restored/Inbox/Sub' is checked as 'Restored', then 'Restored/Inbox', then
	 * 'Restored/Inbox/Sub'. The first level goes under the mailbox's top folder and deeper levels
	 * under the id mapped to their parent path. The reread map is local, so callers reread it
	 * themselves.
	 */
	private void createFoldersInMail(ExchangeService service, Map<String, String> existingFolders, String exiFolder,
			String userMail, boolean isInplace) {
		// Splits the path into its name elements by the platform's path rules.
		String[] paths = StreamSupport.stream(Paths.get(exiFolder).spliterator(), false).map(Path::toString).toArray(String[]::new);
		String checkPath = "";
		boolean isParent = false;
		for (String folPath : paths) {

			logger.debug("..... aaa .... " + folPath);

			if (!StringUtils.isEmpty(checkPath)) {
				checkPath = checkPath + "/" + folPath;
			} else {
				checkPath = folPath;
				// Only the first element is created under the mailbox root; isParent is cleared at
				// the end of each pass.
				isParent = true;
			}
			boolean pathExists = existingFolders.containsValue(checkPath);
			logger.debug(checkPath + ".....pathexists.... " + pathExists);

			if (!pathExists) {
				try {
					if (isParent) {
						logger.debug("....parent....." + checkPath);
						Folder folder = new Folder(service);
						// Display name is the level's own name with any slashes removed.
						folder.setDisplayName(checkPath.replaceAll("/", ""));

						Mailbox userMailboxObj = new Mailbox(userMail);
						FolderId parentId = new FolderId(WellKnownFolderName.MsgFolderRoot, userMailboxObj);

						service.createFolder(folder, parentId);
						logger.debug("...wait for 30 sec...");
					} else {
						// Parent is everything before the last slash. child keeps that slash,
						// which the display name drops, so 'Restored/Inbox' gives parent
						// 'Restored' and name 'Inbox'.
						String parentpath = checkPath.substring(0, checkPath.lastIndexOf('/'));
						String child = checkPath.substring(checkPath.lastIndexOf("/"));
						logger.debug(parentpath + "....child....." + child);
						logger.debug(parentpath + "..parentpathandchild.." + child);
						logger.debug(parentpath + "..parentpathandchild22.." + child);
						Folder folder = new Folder(service);
						folder.setDisplayName(child.replaceAll("/", ""));

						FolderId parentId = new FolderId();
						parentId.setUniqueId(getKeyFromValue(existingFolders, parentpath));

						service.createFolder(folder, parentId);
						logger.debug("...createdfolder....." + parentpath + child);

						logger.debug("...wait for 30 sec...");
					}

					// After each creation it waits 30 seconds and rereads the map, so the next
					// level can find its new parent's id. Failures are logged and the next level
					// is still tried.
					Thread.sleep(30000);
					existingFolders = new HashMap<>();
					existingFolders = getExistingFolders(service, userMail, isInplace);

				} catch (Exception e1) {
					e1.printStackTrace();
					logger.error("... ERRORR...... " + e1.getMessage());
				}
			}
			isParent = false;

		}

	}

	/**
	 * Returns the folder id whose mapped path equals value exactly, case-sensitively, or null when
	 * none does; value must not be null.
	 */
	public static String getKeyFromValue(Map<String, String> folderMap, String value) {
		logger.debug("..checkforFolder...." + value);
		boolean isInPlaceArchiveFolder = false;
		if (value.startsWith(IN_PLACE_ARCHIVE)) {
			isInPlaceArchiveFolder = true;

		}
		for (String key : folderMap.keySet()) {
			String exitFolderPath = folderMap.get(key);
			if (!StringUtils.isEmpty(exitFolderPath)) {
				if (isInPlaceArchiveFolder) {

				}
			}

			logger.debug(exitFolderPath + "...getKeyFromValue111...." + value + "..." + isInPlaceArchiveFolder);

			if (exitFolderPath.equals(value)) {
				logger.debug(exitFolderPath + "....keyfound...." + key);
				return key;

			}

		}
		logger.debug("...key not found for path...." + value);
		return null;
	}

	/**
	 * Gets an app-only access token for the Exchange resource from the tenant's client id and
	 * secret, waiting up to 30 seconds. Any failure, including a timeout, is rethrown as
	 * IllegalStateException. Its private two-thread pool is shut down in every case. The method is
	 * synchronized on the class, so token requests run one at a time.
	 */
	public synchronized static String getEWSAccesToken(EWSAppSetting ewsAppSetting) {
		String accessToken = "";
		ExecutorService es = Executors.newFixedThreadPool(2);
		try {
			System.currentTimeMillis();

			AuthenticationContext context = new AuthenticationContext(AUTHORITY + ewsAppSetting.getTenantId(), false,
					es);

			AuthenticationCallback<AuthenticationResult> callback = new AuthenticationCallback<AuthenticationResult>() {
				@Override
				public void onSuccess(AuthenticationResult result) {
					logger.debug("received token");

				}

				@Override
				public void onFailure(Throwable exc) {
					throw new RuntimeException(exc);

				}
			};

			logger.debug("requesting token");

			Future<AuthenticationResult> future = context.acquireToken(RESOURCE,
					new ClientCredential(ewsAppSetting.getClientId(), ewsAppSetting.getClientSecretKey()), callback);
			accessToken = future.get(30, TimeUnit.SECONDS).getAccessToken();
		} catch (Exception e) {
			logger.error("... ERRORR...... " + e.getMessage());
			throw new IllegalStateException("no EWS token", e);
		} finally {
			es.shutdown();
		}
		return accessToken;

	}

	/**
	 * Builds an EWS client that sends the bearer token, anchors requests to the given mailbox and
	 * impersonates it by principal name. On an exception it logs and returns the service as far as
	 * it was configured, or null if construction itself failed.
	 */
	public static ExchangeService getAuthenticatedService(String token, String senderAddr) {

		ExchangeService service = null;
		try {

			service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
			service.getHttpHeaders().put("Authorization", "Bearer " + token);
			service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);
			service.setUrl(new URI(EWS_URL));
			service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, senderAddr));

		} catch (Exception e) {
			logger.error("... ERRORR...... " + e.getMessage());

		}
		return service;

	}

	/**
	 * Recursively adds every folder under parentFolderId to the map as id to 'parentPath/name',
	 * e.g. parent 'Inbox' and child 'Sub' give 'Inbox/Sub', and an empty parent gives 'Sub'. An
	 * exception at any level is printed and ends that level.
	 */
	private static void findAllSubFoldersList(ExchangeService service, FolderId parentFolderId, String parentPath,
			Map<String, String> existingFolders) {
		FindFoldersResults foundFolders = null;
		try {
			foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));

			for (Folder subFolder : foundFolders) {

				String path = parentPath + "/" + subFolder.getDisplayName();

				// Strips leading slashes, one per pass, for up to 15 passes.
				for (int i = 0; i < 15; i++) {

					if (path.startsWith("/")) {
						path = path.replaceFirst("/", "");
					}

				}
				existingFolders.put(subFolder.getId().getUniqueId(), path);
				findAllSubFoldersList(service, subFolder.getId(), path, existingFolders);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Archive counterpart of findAllSubFoldersList. Stored values carry the IN_PLACE_ARCHIVE
	 * prefix, e.g. 'In-Place Archive/Inbox/Sub', while the recursion passes the unprefixed path
	 * down.
	 */
	private static void findAllSubFolders(ExchangeService service, FolderId parentFolderId, String parentPath,
			Map<String, String> existingFolders) {
		FindFoldersResults foundFolders = null;
		try {
			foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));

			for (Folder subFolder : foundFolders) {

				String path = parentPath + "/" + subFolder.getDisplayName();
				logger.debug("...before replacepath..." + path);
				logger.debug("...after replacepath..." + path);
				logger.debug(path + ".....folder...." + subFolder.getDisplayName());
				existingFolders.put(subFolder.getId().getUniqueId(), IN_PLACE_ARCHIVE + "/" + path);
				findAllSubFolders(service, subFolder.getId(), path, existingFolders);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Builds the archive part of a folder map. It holds the archive root under IN_PLACE_ARCHIVE,
	 * each top-level archive folder apart from the names skipped below, and all their descendants;
	 * errors are printed and the map built so far is returned.
	 */
	private static Map<String, String> addInPlaceArchiveFolders(ExchangeService service, String userMail) {
		Map<String, String> existingFolders = new HashedMap();

		Mailbox userMailbox = new Mailbox(userMail);
		String uniqId = "";
		try {
			Folder archfolder = Folder.bind(service, WellKnownFolderName.ArchiveMsgFolderRoot);
			uniqId = archfolder.getId().getUniqueId();
			existingFolders.put(uniqId, IN_PLACE_ARCHIVE);

			FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);

			FindFoldersResults inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));

			for (Folder folder : inPlaceFolders.getFolders()) {

				if (StringUtils.isEmpty(folder.getDisplayName()) || "PersonMetadata".equalsIgnoreCase(folder.getDisplayName()) || "Tasks".equalsIgnoreCase(folder.getDisplayName()) || "Calendar".equalsIgnoreCase(folder.getDisplayName())) {
					continue;
				}
				String path = "In-Place Archive/" + folder.getDisplayName();
				existingFolders.put(folder.getId().getUniqueId(), path);

				findAllSubFolders(service, folder.getId(), folder.getDisplayName(), existingFolders);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return existingFolders;

	}

	/* To get the exchange folders for userMail */

	private static Map<String, String> getExistingFolders(ExchangeService service, String userMail, boolean isInplace) {
		// Map of folder id to slash path for the user's mailbox. It holds the top-level folders
		// except three skipped names, each followed by all its descendants, and is preceded by
		// archive folders when isInplace is set. Failures are logged and the map built so far is
		// returned.
		Map<String, String> folderMap = new HashMap<>();

		try {
			if (isInplace) {
				folderMap = addInPlaceArchiveFolders(service, userMail);
			}
			FolderView folderview = new FolderView(100);
			FolderId folderIds = new FolderId(WellKnownFolderName.MsgFolderRoot, new Mailbox(userMail));

			folderview.setTraversal(FolderTraversal.Deep);
			FindFoldersResults findFolders = service.findFolders(folderIds, new FolderView(Integer.MAX_VALUE));

			for (Folder folder : findFolders.getFolders()) {

				String folderName = folder.getDisplayName();

				if (folderName.equalsIgnoreCase("Calendar") || folderName.equalsIgnoreCase("Contacts") || folderName.equalsIgnoreCase("Yammer Root")) {
					continue;
				}
				// A parent already present in the map contributes its path as a prefix.
				if (folder.getParentFolderId() != null) {
					String parentName = folderMap.get(folder.getParentFolderId().getUniqueId());
					if (!StringUtils.isEmpty(parentName)) {
						folderName = parentName + "/" + folderName;

					}
				}

				folderMap.put(folder.getId().getUniqueId(), folderName);

				findAllSubFoldersList(service, folder.getId(), folderName, folderMap);

			}

		} catch (Exception e) {

			logger.error("... ERRORR...... " + e.getMessage());
		}

		return folderMap;

	}

	/**
	 * Stores one record for each version found at the image's path and name that passes the
	 * restore-before cutoff. Repeats of the same path are renamed so they do not overwrite each
	 * other. Three versions of 'a.txt' are stored as 'a.txt', 'a(Version-2).txt' and
	 * 'a(Version-3).txt', and 'notes' without an extension becomes 'notes(Version-2)'.
	 */
	private void storeRestoreElementsForAllVersions(RestoreEvents restoreEvents, int cloudId, Device device,
			RestoreBackUpImage backupImage) {
		Map<String, Long> fileVersionMapTemp = new HashedMap();
		List<BackUpImage> backUpImages = utilServiceObj.getAllVersionsFromBackupImage(cloudId,
				backupImage.getDevicePath(), backupImage.getFileName(), device);
		logger.debug(".....versions.... " + backUpImages.size());
		for (BackUpImage backUpImage : backUpImages) {
			// The key is the path and name joined with no separator; the renaming is applied to
			// the image objects the lookup returned.
			String mapKey = backUpImage.getDevicePath() + backUpImage.getFileName();
			// number repeated versions of the same path
			if (fileVersionMapTemp.containsKey(mapKey)) {
				Long versionVal = fileVersionMapTemp.get(mapKey);
				fileVersionMapTemp.remove(mapKey);
				versionVal = versionVal + 1;
				fileVersionMapTemp.put(mapKey, versionVal);
				String newFileName = "";
				if (StringUtils.isNotEmpty(FilenameUtils.getExtension(backUpImage.getFileName()))) {
					int lastDot = backUpImage.getFileName().lastIndexOf('.');

					newFileName = backUpImage.getFileName().substring(0, lastDot) + VERSION + versionVal + ")"
							+ backUpImage.getFileName().substring(lastDot);

				} else {
					newFileName = backUpImage.getFileName() + VERSION + versionVal + ")";
				}
				logger.debug(".....new file name ... " + newFileName);
				backUpImage.setFileName(newFileName);

			} else {
				fileVersionMapTemp.put(mapKey, 1L);
			}

		}

		for (BackUpImage image : backUpImages) {
			boolean restoreAllowed = true;
			if ((restoreEvents.getRestoreDataBefore() > 0)
					&& (image.getLastServerModifiedTime() > restoreEvents.getRestoreDataBefore())) {
				restoreAllowed = false;
			}

			if (restoreAllowed) {
				OfficeRestoreFileInfo officeRestoreFileInfo = new OfficeRestoreFileInfo();
				officeRestoreFileInfo.setBackupId(image.getId().toString());
				officeRestoreFileInfo.setFileName(image.getFileName());
				officeRestoreFileInfo.setRestoreEventId(restoreEvents.getId().toString());
				officeRestoreFileInfo.setOdItemId(image.getOdItemId());
				officeRestoreFileInfo.setSize(image.getSize() * 1024L);
				// Every version record takes its folder path from the image passed in, not from
				// the version itself.
				officeRestoreFileInfo.setFilePath(backupImage.getDevicePath());
				utilServiceObj.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
			}
		}

	}

	/**
	 * Fills the source fields from device, the restoring side from destDevice plus the batch's
	 * user, and then the size, destination and different-path flag passed in.
	 */
	private void updateRestoreHistoryValues(BackupBatch backupBatch, Device device, String totalSizeRestore,
			String destFolder, boolean restoredInDiffPath, RestoreHistory restoreHistoy, Device destDevice) {
		restoreHistoy.setUserName(device.getUserName());
		restoreHistoy.setDeviceName(device.getDeviceName());
		restoreHistoy.setDeviceUUID(device.getDeviceUUID());

		restoreHistoy.setRestoreByDeviceName(destDevice.getDeviceName());
		restoreHistoy.setRestoreByUserName(backupBatch.getUserName());
		restoreHistoy.setRestoreByDeviceUUID(destDevice.getDeviceUUID());

		restoreHistoy.setRestoredSize(totalSizeRestore);
		restoreHistoy.setDestFolder(destFolder);
		restoreHistoy.setRestoredInDiffPath(restoredInDiffPath);
	}

	/**
	 * Writes the restore history keyed by batch id. The first call for a batch creates it from the
	 * batch fields and sends the restore-initiated mail; later calls update only destFolder and
	 * restoredInDiffPath. A batch without an id gets a new record and no mail. Errors are logged
	 * and not thrown.
	 */
	private void saveRestoreHistory(int cloudId, String restoreFolder, BackupBatch backupBatch, String totalSizeRestore,
			String destFolder, boolean restoredInDiffPath, Device device, Device destDevice, String cloudName,
			NotifierEmailBodyElement notifierEmailBodyElement, User user1) {

		RestoreHistory restoreHistoy = new RestoreHistory();
		try {
			if (backupBatch.getId() != null) {

				RestoreHistory history = utilServiceObj.getRestoreHistoryById(cloudId, backupBatch.getId());
				if (history == null) {
					logger.debug(destDevice.getDeviceName() + "...totalSizeRestore...." + totalSizeRestore);
					BeanUtils.copyProperties(backupBatch, restoreHistoy);

					if (!StringUtils.isEmpty(restoreFolder)) {

						restoreHistoy.setRestoreFolder(restoreFolder);
					}
					updateRestoreHistoryValues(backupBatch, device, totalSizeRestore, destFolder, restoredInDiffPath,
							restoreHistoy, destDevice);
					utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);

					sendEmailForRestore(cloudId, device, cloudName, notifierEmailBodyElement, user1, destDevice,
							restoreHistoy.getRestoreByUserName());
				} else {
					logger.debug("......restore history already exists :" + backupBatch.getId() + "...."
							+ backupBatch.getStatus());
					history.setDestFolder(destFolder);
					history.setRestoredInDiffPath(restoredInDiffPath);
					utilServiceObj.saveRestoreHistory(cloudId, history);

				}

			} else {
				BeanUtils.copyProperties(backupBatch, restoreHistoy);
				updateRestoreHistoryValues(backupBatch, device, totalSizeRestore, destFolder, restoredInDiffPath,
						restoreHistoy, destDevice);
				utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);
			}
		} catch (Exception e) {
			logger.trace("Error failed to saveRestoreHistory..." + e);
			logger.error("Error failed to saveRestoreHistory ..." + e.getMessage());

		}
	}

	/**
	 * Sends to user1's address, or to the source device user's address when that user differs from
	 * user1. The body names the source device as the restore device and the destination device as
	 * the device. Errors are logged only.
	 */
	private void sendEmailForRestore(int cloudId, Device device, String cloudName,
			NotifierEmailBodyElement notifierEmailBodyElement, User user1, Device destDevice, String actionBy) {
		try {
			String userName = user1.getUserName();
			logger.debug(device.getUserName() + "...start mail restore... " + userName);
			String emailId = user1.getEmailId();

			String actionOn = device.getUserName();

			notifierEmailBodyElement.setRestoreDeviceName(device.getDeviceName());
			notifierEmailBodyElement.setNotifyAllAdmins(true);
			notifierEmailBodyElement.setUserName(userName);
			notifierEmailBodyElement.setCloudId(cloudId);
			notifierEmailBodyElement.setCloudName(cloudName);
			notifierEmailBodyElement.setDeviceName(destDevice.getDeviceName());

			if (!device.getUserName().equalsIgnoreCase(userName)) {
				// Send Email to admin and actionon user.
				User user = utilServiceObj.getUserInfoByName(cloudId, device.getUserName());
				emailId = user.getEmailId();
			}
			notifierEmailBodyElement.setUserName(userName);

			sendEmail("restore-initiated", actionOn, actionBy, emailId, notifierEmailBodyElement,
					device.getDeviceUUID());
			logger.debug(userName + "...end mail restore... " + emailId);
		} catch (Exception e) {
			logger.error("error trying to send mail .." + e.getMessage());
		}

	}

	/**
	 * Keeps the newest version of each file for non-mail restores. Files without a device path are
	 * grouped by name alone, and the others by path and then name; each group keeps its latest
	 * modified image. For example, two 'Docs/a.txt' images modified at 100 and 200 leave only the
	 * one at 200. Result order follows map iteration.
	 */
	private List<RestoreBackUpImage> getFilteredBackupImageListByGrouping(List<RestoreBackUpImage> backUpImages) {
		logger.debug("Inside grouping backup images");

		List<RestoreBackUpImage> filteredBackUpImages = new ArrayList<>();

		/////// For files placed under base folder
		// get files based on filename and last modifieddate
		backUpImages.stream().filter(p -> p.getDevicePath() == null) // get all device level files
				.collect(Collectors.toList()).stream()
				.collect(Collectors.groupingBy(RestoreBackUpImage::getFileName)).entrySet().stream()
				.forEach(p -> filteredBackUpImages.add((p.getValue()).stream()
						.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed())
						.findFirst().get()));
		/////// For files placed under sub folder
		Map<String, Map<String, List<RestoreBackUpImage>>> map = backUpImages.stream() // get all files under folders
				.filter(p -> p.getDevicePath() != null)
				.collect(Collectors.groupingBy(RestoreBackUpImage::getDevicePath,
						Collectors.groupingBy(RestoreBackUpImage::getFileName)));

		for (Map.Entry<String, Map<String, List<RestoreBackUpImage>>> entry : map.entrySet()) {
			entry.getValue().entrySet().stream()
					.forEach(p -> filteredBackUpImages.add((p.getValue()).stream()
							.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed())
							.findFirst().get()));

		}

		return filteredBackUpImages;
	}

	/**
	 * Turns the collected folder images into item records. It lists the latest backup files under
	 * each folder's full path and reduces them to one image per item, using separate rules for
	 * mail and other devices. It then stores a record for each image that passes the folder,
	 * deleted and cutoff checks, and adds its parent path to folderSet.
	 */
	private void updateFilesForRestore(RestoreEvents restoreEvents, int cloudId, Device device, String cloudName,
			String userName, List<RestoreBackUpImage> backupImages, long restoreDateBefore, Set<String> folderSet, boolean isRestoreDeletedMail) {
		List<RestoreBackUpImage> overallFiles = new ArrayList<>();
		if (!CollectionUtils.isEmpty(backupImages)) {
			List<RestoreBackUpImage> backupImagesFolderFile = new ArrayList<>();
			for (RestoreBackUpImage backupImagedata : backupImages) {
				logger.debug("....files1  ..." + backupImagedata.getId());
				if (StringUtils.isNotEmpty(backupImagedata.getDevicePath())) {

					logger.debug("....files2  ..." + backupImagedata.getDevicePath());
					backupImagesFolderFile = downloadService.getBackupFilesForBasePathLatest(cloudId, cloudName,
							userName, device, (backupImagedata.getDevicePath()
									+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImagedata.getFileName()));
					logger.debug("....files2 completed ..." + backupImagedata.getDevicePath());
				} else {
					logger.debug(userName + "...." + device.getDeviceUUID() + "....files3  ..."
							+ backupImagedata.getDevicePath() + "...." + backupImagedata.getFileName());
					backupImagesFolderFile = downloadService.getBackupFilesForBasePathLatest(cloudId, cloudName,
							userName, device, backupImagedata.getFileName());
					logger.debug("....files3 completed  ..." + backupImagedata.getDevicePath() + "...."
							+ backupImagedata.getFileName());

				}
				logger.debug("....files for ..." + backupImagedata.getFileName() + "...."
						+ backupImagesFolderFile.size());
				overallFiles.addAll(backupImagesFolderFile);

			}
		}

		logger.debug(restoreEvents.isRestoreAllVersions() + "....oveall files before.. " + overallFiles.size());

		if (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			overallFiles = getFilteredBackupImageListByGroupingForMail1(overallFiles,restoreEvents.isRestoreDeletedFiles());
		} else {
			overallFiles = getFilteredBackupImageListByGrouping(overallFiles);
		}

		logger.debug(restoreDateBefore + "....oveall files.. " + overallFiles.size());

		for (RestoreBackUpImage backupImg : overallFiles) {
			logger.debug(backupImg.getFileName() + "*******" + backupImg.getId().toString() + ".....subjectewsid..." + backupImg.getEwsId());

		}
		if (!CollectionUtils.isEmpty(overallFiles)) {
			for (RestoreBackUpImage backupImg : overallFiles) {
				logger.debug(isRestoreDeletedMail+"..mail restore..."+backupImg.getStatus());
				logger.debug(backupImg.isFolder() +"..mail restore1..."+backupImg.getId().toString());
				if(backupImg.isFolder()) {
					continue;
				}
				// Deleted items are skipped unless a deleted restore was asked for. When it was,
				// the version before the deletion is restored instead, and the item is skipped if
				// no such version exists.
				if("DELETED".equalsIgnoreCase(backupImg.getStatus())&&!isRestoreDeletedMail){
					continue;
				}
				if("DELETED".equalsIgnoreCase(backupImg.getStatus())){
					RestoreBackUpImage deletedBkpImage = utilServiceObj.getPrevBackupImageForDeletedVersion(cloudId, backupImg.getId(), device);
					if(deletedBkpImage==null) {
						logger.debug(backupImg.getDevicePath() +"..."+ backupImg.getFileName()+"..backupimg null...check  for .."+backupImg.getId());
						continue;
					}
					backupImg = deletedBkpImage;
				}
				long serverModifiedTime = backupImg.getLastServerModifiedTime();
				boolean isOutlook = device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.toString());
				// For mail, the sent date replaces the modified time in the cutoff check below.
				if (isOutlook) {
					if (backupImg.getSentDate() != null) {
						serverModifiedTime = backupImg.getSentDate().getTime();
						Date date = new Date(serverModifiedTime);
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						String dateText = dateFormat.format(date);
						logger.debug(backupImg.getFileName() + "....outlook sent date ...." + dateText);
					}

				}
				// check if the file falls behind the restore date before value
				if (restoreDateBefore > 0 && serverModifiedTime > restoreDateBefore) {
					continue;
				}

				if (restoreEvents.isRestoreAllVersions()) {
					// go for restore all versions fol file
					storeRestoreElementsForAllVersions(restoreEvents, cloudId, device, backupImg);

				} else {

					// store current version

					OfficeRestoreFileInfo officeRestoreFileInfo = new OfficeRestoreFileInfo();
					officeRestoreFileInfo.setBackupId(backupImg.getId().toString());
					officeRestoreFileInfo.setRestoreEventId(restoreEvents.getId().toString());
					officeRestoreFileInfo.setSize(backupImg.getSize() * 1024L);
					officeRestoreFileInfo.setOdItemId(backupImg.getOdItemId());
					officeRestoreFileInfo.setFilePath(backupImg.getDevicePath());
					officeRestoreFileInfo.setDeviceUUID(backupImg.getDeviceUUID());

					folderSet.add(backupImg.getDevicePath());

					utilServiceObj.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
				}

			}
		}
	}

	/**
	 * Divides by 1024 and rounds to two decimals through DecimalFormat, e.g. 1536 gives 1.5 and
	 * 1000 gives 0.98.
	 */
	public static double getSizeinMb(long size) {
		double sizeInMb = size / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(sizeInMb));
	}

	/**
	 * Carries the fields sendEmail posts to the mail endpoint; restoreBatch and
	 * sendEmailForRestore fill it.
	 */
	class NotifierEmailBodyElement {
		private int cloudId;
		private String cloudName;
		private String userName;
		private String deviceName;
		private String restoreDeviceName;
		private String restoreFolder;
		private String noOfFilesBackedUp;
		private String totalBackupSize;
		private boolean notifyAllAdmins;

		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}

		public String getRestoreDeviceName() {
			return restoreDeviceName;
		}

		public void setRestoreDeviceName(String restoreDeviceName) {
			this.restoreDeviceName = restoreDeviceName;
		}

		public String getRestoreFolder() {
			return restoreFolder;
		}

		public void setRestoreFolder(String restoreFolder) {
			this.restoreFolder = restoreFolder;
		}

		public String getTotalBackupSize() {
			return totalBackupSize;
		}

		public void setTotalBackupSize(String totalBackupSize) {
			this.totalBackupSize = totalBackupSize;
		}

		public String getNoOfFilesBackedUp() {
			return noOfFilesBackedUp;
		}

		public void setNoOfFilesBackedUp(String noOfFilesBackedUp) {
			this.noOfFilesBackedUp = noOfFilesBackedUp;
		}

		public boolean isNotifyAllAdmins() {
			return notifyAllAdmins;
		}

		public void setNotifyAllAdmins(boolean notifyAllAdmins) {
			this.notifyAllAdmins = notifyAllAdmins;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public int getCloudId() {
			return cloudId;
		}

		public void setCloudId(int cloudId) {
			this.cloudId = cloudId;
		}

		public String getCloudName() {
			return cloudName;
		}

		public void setCloudName(String cloudName) {
			this.cloudName = cloudName;
		}

	}

	/**
	 * Hands out the next event from batchList and reloads the list when it is empty; an empty
	 * reload sleeps ten seconds and returns null. The method is synchronized, so pool threads take
	 * distinct events. An event whose id is already in batchUnderProcess is dropped and the method
	 * recurses to the next one, sleeping five seconds first if that leaves the list empty.
	 */
	private synchronized RestoreEvents getRestoreEventsFromOneDriveServer() {
		RestoreEvents restoreEvents = null;
		int cloudId = 1;
		logger.debug("... inside getRestoreEventsFromOneDriveServer... ");
		 
		if(CollectionUtils.isEmpty(batchList)) {
			
			
			
			batchList = getBatchFromList(cloudId);
			if (CollectionUtils.isEmpty(batchList)) {
				try {
					logger.debug("...batch Completed ... ");
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				
				}
				return null;
			}
			
		} 
		// The head of the list is removed below in both branches, so each event is handed out at
		// most once per load.
		restoreEvents = batchList.get(0);
		
		if(restoreEvents!=null) {
			if(batchUnderProcess.contains(restoreEvents.getId().toString())) {
				batchList.remove(restoreEvents);
				logger.debug(batchList.size()+"..only one 5...");
				if(batchList.size()==0) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return getRestoreEventsFromOneDriveServer();
			} else {
				batchList.remove(restoreEvents);
				batchUnderProcess.add(restoreEvents.getId().toString());
			}
		}
		
		logger.debug("...after bkp batch list size....." + batchList.size());
		return restoreEvents;
	}

	/**
	 * Schedules, once, a timer task that first runs after one second and then repeats one second
	 * after each run. Each run blocks in pool.take() until some task finishes, then either stops
	 * the timer and pool if shutdown was requested or submits a replacement task. Because take
	 * blocks, one run can last as long as the running tasks do.
	 */
	public void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {

		if (backupTimer == null) {
			backupTimer = new Timer();
		}

		if (backupTimerTask == null) {

			backupTimerTask = new TimerTask() {

				public void run() {

					try {
						logger.error("Check the task is completed>>>>>>>>");
						Future<String> future = pool.take();
						if (shutdown) {
							backupTimer.cancel();
							executor.shutdown();
						} else if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							callRestoreFiles(cloud, executor, pool);
						}

					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}

			};
			backupTimer.schedule(backupTimerTask, 1000, 1000);

		}
	}

	/**
	 * For each policy returned, appends a copy of every pending restore event, tagged with the
	 * policy's name and object, to the shared batchList and returns that list. The list is
	 * extended and not replaced. The policy name set here is later used when the event is deleted.
	 */
	private List<RestoreEvents> getBatchFromList(int cloudId) {
		List<OfficeBackupPolicy> list = utilServiceObj.getPolicyForBluKrypt(cloudId);
		for (OfficeBackupPolicy oneDriveBackupPolicy : list) {
			// check for existing batched event.
			List<RestoreEvents> batchListVal = uploadService.getRestoreEventsList(cloudId,
					oneDriveBackupPolicy.getPolicyName());
			BaseController.printLogs(
					oneDriveBackupPolicy.getPolicyName() + "...mailrestorebatchsize.." + batchListVal.size(),
					PCHelperConstant.isBrevityLogging());
			
			if (batchList == null) {
				batchList = new ArrayList<>();
			}

			for (RestoreEvents restoreEvents : batchListVal) {
				RestoreEvents newevents = new RestoreEvents();
				BeanUtils.copyProperties(restoreEvents, newevents);
				newevents.setOfficePolicyName(oneDriveBackupPolicy.getPolicyName());
				newevents.setOfficeBackupPolicy(oneDriveBackupPolicy);
				batchList.add(newevents);

			}

		}
		return batchList;
	}

	/**
	 * Writes the status and error code to the stored batch, then reloads the batch and its device
	 * to pass to updateBackupOverview.
	 */
	private void updateBatchAndOverview(int cloudId, ObjectId backupBatchId, String status, String deviceUUID,
			int errorCode) {

		utilServiceObj.updateBackupBatch(cloudId, backupBatchId, status, errorCode);

		Device device = utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);

		BackupBatch backupBatch = utilServiceObj.getBackupBatchById(cloudId, backupBatchId.toString());

		updateBackupOverview(cloudId, "RESTORE", deviceUUID, device, backupBatch);

	}

	/**
	 * Only sets the flag; the pool stops at the next timer run, once a running task has finished.
	 */
	public void shutdown() {
		this.shutdown = true;
	}

	/**
	 * Never returns null: an empty or missing result becomes a new empty list.
	 */
	private List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId) {
		List<OfficeRestoreFileInfo> list = utilServiceObj.getOfficeRestoreFileInfoFromListForBatchId(cloudId, batchId);
		if (CollectionUtils.isEmpty(list)) {
			return new ArrayList<OfficeRestoreFileInfo>();
		}
		return list;
	}

	/**
	 * Adds uploadedFiles and size to the batch record and the device overview; restoreBatch calls
	 * it with 1 and the item's stored size for each item. Errors are logged only.
	 */
	public void updateBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, Long size) {
		logger.debug("calling backup Batch ..." + backupBatchOdb.getNoOfFiles());
		try {
			int cloudId = cloud.getCloudId();
			logger.debug(" ************ ");

			utilServiceObj.updateBackupBatch(cloudId, backupBatchOdb.getId().toString(), uploadedFiles, size);
			utilServiceObj.updateUplodedFilesInBackupOverView(cloudId, backupBatchOdb.getDeviceUUID(), uploadedFiles,
					size, backupBatchOdb.getTotalSizeToUpload());
			logger.debug("[backupBatch][" + backupBatchOdb.getUserName() + "][" + backupBatchOdb.getDeviceUUID() + "]["
					+ backupBatchOdb.getId() + "][" + backupBatchOdb.getStatus() + "]["
					+ backupBatchOdb.getBatchStartTimestamp() + "][" + backupBatchOdb.getBatchEndTimestamp() + "]");
		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling backup Batch ...");
	}

	private void updateBackupOverview(int cloudId, String jobType, String deviceUUID, Device device,
			BackupBatch backupBatch) {
		logger.debug(".... job type..... " + jobType);

	}

	/**
	 * Parses the done count from 'done/total' and treats an empty value as '0/0', e.g. '7/20'
	 * gives 7; a non-numeric first part throws NumberFormatException.
	 */
	long getActualUploadedFiles(String uploadedFiles) {
		if (StringUtils.isEmpty(uploadedFiles)) {
			uploadedFiles = "0/0";
		}
		String[] parts = uploadedFiles.split("/");
		return Long.parseLong(parts[0]);
	}

	/**
	 * Saves a fresh STARTED RESTORE batch record under the same id, with the start and end times
	 * both set to now. uploadedFiles is written as 'done/total', e.g. 12 and '40' give '12/40',
	 * the format restoreBatch parses on resume. It then removes the device's RESTORE_CREATED
	 * event-hub entry. Errors are logged only.
	 */
	public void startBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles) {
		logger.debug("calling start restore backup Batch ...");
		try {
			int cloudId = cloud.getCloudId();
			String jobType = "RESTORE";

			String totalNoOfFiles = "" + backupBatchOdb.getTotalNoOfFiles();
			String deviceUUID = backupBatchOdb.getDeviceUUID();

			Device device = utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);

			BackupBatch backupBatch = new BackupBatch();
			backupBatch.setId(backupBatchOdb.getId());
			backupBatch.setUserName(backupBatchOdb.getUserName());
			backupBatch.setDeviceName(backupBatchOdb.getDeviceName());

			backupBatch.setDeviceUUID(deviceUUID);
			backupBatch.setStatus(STARTED);
			backupBatch.setJobType(jobType);
			backupBatch.setBatchStartTimestamp(System.currentTimeMillis());
			backupBatch.setTotalNoOfFiles(backupBatchOdb.getTotalNoOfFiles());
			backupBatch.setUploadedFiles(uploadedFiles + "/" + totalNoOfFiles);
			backupBatch.setDeviceName(device.getDeviceName());
			backupBatch.setBatchEndTimestamp(System.currentTimeMillis());

			backupBatch.setNoOfFiles(backupBatchOdb.getNoOfFiles());
			backupBatch.setTotalSizeToUpload(backupBatchOdb.getTotalSizeToUpload());

			utilServiceObj.saveBackupBatch(cloudId, backupBatch);
			logger.debug("[backupBatch][" + backupBatch.getUserName() + "][" + backupBatch.getDeviceUUID() + "]["
					+ backupBatch.getId() + "][" + backupBatch.getStatus() + "][" + backupBatch.getBatchStartTimestamp()
					+ "][" + backupBatch.getBatchEndTimestamp() + "]");
			logger.debug(" before updateoverview..");

			updateBackupOverview(cloudId, jobType, deviceUUID, device, backupBatch);
			utilServiceObj.deleteEventHubForDeviceUUID(cloudId, deviceUUID,
					PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
			logger.debug(" after updateoverview..");

		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling method backup Batch ...");

	}

	/**
	 * Posts the notification as JSON to a mail path under the configured base URL that includes
	 * the cloud name. The request is marked as an internal call and sets both the user and admin
	 * delivery flags. Only IOException is caught here; sendEmailForRestore logs anything else.
	 */
	private void sendEmail(String action, String actionOn, String actionBy, String emailId,
			NotifierEmailBodyElement bodyElement, String deviceUUID) {

		try {
			logger.debug(bodyElement.getNoOfFilesBackedUp() + ".. first email12 completion...."
					+ bodyElement.getTotalBackupSize());
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl().trim() + "/paracloud/cloud/"
					+ bodyElement.getCloudName() + "/mail";

			logger.debug(bodyElement.getNoOfFilesBackedUp() + ".. first email url with dev details s...." + url);
			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall", "true");
			httpPost.setHeader("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", actionBy);
			emailDetails.put("action", action);
			emailDetails.put("actionOn", actionOn);
			emailDetails.put("toUser", true);
			emailDetails.put("userName", bodyElement.getUserName());

			emailDetails.put("deviceUUID", deviceUUID);
			emailDetails.put("bodyData", bodyElement.getRestoreDeviceName());
			emailDetails.put("fileName", bodyElement.getRestoreFolder());
			emailDetails.put("customMailMessage", String.valueOf(bodyElement.getTotalBackupSize()));
			emailDetails.put("deviceName", String.valueOf(bodyElement.getDeviceName()));
			emailDetails.put("totalStorageUtilized", String.valueOf(bodyElement.getTotalBackupSize()));
			emailDetails.put("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
			emailDetails.put("toAdmins", true);
			httpPost.setEntity(new StringEntity(emailDetails.toString()));
			HttpResponse response = httpclient.execute(httpPost);
			logger.debug(actionBy + "..Send mail result status code :", response);

		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}

	}

	/**
	 * Mail grouping variant. It keeps the newest folder image per name, only if present, sorted by
	 * name, and the newest file image per item id. When restoreDeletedFiles is set, it also adds
	 * newest images that match a deleted item's name and path, marked as not present. It returns
	 * the folders first, then the files.
	 */
	private List<RestoreBackUpImage> getFilteredBackupImageListByGroupingForMail(
			List<RestoreBackUpImage> backUpImages, boolean restoreDeletedFiles) {
		logger.debug(restoreDeletedFiles+"...Inside grouping backup images..." + backUpImages.size());

		List<RestoreBackUpImage> folderBackUpImages = new ArrayList<>();
		folderBackUpImages = backUpImages.stream().filter(f -> f.isFolder()).collect(Collectors.toList());

		List<RestoreBackUpImage> fileBackUpImages = new ArrayList<>();
		fileBackUpImages = backUpImages.stream().filter(f -> !f.isFolder()).collect(Collectors.toList());
		backUpImages = fileBackUpImages;

		Comparator<RestoreBackUpImage> compareByName = new Comparator<RestoreBackUpImage>() {
			@Override
			public int compare(RestoreBackUpImage o1, RestoreBackUpImage o2) {
				return o1.getFileName().compareTo(o2.getFileName());
			}
		};

		///// FOR FOLDER RESTORE

		Map<String, List<RestoreBackUpImage>> foldermap = folderBackUpImages.stream().filter(p -> p.isFolder())

				.collect(Collectors.groupingBy(RestoreBackUpImage::getFileName));

		List<RestoreBackUpImage> filteredFolderBackUpImages = new ArrayList<>();
		foldermap.entrySet().stream()
				.forEach(p -> filteredFolderBackUpImages.add((p.getValue()).stream()
						.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed())
						.findFirst().get()));
		List<RestoreBackUpImage> filteredfolderBackUpImages = new ArrayList<>();
		List<RestoreBackUpImage> delefolderBackUpImages = new ArrayList<>();
		for (RestoreBackUpImage filteredBackUpImage : filteredFolderBackUpImages) {
			if (filteredBackUpImage.isPresent()) {
				filteredfolderBackUpImages.add(filteredBackUpImage);
			} else {
				delefolderBackUpImages.add(filteredBackUpImage);
			}
		}
		Collections.sort(filteredfolderBackUpImages, compareByName);

		////// FOR FILE RESTORE

		List<RestoreBackUpImage> filteredBackUpImages = new ArrayList<>();

		List<RestoreBackUpImage> filteredBackUpImagesList = new ArrayList<>();

		List<RestoreBackUpImage> deltedBackUpImages = new ArrayList<>();
		List<RestoreBackUpImage> deletedBackUpImagesList = new ArrayList<>();

		Map<String, List<RestoreBackUpImage>> map = backUpImages.stream() // get all files under folders
				.filter(p -> p.getDevicePath() != null).collect(Collectors.groupingBy(RestoreBackUpImage::getOdItemId));
		int i = 0;
		map.entrySet().stream()
				.forEach(p -> filteredBackUpImages.add((p.getValue()).stream()
						.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed())
						.findFirst().get()));
		for (RestoreBackUpImage filteredBackUpImage : filteredBackUpImages) {
			if (filteredBackUpImage.isPresent()) {
				i++;
				filteredBackUpImagesList.add(filteredBackUpImage);
			} else {
				deletedBackUpImagesList.add(filteredBackUpImage);
			}
		}
		logger.debug(deletedBackUpImagesList.size() + "...filtered list ..." + filteredBackUpImagesList.size());
		if (restoreDeletedFiles) {
			backUpImages.stream().filter(p -> p.getDevicePath() == null)

					.collect(Collectors.toList()).stream()
					.collect(Collectors.groupingBy(RestoreBackUpImage::getFileName)).entrySet().stream()
					.forEach(p -> deltedBackUpImages.add(p.getValue().stream()
							.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed())
							.findFirst().orElse(null)));

			Map<String, Map<String, List<RestoreBackUpImage>>> map1 = backUpImages.stream()
					.filter(p -> p.getDevicePath() != null)

					.collect(Collectors.groupingBy(RestoreBackUpImage::getDevicePath,
							Collectors.groupingBy(RestoreBackUpImage::getOdItemId)));

			for (Map.Entry<String, Map<String, List<RestoreBackUpImage>>> entry : map1.entrySet()) {
				entry.getValue().entrySet().stream().forEach(p -> deltedBackUpImages.add((p.getValue()).stream()
						.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed())
						.findFirst().orElse(null)));

			}
			logger.debug(deltedBackUpImages.size() + "...delelted..." + deletedBackUpImagesList.size());
			for (RestoreBackUpImage bkpimage : deletedBackUpImagesList) {
				logger.debug(filteredBackUpImagesList.size() + "...trying file...." + bkpimage.getFileName());

				for (RestoreBackUpImage bkpimage1 : deltedBackUpImages) {
					if (bkpimage1 == null) {
						continue;
					}

					if (StringUtils.isEmpty(bkpimage1.getFileName())) {
						bkpimage1.setFileName("");
					}

					if (StringUtils.isEmpty(bkpimage.getFileName())) {
						bkpimage.setFileName("");
					}
					if (StringUtils.isEmpty(bkpimage1.getDevicePath())) {
						bkpimage1.setDevicePath("");
					}

					if (StringUtils.isEmpty(bkpimage.getDevicePath())) {
						bkpimage.setDevicePath("");
					}

					if (bkpimage.getFileName().equals(bkpimage1.getFileName())
							&& bkpimage.getDevicePath().equals(bkpimage1.getDevicePath())) {
						bkpimage1.setPresent(false);
						filteredBackUpImagesList.add(bkpimage1);
					}
				}
			}
		}

		filteredBackUpImagesList.stream()
				.sorted(Comparator.comparing(RestoreBackUpImage::getSentDate, Comparator.nullsLast(Comparator.reverseOrder())));

		List<RestoreBackUpImage> overAllList = new ArrayList<>();
		overAllList.addAll(filteredfolderBackUpImages);
		overAllList.addAll(filteredBackUpImagesList);

		return overAllList;

	}
	
		/**
		 * Mail grouping used by updateFilesForRestore. Folders keep their newest image per name,
		 * only if present, sorted by name. Files with a device path keep their newest image per
		 * item id when that image is present. With restoreDeletedFiles, deleted items are brought
		 * back as described below. Files are then ordered by sent date, newest first with undated
		 * ones last, and returned after the folders.
		 */
		private List<RestoreBackUpImage> getFilteredBackupImageListByGroupingForMail1(List<RestoreBackUpImage> backUpImages, boolean restoreDeletedFiles) {
			logger.debug(restoreDeletedFiles+"...Inside grouping backup images..." + backUpImages.size());

			List<RestoreBackUpImage> folderBackUpImages = new ArrayList<>();
			folderBackUpImages = backUpImages.stream().filter(f -> f.isFolder()).collect(Collectors.toList());

			List<RestoreBackUpImage> fileBackUpImages = new ArrayList<>();
			fileBackUpImages = backUpImages.stream().filter(f -> !f.isFolder()).collect(Collectors.toList());
			backUpImages = fileBackUpImages;

			Comparator<RestoreBackUpImage> compareByName = new Comparator<RestoreBackUpImage>() {
				@Override
				public int compare(RestoreBackUpImage o1, RestoreBackUpImage o2) {
					return o1.getFileName().compareTo(o2.getFileName());
				}
			};

			///// FOR FOLDER RESTORE

			Map<String, List<RestoreBackUpImage>> foldermap = folderBackUpImages.stream().filter(p -> p.isFolder())

					.collect(Collectors.groupingBy(RestoreBackUpImage::getFileName));

			List<RestoreBackUpImage> filteredFolderBackUpImages = new ArrayList<>();
			foldermap.entrySet().stream()
					.forEach(p -> filteredFolderBackUpImages.add((p.getValue()).stream()
							.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed())
							.findFirst().get()));
			List<RestoreBackUpImage> filteredfolderBackUpImages = new ArrayList<>();
			List<RestoreBackUpImage> delefolderBackUpImages = new ArrayList<>();
			for (RestoreBackUpImage filteredBackUpImage : filteredFolderBackUpImages) {
				if (filteredBackUpImage.isPresent()) {
					filteredfolderBackUpImages.add(filteredBackUpImage);
				} else {
					delefolderBackUpImages.add(filteredBackUpImage);
				}
			}
			Collections.sort(filteredfolderBackUpImages, compareByName);

			////// FOR FILE RESTORE

			List<RestoreBackUpImage> filteredBackUpImages = new ArrayList<>();

			List<RestoreBackUpImage> filteredBackUpImagesList = new ArrayList<>();

			List<RestoreBackUpImage> deltedBackUpImages = new ArrayList<>();
			List<RestoreBackUpImage> deletedBackUpImagesList = new ArrayList<>();

			Map<String, List<RestoreBackUpImage>> map = backUpImages.stream() // get all files under folders
					.filter(p -> p.getDevicePath() != null).collect(Collectors.groupingBy(RestoreBackUpImage::getOdItemId));
			int i = 0;
			map.entrySet().stream()
					.forEach(p -> filteredBackUpImages.add((p.getValue()).stream()
							.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed())
							.findFirst().get()));
			for (RestoreBackUpImage filteredBackUpImage : filteredBackUpImages) {
				if (filteredBackUpImage.isPresent()) {
					i++;
					filteredBackUpImagesList.add(filteredBackUpImage);
				} else {
					deletedBackUpImagesList.add(filteredBackUpImage);
				}
			}
			logger.debug(deletedBackUpImagesList.size() + "...filtered list ..." + filteredBackUpImagesList.size());
			
			// Each item whose newest image is absent is matched by name and path against the
			// newest present image of every group, and matches are added marked as not present.
			// For example, an item with a present version at 100 and an absent one at 200 is
			// restored from the version at 100.
			if (restoreDeletedFiles) {

				// Files without a device path were left out of the map above, so they appear here
				// only as candidates for matching.
				backUpImages.stream().filter(p -> p.getDevicePath() == null)

						.collect(Collectors.toList()).stream()
						.collect(Collectors.groupingBy(RestoreBackUpImage::getFileName)).entrySet().stream()
						.forEach(p -> deltedBackUpImages.add(p.getValue().stream()
								.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed())
								.filter(p1->p1.isPresent()).findFirst().orElse(null)));

				Map<String, Map<String, List<RestoreBackUpImage>>> map1 = backUpImages.stream()
						.filter(p -> p.getDevicePath() != null)

						.collect(Collectors.groupingBy(RestoreBackUpImage::getDevicePath,
								Collectors.groupingBy(RestoreBackUpImage::getOdItemId)));

				for (Map.Entry<String, Map<String, List<RestoreBackUpImage>>> entry : map1.entrySet()) {
					entry.getValue().entrySet().stream().forEach(p -> deltedBackUpImages.add((p.getValue()).stream()
							.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed())
							.filter(p1->p1.isPresent()).findFirst().orElse(null)));

				}
				logger.debug(deltedBackUpImages.size() + "...delelted new..." + deletedBackUpImagesList.size());
				for (RestoreBackUpImage bkpimage : deletedBackUpImagesList) {
					logger.debug(filteredBackUpImagesList.size() + "...trying file...." + bkpimage.getFileName());

					for (RestoreBackUpImage bkpimage1 : deltedBackUpImages) {
						if (bkpimage1 == null) {
							continue;
						}

						// Empty names and paths are set to '' on both sides, so the equals checks
						// below never run on null.
						if (StringUtils.isEmpty(bkpimage1.getFileName())) {
							bkpimage1.setFileName("");
						}

						if (StringUtils.isEmpty(bkpimage.getFileName())) {
							bkpimage.setFileName("");
						}
						if (StringUtils.isEmpty(bkpimage1.getDevicePath())) {
							bkpimage1.setDevicePath("");
						}

						if (StringUtils.isEmpty(bkpimage.getDevicePath())) {
							bkpimage.setDevicePath("");
						}

						if (bkpimage.getFileName().equals(bkpimage1.getFileName())
								&& bkpimage.getDevicePath().equals(bkpimage1.getDevicePath())) {
							bkpimage1.setPresent(false);
							filteredBackUpImagesList.add(bkpimage1);
						}
					}
				}
			}

			Comparator<RestoreBackUpImage> reverseComparator = Comparator.comparing(RestoreBackUpImage::getSentDate,
					Comparator.nullsLast(Comparator.reverseOrder()));

			// Sorting in place orders the returned files by sent date, newest first, with undated
			// files last.
			Collections.sort(filteredBackUpImagesList, reverseComparator);

			List<RestoreBackUpImage> overAllList = new ArrayList<>();
			overAllList.addAll(filteredfolderBackUpImages);
			overAllList.addAll(filteredBackUpImagesList);

			return overAllList;

		}

}
