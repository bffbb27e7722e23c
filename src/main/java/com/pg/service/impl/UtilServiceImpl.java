/*
 * Reads and writes the program's MongoDB documents through one MongoTemplate, mostly with equality
 * queries on one or two fields built by the where helpers. Work items are split over two
 * collections by kind, so the methods that list or count them across kinds query both. Failed
 * items go to FAILED_FILE_INFO, which UploadServiceImpl fills and empties. Backup images sit in a
 * collection named per device by BackUpImageDaoImpl.collection, so an image lookup first needs its
 * Device. Device overview counters are raised with increments and upserts, while a batch's
 * "done/total" count is read, parsed and written back.
 */
package com.pg.service.impl;

import com.pg.domain.BackupFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.service.UtilService;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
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

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * The program's records in MongoDB: clouds, devices, users and policies as the portal keeps them,
 * the backup work queues and images, and the restore events, queues, progress and history.
 */
@Service("UtilServiceImpl")
public class UtilServiceImpl implements UtilService {

	private static final Logger logger = LogManager.getLogger(UtilServiceImpl.class);

	/** OneDrive work items; mail, contact and task items stay in DriveFileInfo's own collection. */
	static final String ONEDRIVE_FILE_INFO = "oneDriveFileInfo";

	/**
	 * Failed work items of both kinds; addFailedFiles fills it, and removeFileInfoForAlreadyExists
	 * and addFailedFiles clear entries from it and from the queues.
	 */
	static final String FAILED_FILE_INFO = "failedDriveFileInfo";

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Equality query on a single field.
	 */
	private static Query where(String key, Object value) {
		return new Query(Criteria.where(key).is(value));
	}

	/**
	 * Equality on two fields joined with AND; both must match.
	 */
	private static Query where(String key, Object value, String key2, Object value2) {
		return new Query(Criteria.where(key).is(value).and(key2).is(value2));
	}

	@Override
	public Cloud getCloud(int cloudId) {
		return mongoTemplate.findOne(where("cloudId", cloudId), Cloud.class);
	}

	/**
	 * Uses the first custom detail named "Thread Size" (any letter case) whose value is digits
	 * only; otherwise it returns 0. For example, "8" gives 8, while "-4" and "8.5" are skipped
	 * because isNumeric accepts only digits.
	 */
	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		Cloud cloud = getCloud(cloudId);
		if (cloud != null && cloud.getCloudCustomisableDetails() != null) {
			for (CloudCustomisableDetails details : cloud.getCloudCustomisableDetails()) {
				if (details != null && "Thread Size".equalsIgnoreCase(details.getName())
						&& StringUtils.isNumeric(details.getValue()) && StringUtils.isNotEmpty(details.getValue())) {
					return Long.parseLong(details.getValue());
				}
			}
		}
		return 0;
	}

	@Override
	public Device getDeviceForUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(where("cloudId", cloudId, "deviceUUID", deviceUUID), Device.class);
	}

	@Override
	public User getUserInfoByName(int cloudId, String userName) {
		return mongoTemplate.findOne(where("cloudId", cloudId, "userName", userName), User.class);
	}

	@Override
	public User getUserDetailsForEmail(int cloudId, String emailId) {
		return mongoTemplate.findOne(where("cloudId", cloudId, "emailId", emailId), User.class);
	}

	@Override
	public void updateUserBackupTargetStatus(int cloudId, String userName, int status) {
		// updateFirst changes only the first user that matches.
		mongoTemplate.updateFirst(where("cloudId", cloudId, "userName", userName),
				Update.update("backupTargetStatus", status), User.class);
	}

	@Override
	public void updateUserStoragePath(int cloudId, String userName, String storagePath, boolean isSync) {
		// isSync chooses which storage path field is overwritten: the sync one or the backup one.
		mongoTemplate.updateFirst(where("cloudId", cloudId, "userName", userName),
				Update.update(isSync ? "cloudSyncStoragePath" : "cloudBkpStoragePath", storagePath), User.class);
	}

	/**
	 * Two lookups: the user by name, then the policy named in the user's ODB policy name; null
	 * when no such user exists.
	 */
	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUser(int cloudId, String userName) {
		User user = getUserInfoByName(cloudId, userName);
		if (user == null) {
			return null;
		}
		return mongoTemplate.findOne(where("cloudId", cloudId, "policyName", user.getOdbPolicyName()),
				OfficeBackupPolicy.class);
	}

	@Override
	public List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId) {
		return mongoTemplate.find(where("cloudId", cloudId), OfficeBackupPolicy.class);
	}

	@Override
	public EWSAppSetting getEwsAppSettingDetail(int cloudId) {
		return mongoTemplate.findOne(where("cloudId", cloudId), EWSAppSetting.class);
	}

	/**
	 * Reads a raw Document from the "encryptionKey" collection and returns its "key" string, or
	 * null when no document matches.
	 */
	@Override
	public String getEncryptionKey(int cloudId, String keyType) {
		Document key = mongoTemplate.findOne(where("cloudId", cloudId, "keyType", keyType), Document.class,
				"encryptionKey");
		return key == null ? null : key.getString("key");
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(String policyName) {
		// Oldest batch first, by batchStartTimestamp ascending.
		return mongoTemplate.find(where("policyName", policyName).with(Sort.by("batchStartTimestamp")),
				ODBBackupBatch.class);
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(String policyName, int limit) {
		// Returns the limit oldest batches; a limit of 0 means no limit in MongoDB.
		return mongoTemplate.find(where("policyName", policyName).with(Sort.by("batchStartTimestamp")).limit(limit),
				ODBBackupBatch.class);
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId id, String policyName) {
		// The batch is removed only when both its id and its policy name match.
		mongoTemplate.remove(where("_id", id, "policyName", policyName), ODBBackupBatch.class);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoList() {
		// Mail items come first, then OneDrive items. The first result is copied into a new list
		// so the second can be appended.
		List<DriveFileInfo> list = new ArrayList<>(mongoTemplate.findAll(DriveFileInfo.class));
		list.addAll(mongoTemplate.findAll(DriveFileInfo.class, ONEDRIVE_FILE_INFO));
		return list;
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId) {
		return mongoTemplate.find(where("batchId", batchId), DriveFileInfo.class);
	}

	@Override
	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId) {
		return mongoTemplate.find(where("batchId", batchId), DriveFileInfo.class, ONEDRIVE_FILE_INFO);
	}

	@Override
	public long getTotalFilesCountByBatchId(String batchId) {
		// The total counts the batch's items in both queue collections.
		return mongoTemplate.count(where("batchId", batchId), DriveFileInfo.class)
				+ mongoTemplate.count(where("batchId", batchId), ONEDRIVE_FILE_INFO);
	}

	@Override
	public List<MailBackupBatch> getMailBatchList(int cloudId, String policyName) {
		return mongoTemplate.find(where("officePolicyName", policyName), MailBackupBatch.class);
	}

	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		// Only a batch in state STARTED is returned; if several match, findOne returns just one of
		// them.
		return mongoTemplate.findOne(where("deviceUUID", deviceUUID, "status", MailBackupBatch.STATUS.STARTED.name()),
				MailBackupBatch.class);
	}

	@Override
	public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch, EventHub eventHub) {
		// Two separate saves; if the second fails, the batch stays saved without its event.
		mongoTemplate.save(backupBatch);
		mongoTemplate.save(eventHub);
	}

	@Override
	public void deleteMailRestoreBatch(int cloudId, ObjectId batchId, String policyName) {
		mongoTemplate.remove(where("_id", batchId, "officePolicyName", policyName), MailBackupBatch.class);
	}

	@Override
	public void deleteEventHubForDeviceUUID(int cloudId, String deviceUUID, String action) {
		mongoTemplate.remove(where("actionToDeviceUUID", deviceUUID, "action", action), EventHub.class);
	}

	@Override
	public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName) {
		return mongoTemplate.find(where("officePolicyName", policyName), RestoreEvents.class);
	}

	@Override
	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID) {
		// Any queued request for the device counts, whatever its policy.
		return mongoTemplate.findOne(where("destinationDeviceUUID", deviceUUID), RestoreEvents.class);
	}

	@Override
	public void saveRestoreEvents(int cloudId, RestoreEvents restoreEvents) {
		mongoTemplate.save(restoreEvents);
	}

	/**
	 * Queues a restore request under the policy of the device's user. A device takes one request
	 * at a time: while one is queued, the new one is refused and handed back.
	 */
	@Override
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement,
			String deviceUserName) {
		// A non-null return means the request was refused; null means it was queued.
		if (getRestoreEventByUUID(cloudId, restoreEventsElement.getDestinationDeviceUUID()) != null) {
			return restoreEventsElement;
		}
		RestoreEvents restoreEvents = new RestoreEvents();
		// Copies the properties that share a name and have a readable and writable accessor; the
		// rest are set by hand below.
		BeanUtils.copyProperties(restoreEventsElement, restoreEvents);
		restoreEvents.setUserName(deviceUserName);
		// The stored FileInfo carries only the backup id and the folder flag, not a full backup
		// record.
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(restoreEventsElement.getFileElement().getBackupId());
		fileInfo.setFolder(restoreEventsElement.getFileElement().isFolder());
		restoreEvents.setFileInfo(fileInfo);
		restoreEvents.setDevice(restoreEventsElement.getFileElement().isDevice());
		User user = getUserInfoByName(cloudId, deviceUserName);
		// With no such user, the event is saved without a policy name, so lookups by policy will
		// not find it.
		if (user != null) {
			restoreEvents.setOfficePolicyName(user.getOdbPolicyName());
		}
		saveRestoreEvents(cloudId, restoreEvents);
		return null;
	}

	@Override
	public void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID, String policyName) {
		mongoTemplate.remove(where("destinationDeviceUUID", deviceUUID, "officePolicyName", policyName),
				RestoreEvents.class);
	}

	@Override
	public RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String userName) {
		return getRestoreProgresByDeviceUUID(cloudId, deviceUUID, userName);
	}

	@Override
	public RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId, String deviceUUID, String userName) {
		return mongoTemplate.findOne(where("deviceUUID", deviceUUID, "userName", userName),
				RestoreProgressEvents.class);
	}

	@Override
	public void saveRestoreProgressForDevice(int cloudId, RestoreProgressEvents restoreProgressEvents) {
		mongoTemplate.save(restoreProgressEvents);
	}

	@Override
	public void updateRestoreProgress(int cloudId, int restoredFiles, int restoredSize, long restoredFilesForFolder,
			String currentFolderPath, String deviceUUID, String subject, String userName) {
		// The values overwrite the stored ones rather than adding to them; restoredSize is written
		// to the "size" field.
		Update update = new Update().set("restoredFiles", restoredFiles).set("size", restoredSize)
				.set("restoredFilesForFolder", restoredFilesForFolder).set("currentFolderPath", currentFolderPath)
				.set("subject", subject);
		mongoTemplate.updateFirst(where("deviceUUID", deviceUUID, "userName", userName), update,
				RestoreProgressEvents.class);
	}

	@Override
	public void updateCurrentRestoreProgressPath(int cloudId, long restoredFilesForFolder, String currentFolderPath,
			String deviceUUID) {
		Update update = new Update().set("restoredFilesForFolder", restoredFilesForFolder)
				.set("currentFolderPath", currentFolderPath);
		// Updates every progress record of the device, whatever its user.
		mongoTemplate.updateMulti(where("deviceUUID", deviceUUID), update, RestoreProgressEvents.class);
	}

	@Override
	public void removeRestoreProgress(int cloudId, String deviceUUID) {
		mongoTemplate.remove(where("deviceUUID", deviceUUID), RestoreProgressEvents.class);
	}

	@Override
	public RestoreHistory getRestoreHistoryById(int cloudId, ObjectId id) {
		return mongoTemplate.findById(id, RestoreHistory.class);
	}

	@Override
	public void saveRestoreHistory(int cloudId, RestoreHistory restoreHistory) {
		mongoTemplate.save(restoreHistory);
	}

	@Override
	public void saveOfficeRestoreFileInfo(int cloudId, OfficeRestoreFileInfo officeRestoreFileInfo) {
		mongoTemplate.save(officeRestoreFileInfo);
	}

	@Override
	public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId) {
		return mongoTemplate.find(where("restoreEventId", batchId), OfficeRestoreFileInfo.class);
	}

	@Override
	public void removeOfficeRestoreDriveItem(int cloudId, ObjectId id) {
		mongoTemplate.remove(where("_id", id), OfficeRestoreFileInfo.class);
	}

	@Override
	public BackupBatch getBackupBatchById(int cloudId, String batchId) {
		// An invalid id gives null instead of letting the ObjectId constructor throw.
		return ObjectId.isValid(batchId) ? mongoTemplate.findById(new ObjectId(batchId), BackupBatch.class) : null;
	}

	@Override
	public void saveBackupBatch(int cloudId, BackupBatch backupBatch) {
		mongoTemplate.save(backupBatch);
	}

	@Override
	public void updateBackupBatch(int cloudId, ObjectId batchId, String status, int errorCode) {
		// The error code is stored as a string, and the end time is set to now.
		Update update = new Update().set("status", status).set("errorCode", String.valueOf(errorCode))
				.set("batchEndTimestamp", System.currentTimeMillis());
		mongoTemplate.updateFirst(where("_id", batchId), update, BackupBatch.class);
	}

	/** Adds restored files and size to the batch; its count reads "done/total". */
	@Override
	public void updateBackupBatch(int cloudId, String batchId, int uploadedFiles, Long uploadedSize) {
		BackupBatch backupBatch = getBackupBatchById(cloudId, batchId);
		if (backupBatch == null) {
			return;
		}
		// Takes the done part of "done/total"; a missing or empty value becomes "0/", which splits
		// to "0". For example, "3/10" plus 2 files is stored as "5/10".
		String done = StringUtils.defaultIfEmpty(backupBatch.getUploadedFiles(), "0/").split("/")[0];
		// The total comes from the batch as read and is not changed here. The size is the stored
		// size plus the new size.
		Update update = new Update()
				.set("uploadedFiles", (Integer.parseInt(done) + uploadedFiles) + "/" + backupBatch.getTotalNoOfFiles())
				.set("uploadedSize", backupBatch.getUploadedSize() + uploadedSize)
				.set("batchEndTimestamp", System.currentTimeMillis());
		mongoTemplate.updateFirst(where("_id", backupBatch.getId()), update, BackupBatch.class);
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		// Never returns null: when none is stored, it gives a new, unsaved overview that carries
		// only the device UUID.
		DeviceBackupOverView overView = mongoTemplate.findOne(where("deviceUUID", deviceUUID),
				DeviceBackupOverView.class);
		if (overView == null) {
			overView = new DeviceBackupOverView();
			overView.setDeviceUUID(deviceUUID);
		}
		return overView;
	}

	@Override
	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView overView) {
		mongoTemplate.save(overView);
	}

	@Override
	public void updateUplodedFilesInBackupOverView(int cloudId, String deviceUUID, int uploadedFiles,
			Long uploadedSize, long totalSizeToUpload) {
		// Counts are added with $inc, and upsert creates the document on first use, starting from
		// the increments. totalSizeToUpload is overwritten, not added.
		Update update = new Update().inc("uploadedFiles", uploadedFiles).inc("uploadedSize", uploadedSize)
				.set("totalSizeToUpload", totalSizeToUpload);
		mongoTemplate.upsert(where("deviceUUID", deviceUUID), update, DeviceBackupOverView.class);
	}

	/** Adds the sizes, in KB, that a backup has added to the device's use of storage. */
	@Override
	public void updateStorageUtilized(int cloudId, String deviceUUID, long fileSize, long latestVersionSize,
			long pgChunkSize) {
		// Upsert with $inc, so the first call creates the overview holding just these sizes.
		Update update = new Update().inc("storageUtilized", fileSize).inc("latestVersionSize", latestVersionSize)
				.inc("pgStorageUtilized", pgChunkSize);
		mongoTemplate.upsert(where("deviceUUID", deviceUUID), update, DeviceBackupOverView.class);
	}

	@Override
	public BackUpImage getBackupImageForItemId(int cloudId, String odItemId, String destCollection,
			String deviceUUID) {
		// The newest version of the item for the device. An empty destCollection falls back to the
		// collection that BackUpImageDaoImpl.collection gives for a null device.
		Query query = where("odItemId", odItemId, "deviceUUID", deviceUUID)
				.with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		return mongoTemplate.findOne(query, BackUpImage.class,
				StringUtils.isEmpty(destCollection) ? BackUpImageDaoImpl.collection(null) : destCollection);
	}

	@Override
	public BackUpImage getBackupImageFile(int cloudId, String backupId, Device device) {
		// An invalid id gives null rather than an exception.
		return ObjectId.isValid(backupId)
				? mongoTemplate.findById(new ObjectId(backupId), BackUpImage.class, BackUpImageDaoImpl.collection(device))
				: null;
	}

	@Override
	public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String devicePath, String fileName,
			Device device) {
		// All versions of the path and name, newest first.
		Query query = where("devicePath", devicePath, "fileName", fileName)
				.with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		return mongoTemplate.find(query, BackUpImage.class, BackUpImageDaoImpl.collection(device));
	}

	/** The newest version stored before the given (deleted) one, with the same path and name. */
	@Override
	public RestoreBackUpImage getPrevBackupImageForDeletedVersion(int cloudId, ObjectId id, Device device) {
		// Null when the given version is not found in the device's collection.
		BackUpImage deleted = mongoTemplate.findById(id, BackUpImage.class, BackUpImageDaoImpl.collection(device));
		if (deleted == null) {
			return null;
		}
		// lt is strict, so a version with the same modified time as the deleted one is not picked;
		// sorting newest first and taking one gives the latest earlier version.
		Query query = new Query(Criteria.where("devicePath").is(deleted.getDevicePath()).and("fileName")
				.is(deleted.getFileName()).and("lastServerModifiedTime").lt(deleted.getLastServerModifiedTime()))
				.with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		return mongoTemplate.findOne(query, RestoreBackUpImage.class, BackUpImageDaoImpl.collection(device));
	}

	/** The stored file of a backup id, with the device and user it was backed up from. */
	@Override
	public BackupFile getBackupFileForId(int cloudId, String userName, String backupId) {
		// The FileInfo gives the device UUID, the device gives the image collection, and the image
		// has the same id as the FileInfo; a miss at any step returns null.
		FileInfo fileInfo = mongoTemplate.findById(backupId, FileInfo.class);
		if (fileInfo == null) {
			return null;
		}
		BackUpImage backUpImage = getBackupImageFile(cloudId, backupId,
				getDeviceForUUID(cloudId, fileInfo.getDeviceUUID()));
		if (backUpImage == null) {
			return null;
		}
		BackupFile backupFile = new BackupFile();
		// Copies the same-named properties, then maps the image's id and device path onto the
		// backup id and file path, whose names differ.
		BeanUtils.copyProperties(backUpImage, backupFile);
		backupFile.setBackupId(backUpImage.getId());
		backupFile.setFilePath(backUpImage.getDevicePath());
		return backupFile;
	}

	@Override
	public ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(String userName, String dedup,
			String md5, long lastServerModifiedTime, ChunkDetail chunkDetail, boolean isCaseInsensitive) {
		// Only a chunk uploaded no later than the image's modified time matches.
		Criteria criteria = Criteria.where("md5").is(md5).and("uploadedTime").lte(lastServerModifiedTime);
		if (isCaseInsensitive) {
			// The user name is quoted and anchored, so it matches whole and literally apart from
			// letter case: "A.B" matches "a.b" but not "aXb".
			criteria.and("userName").regex("^" + Pattern.quote(userName) + "$", "i");
		} else {
			criteria.and("userName").is(userName);
		}
		return mongoTemplate.findOne(new Query(criteria), ChunkDetail.class);
	}

	@Override
	public PstBatch getPstBatch(String batchId) {
		return ObjectId.isValid(batchId) ? mongoTemplate.findById(new ObjectId(batchId), PstBatch.class) : null;
	}

	@Override
	public void saveFailedFilesReason(int cloudId, FailedFileReason failedFileReason) {
		// insert, unlike save, fails with a duplicate key error if the document's id already
		// exists.
		mongoTemplate.insert(failedFileReason);
	}

	@Override
	public void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser) {
		mongoTemplate.insert(o365BlackListUser);
	}

	@Override
	public void saveAudit(int cloudId, AuditHistory auditHistory) {
		mongoTemplate.insert(auditHistory);
	}

	@Override
	public void addFileToTable(SearchIndex searchIndex, String cloudName) {
		logger.debug("search index for " + cloudName + " ... " + searchIndex.getFileName());
		mongoTemplate.insert(searchIndex);
	}
}
