/*
 * Backs up single contact and task items, each arriving as one input stream with its metadata in a
 * header map, and reports the result as an HTTP-style status code. Both methods take the same
 * path: check machine storage, look up the device, stream the data into a chunk with
 * checkNThrottleAndUploadFileV2, insert a backup entry to get a backup id, build a FileInfo, move
 * the chunk from the temp folder to the batch folder, update storage use and save the FileInfo
 * through uploadService. They differ only in the folder label and in which header fields they
 * copy. The input stream is closed in a finally block on every exit.
 */
package com.pg.controller;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SearchIndex;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.jvnet.hk2.annotations.Service;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
@Service
public class CloudBackupController extends BaseController implements DisposableBean, ApplicationContextAware,
		Runnable, CloudBackupStorageBridge {

	/**
	 * Shared by both upload methods; most messages carry the batch id so the steps of one batch
	 * can be followed in the log.
	 */
	private static final Logger logger = LogManager.getLogger(CloudBackupController.class);

	/**
	 * Persists the finished FileInfo through saveFileInfoForODB, the last storage step of each
	 * upload.
	 */
	@Autowired
	private UploadService uploadService;

	/**
	 * Used to resolve the Device from cloud id and device UUID, and to add search index rows when
	 * content search is on.
	 */
	@Autowired
	private UtilService utilService;

	/**
	 * Returns 507 when machine storage is full, 200 on success or when the entry already exists or
	 * is too large, 409 when no backup id comes back, and 500 on any exception. The caller's
	 * chunkFilesMD5List gains the MD5 of the stored chunk.
	 */
	private int uploadContacts(Map<String, Object> headerMap, InputStream uploadedInputStream, int fileIndex,
			List<String> chunkFilesMD5List, Cloud priBackupCloudDetails, OfficeBackupPolicy policy) {
		// Declared outside the try so the catch block can still log the batch id.
		String backupBkpId = "";
		String gatewayName = "";
		String batchId = "";
		// Local alias of the caller's stream, so the finally block closes the same stream the
		// upload read.
		InputStream inputStream = uploadedInputStream;
		logger.debug("Entering Contacts upload!");
		try {
			String deviceId = (String) headerMap.get("deviceUUID");

			// Carries the user, cloud and gateway names used by every later step, plus the folder
			// label set next.
			BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);

			// The item is filed under the label "Contacts" rather than a real source path.
			bluKryptElement.setFilePath("Contacts");

			String driveFileInfoId = (String) headerMap.get("driveFileInfoId");

			if (priBackupCloudDetails != null) {
				// The cloud's versioning setting becomes the version count as text, e.g. 3 becomes
				// "3", which insertEntryForBackupFromBK receives later.
				bluKryptElement.setVersionsToKeep(Integer.toString(priBackupCloudDetails.getVersioningEnabled()));
			}

			// Despite its name, this header holds the byte size; it feeds both the storage check
			// and the parse below.
			String totalMultiPartFilesCountStr = (String) headerMap.get("file-size");

			// chunkFileElement related params
			String chunkFileMd5checksum = (String) headerMap.get("chunkFileMD5");
			String chunkFileName = (String) headerMap.get("chunkFileName");
			// common for single part and mult part file upload
			batchId = (String) headerMap.get("backupBatchId");

			// whether file is of multpart
			String multiPartFile = "false";

			String fileMD5 = (String) headerMap.get("fileMD5");
			String context = (String) headerMap.get("prevBackupId");
			String isCompressed = "false";

			// to determine normal file
			String isSingleFileUpload = "true";

			// A missing or non-numeric "file-size" header makes parseLong throw, which the catch
			// turns into 500 before anything is written.
			long fileSize = Long.parseLong(totalMultiPartFilesCountStr);

			logger.debug("##batch id >>>>" + batchId);

			// Passed to createChunkFileElement, which may fill it; if it is still empty after the
			// upload, the stored chunk's MD5 is added further down.
			List<String> chunkFiles = new ArrayList<String>();

			// check for machine storage
			boolean machineStorageLimitReached = checkMachineStorage(totalMultiPartFilesCountStr);

			// Checked before the device lookup and the upload, so nothing is stored once the limit
			// is reached; 507 is the Insufficient Storage status.
			if (machineStorageLimitReached) {
				logger.error(bluKryptElement.getUserName() + " User Storage limit reached ..... ");
				return 507;
			}
			// The cloud name, not bluKryptElement.getGatewayName(), is used as the gateway name
			// for the upload, the backup entry, the chunk path and the save.
			gatewayName = bluKryptElement.getCloudName();

			// fetching the device from the cloudid & deviceid
			Device device = utilService.getDeviceForUUID(priBackupCloudDetails.getCloudId(), deviceId);
			logger.debug("!!!Obtained the device " + device.getDeviceUUID());
			// Created before the upload; its file name is logged and its MD5 is read back after
			// the upload.
			ChunkFileElement chunkFileElement = createChunkFileElement(deviceId, bluKryptElement, chunkFileMd5checksum,
					chunkFileName, fileMD5, chunkFiles);

			String sourceFilePath = (String) headerMap.get("file-path");
			String osType = "Microsoft OneDrive";

			// setting the fspath variable to the destination path for the Content
			// Search if enabled.
			String fspath = getFsPath((String) headerMap.get("fileMD5"));

			String origIndexPath = null;

			priBackupCloudDetails.getCloudId();

			boolean isContentSearchEnabled = false;

			// Both the cloud flag (equal to 1) and the policy flag are needed; because of &&,
			// policy is only read when the cloud flag is 1.
			if (priBackupCloudDetails.getContentSearchEnabled() == 1 && policy.isContentIndexEnabled())
				isContentSearchEnabled = true;

			// content search is switched off regardless of cloud and policy settings
			isContentSearchEnabled = false;

			// With the flag false, origIndexPath stays null, so the upload receives a null index
			// path and the index-file cleanup below is skipped.
			if (isContentSearchEnabled) {
				origIndexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia"
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fspath;
			}
			logger.debug(".....isSearchEnabled...." + isContentSearchEnabled);
			logger.debug("index path" + origIndexPath);

			logger.debug("File name after creating the random uuid: " + chunkFileElement.getFileName());
			// Writes the stream of fileSize bytes into the chunk described by chunkFileElement; it
			// must run before the backup entry is inserted, so that the entry refers to data
			// already stored.
			checkNThrottleAndUploadFileV2(gatewayName, bluKryptElement.getGatewayName(), inputStream, fileSize,
					chunkFileElement, sourceFilePath, osType, origIndexPath, batchId);

			chunkFilesMD5List.add(chunkFileElement.getMd5checksum());
			logger.debug("Chunk file md5 list>>>>> " + chunkFilesMD5List.size());
			// The checksum computed during upload replaces the header value, so the fallback chunk
			// name below matches the stored chunk.
			fileMD5 = chunkFileElement.getMd5checksum();

			logger.debug(" Before calling insert query mail..........." );
			// Inserts the backup record; its bkpId is either a new id or one of the markers
			// checked next.
			FileUploadDetailsElement uploadDetailsElement = insertEntryForBackupFromBK(headerMap, gatewayName, bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), device, true);
			
			backupBkpId = uploadDetailsElement.getBkpId();

			// In all three cases no chunk is moved and no FileInfo is saved. An "ALREADY_EXISTS"
			// or "LARGE_MONGO_ENTRY" marker still returns 200, so the caller counts the item as
			// handled, while an empty id returns 409.
			if(StringUtils.isEmpty(backupBkpId) || "ALREADY_EXISTS".equalsIgnoreCase(backupBkpId) || "LARGE_MONGO_ENTRY".equalsIgnoreCase(backupBkpId)) {
				logger.debug(" Already exists!" + backupBkpId);
				//remove from the DriveFileInfo
				removeDriveItem(driveFileInfoId, true);
				// delete the index file if it exists.
				if(!StringUtils.isEmpty(origIndexPath)) {
					File origFile = new File(origIndexPath);
					if(origFile.exists()) {
						origFile.delete();
					}
				}
				if("LARGE_MONGO_ENTRY".equalsIgnoreCase(backupBkpId)) return 200;
				if("ALREADY_EXISTS".equalsIgnoreCase(backupBkpId)) return 200;
				return 409;
			}
			
			
			// Single-part case: when createChunkFileElement listed no chunk names, the list
			// becomes just the MD5, e.g. [md5].
			if (CollectionUtils.isEmpty(chunkFiles)) {
				logger.info("##batch id >>>>" + batchId + " List is empty sooo adding md5checksum" + fileMD5);
				chunkFiles.add(fileMD5);
			}

			logger.debug("backupid ---> " + backupBkpId + "(" + StringUtils.isEmpty(backupBkpId) + ")");

			// Built from the user element, the new backup id, the previous backup id from the
			// "prevBackupId" header, and the chunk list.
			FileInfo fileInfo = getFileInfo(bluKryptElement, backupBkpId, context, chunkFiles);

			// Writes a false default back into the caller's header map, so the Boolean read below
			// never yields null.
			if (headerMap.get("hasAttachments") == null)
				headerMap.put("hasAttachments", false);
			
			logger.debug("..attachphoto...." + headerMap.get("hasAttachments"));

			fileInfo.setHasAttachments((Boolean) headerMap.get("hasAttachments"));

			fileInfo.setSubject((String) headerMap.get("subject"));

			fileInfo.setFrom((String) headerMap.get("from"));

			logger.debug("......mob...." + headerMap.get("contactMobile"));
			
			// Each contact field is copied only when its header is present; absent ones keep
			// whatever FileInfo already holds.
			if (headerMap.get("contactMobile") != null) {
				fileInfo.setContactMobile((String) headerMap.get("contactMobile"));
			}
			if (headerMap.get("contactAddrStreet") != null) {
				fileInfo.setContactAddrStreet((String) headerMap.get("contactAddrStreet"));
			}
			if (headerMap.get("contactAddrCity") != null) {
				fileInfo.setContactAddrCity((String) headerMap.get("contactAddrCity"));
			}
			if (headerMap.get("contactAddrState") != null) {
				fileInfo.setContactAddrState((String) headerMap.get("contactAddrState"));
			}
			if (headerMap.get("contactAddrCountry") != null) {
				fileInfo.setContactAddrCountry((String) headerMap.get("contactAddrCountry"));
			}
			if (headerMap.get("contactAddrPostalCode") != null) {
				fileInfo.setContactAddrPostalCode((String) headerMap.get("contactAddrPostalCode"));
			}
			
			
				// Attachments are read only when the flag is true, as a raw List from the
				// "attachments" header.
				if (fileInfo.isHasAttachments()) {
					fileInfo.setAttachments((List) headerMap.get("attachments"));
				}

			// Same list object as chunkFiles; these plain chunk names are the ones moved out of
			// the temp folder below.
			List<String> orgChunks = chunkFiles;
			fileInfo.setSize(fileSize);

			if (!StringUtils.isEmpty(headerMap.get("JobId"))) {
				fileInfo.setServerBackupJobId((String) headerMap.get("JobId"));
			}

			// isCompressed is always "false" here, so the compressed flag is always set to false.
			if (!StringUtils.isEmpty(isCompressed)) {
				fileInfo.setCompressed(Boolean.valueOf(isCompressed));
			}

			// Only when the header gave a chunk MD5 are the stored chunk names replaced with
			// versions that have the backup id appended.
			if (!StringUtils.isEmpty(chunkFileMd5checksum)) {
				List<String> appendBackupId = getBackupIdAppendedToChunks(chunkFiles, backupBkpId);
				fileInfo.getChunkFiles().clear();
				fileInfo.getChunkFiles().addAll(appendBackupId);
			}

			fileInfo.setBatchId(batchId);

			// moving files from tmp to actual folders

			// we need to get chunks path for both single part and multipart filess
			String chunkPath = getUploadFilePath(deviceId, gatewayName, fileInfo.getBatchId());
			logger.debug("orgchunks list>>" + orgChunks.size());

			boolean isFullBackup = true;
			boolean fileExists = false;
			logger.debug(uploadDetailsElement.getFileSize() + "Chunk file path --" + chunkPath + " size ->"
					+ orgChunks.size());
			// Runs after the backup entry exists and before the save, so the saved FileInfo points
			// at chunks already in their final folder.
			moveFilesFromTmpPath(deviceId, orgChunks, chunkPath, fileInfo.getBatchId());

			// updating the storage details to database
			updateMailStorageUtilization(deviceId, uploadDetailsElement);

			fileInfo.setReducePGSize(true);
			// The boolean result is only logged; a false result still ends in 200.
			boolean saveLocalSave = uploadService.saveFileInfoForODB(gatewayName, bluKryptElement.getUserName(),
					fileInfo, driveFileInfoId, true);
			
			logger.debug("...savelocalsuccess..." + saveLocalSave);
			logger.debug(".....mail isSearchEnabled...." + isContentSearchEnabled);
			if (isContentSearchEnabled) {

				if (headerMap.get("fsMailPath") != null) {
				}
				// new ObjectId needs a valid hex id string; any other value throws and the method
				// returns 500.
				SearchIndex searchIndex = formMailSearchIndex(1, bluKryptElement, new ObjectId(backupBkpId),
						fspath, device.getId());

				searchIndex.setSubject(fileInfo.getSubject());
				searchIndex.setFrom(fileInfo.getFrom());
				searchIndex.setBodyContent(fileInfo.getBodyContent());
				searchIndex.setReceivedDateTime(fileInfo.getReceivedDateTime());
				searchIndex.setSentDateTime(fileInfo.getSentDateTime());
				searchIndex.setCcRecipients(fileInfo.getCcRecipients());
				searchIndex.setBccRecipients(fileInfo.getBccRecipients());
				searchIndex.setToRecipients(fileInfo.getToRecipients());
				searchIndex.setHasAttachments(fileInfo.isHasAttachments());
				searchIndex.setAttachments(fileInfo.getAttachments());
				searchIndex.setCcRecipientsAddr(fileInfo.getCcRecipientsAddr());
				searchIndex.setFromAddr(fileInfo.getFromAddr());
				searchIndex.setBccRecipientsAddr(fileInfo.getBccRecipientsAddr());
				searchIndex.setToRecipientsAddr(fileInfo.getToRecipientsAddr());
				logger.debug("....torecepientsaddress ......" + fileInfo.getToRecipientsAddr());
				searchIndex.setDeviceType(device.getDeviceType());
				searchIndex.setDeviceName(device.getDeviceName());

				utilService.addFileToTable(searchIndex, bluKryptElement.getCloudName());
				logger.debug(searchIndex.getDeviceUUID() + ".. end of adding search index...." + searchIndex.getDeviceId());
			}
			
			logger.debug("##batch id >>>>" + batchId + " End of uploading multi part file...........");

		} catch (Exception e) {
			logger.debug(e.getMessage());
			logger.error("##batch id >>>>" + batchId + " Exception While Uploading", e);
			return 500;
		} finally {

			// Runs on every exit, including the early 507, 409 and 200 returns, so the caller's
			// stream is always closed here.
			closeInputStreamAndDelTempFile(null, inputStream);
		}
		return 200;
	}

	/**
	 * Same flow and status codes as uploadContacts, with three differences: the label is "Tasks",
	 * hasAttachments is copied only when the header has it and no default is written back into the
	 * map, and no contact fields are copied.
	 */
	private int uploadTasks(
			Map<String, Object> headerMap,
			InputStream uploadedInputStream,
			int fileIndex, List<String> chunkFilesMD5List, Cloud priBackupCloudDetails,
			OfficeBackupPolicy policy) {
		String backupBkpId = "";
		String gatewayName = "";
		String batchId = "";
		InputStream inputStream = uploadedInputStream;
		logger.debug("Entering Contacts upload!");
		try {
			String deviceId = (String) headerMap.get("deviceUUID");

			BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);

			// Tasks are filed under the label "Tasks" in place of a source path.
			bluKryptElement.setFilePath("Tasks");

			String driveFileInfoId = (String) headerMap.get("driveFileInfoId");

			if (priBackupCloudDetails != null) {
				bluKryptElement.setVersionsToKeep(Integer.toString(priBackupCloudDetails.getVersioningEnabled()));
			}

			String totalMultiPartFilesCountStr = (String) headerMap.get("file-size");

			// chunkFileElement related params
			String chunkFileMd5checksum = (String) headerMap.get("chunkFileMD5");
			String chunkFileName = (String) headerMap.get("chunkFileName");
			// common for single part and mult part file upload
			batchId = (String) headerMap.get("backupBatchId");

			// whether file is of multpart
			String multiPartFile = "false";

			String fileMD5 = (String) headerMap.get("fileMD5");
			String context = (String) headerMap.get("prevBackupId");
			String isCompressed = "false";

			// to determine normal file
			String isSingleFileUpload = "true";

			// A missing or non-numeric size header throws here and ends in 500.
			long fileSize = Long.parseLong(totalMultiPartFilesCountStr);

			logger.debug("##batch id >>>>" + batchId);

			List<String> chunkFiles = new ArrayList<String>();

			// check for machine storage
			boolean machineStorageLimitReached = checkMachineStorage(totalMultiPartFilesCountStr);

			// The storage check runs before any lookup or write, as for contacts.
			if (machineStorageLimitReached) {
				logger.error(bluKryptElement.getUserName() + " User Storage limit reached ..... ");
				return 507;
			}
			gatewayName = bluKryptElement.getCloudName();

			// fetching the device from the cloudid & deviceid
			Device device = utilService.getDeviceForUUID(priBackupCloudDetails.getCloudId(), deviceId);
			logger.debug("!!!Obtained the device " + device.getDeviceUUID());
			ChunkFileElement chunkFileElement = createChunkFileElement(deviceId, bluKryptElement, chunkFileMd5checksum,
					chunkFileName, fileMD5, chunkFiles);

			String sourceFilePath = (String) headerMap.get("file-path");
			String osType = "Microsoft OneDrive";

			// setting the fspath variable to the destination path for the Content
			// Search if enabled.
			String fspath = getFsPath((String) headerMap.get("fileMD5"));

			String origIndexPath = null;

			priBackupCloudDetails.getCloudId();

			boolean isContentSearchEnabled = false;

			if (priBackupCloudDetails.getContentSearchEnabled() == 1 && policy.isContentIndexEnabled())
				isContentSearchEnabled = true;

			// content search is switched off regardless of cloud and policy settings
			isContentSearchEnabled = false;

			if (isContentSearchEnabled) {
				origIndexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia"
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fspath;
			}
			logger.debug(".....isSearchEnabled...." + isContentSearchEnabled);
			logger.debug("index path" + origIndexPath);

			logger.debug("File name after creating the random uuid: " + chunkFileElement.getFileName());
			// The chunk must be uploaded before the backup entry is inserted below.
			checkNThrottleAndUploadFileV2(gatewayName, bluKryptElement.getGatewayName(), inputStream, fileSize,
					chunkFileElement, sourceFilePath, osType, origIndexPath, batchId);

			chunkFilesMD5List.add(chunkFileElement.getMd5checksum());
			logger.debug("Chunk file md5 list>>>>> " + chunkFilesMD5List.size());
			fileMD5 = chunkFileElement.getMd5checksum();

			logger.debug(" Before calling insert query mail..........." );
			FileUploadDetailsElement uploadDetailsElement = insertEntryForBackupFromBK(headerMap, gatewayName, bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), device, true);
			
			backupBkpId = uploadDetailsElement.getBkpId();

			// Marker ids return 200 after the drive item is removed; an empty id returns 409;
			// neither case saves a FileInfo.
			if(StringUtils.isEmpty(backupBkpId) || "ALREADY_EXISTS".equalsIgnoreCase(backupBkpId) || "LARGE_MONGO_ENTRY".equalsIgnoreCase(backupBkpId)) {
				logger.debug(" Already exists!" + backupBkpId);
				//remove from the DriveFileInfo
				removeDriveItem(driveFileInfoId, true);
				// delete the index file if it exists.
				if(!StringUtils.isEmpty(origIndexPath)) {
					File origFile = new File(origIndexPath);
					if(origFile.exists()) {
						origFile.delete();
					}
				}
				if("LARGE_MONGO_ENTRY".equalsIgnoreCase(backupBkpId)) return 200;
				if("ALREADY_EXISTS".equalsIgnoreCase(backupBkpId)) return 200;
				return 409;
			}
			
			
			// Falls back to the stored chunk's MD5 as the only chunk name.
			if (CollectionUtils.isEmpty(chunkFiles)) {
				logger.info("##batch id >>>>" + batchId + " List is empty sooo adding md5checksum" + fileMD5);
				chunkFiles.add(fileMD5);
			}

			logger.debug("backupid ---> " + backupBkpId + "(" + StringUtils.isEmpty(backupBkpId) + ")");

			FileInfo fileInfo = getFileInfo(bluKryptElement, backupBkpId, context, chunkFiles);

			logger.debug("..attachphoto...." + headerMap.get("hasAttachments"));

			// Without the header, the flag keeps the value that getFileInfo gave it, and the
			// header map is left untouched.
			if (headerMap.get("hasAttachments") != null)
				fileInfo.setHasAttachments((Boolean) headerMap.get("hasAttachments"));

			fileInfo.setSubject((String) headerMap.get("subject"));

			fileInfo.setFrom((String) headerMap.get("from"));

			if (fileInfo.isHasAttachments()) {
				fileInfo.setAttachments((List) headerMap.get("attachments"));
			}

			List<String> orgChunks = chunkFiles;
			fileInfo.setSize(fileSize);

			if (!StringUtils.isEmpty(headerMap.get("JobId"))) {
				fileInfo.setServerBackupJobId((String) headerMap.get("JobId"));
			}

			if (!StringUtils.isEmpty(isCompressed)) {
				fileInfo.setCompressed(Boolean.valueOf(isCompressed));
			}

			// Chunk names get the backup id appended only when a chunk MD5 header was sent.
			if (!StringUtils.isEmpty(chunkFileMd5checksum)) {
				List<String> appendBackupId = getBackupIdAppendedToChunks(chunkFiles, backupBkpId);
				fileInfo.getChunkFiles().clear();
				fileInfo.getChunkFiles().addAll(appendBackupId);
			}

			fileInfo.setBatchId(batchId);

			// moving files from tmp to actual folders

			// we need to get chunks path for both single part and multipart filess
			String chunkPath = getUploadFilePath(deviceId, gatewayName, fileInfo.getBatchId());
			logger.debug("orgchunks list>>" + orgChunks.size());

			boolean isFullBackup = true;
			boolean fileExists = false;
			logger.debug(uploadDetailsElement.getFileSize() + "Chunk file path --" + chunkPath + " size ->"
					+ orgChunks.size());
			// Moves the plain-named chunks into the batch folder before storage use is updated and
			// the record is saved.
			moveFilesFromTmpPath(deviceId, orgChunks, chunkPath, fileInfo.getBatchId());

			// updating the storage details to database
			updateMailStorageUtilization(deviceId, uploadDetailsElement);

			fileInfo.setReducePGSize(true);
			// The save result is only logged and does not change the returned status.
			boolean saveLocalSave = uploadService.saveFileInfoForODB(gatewayName, bluKryptElement.getUserName(),
					fileInfo, driveFileInfoId, true);
			logger.debug("...savelocalsuccess..." + saveLocalSave);

			logger.debug(".....mail isSearchEnabled...." + isContentSearchEnabled);

			if (isContentSearchEnabled) {
				if (headerMap.get("fsMailPath") != null) {
				}
				SearchIndex searchIndex = formMailSearchIndex(1, bluKryptElement, new ObjectId(backupBkpId),
						fspath, device.getId());

				searchIndex.setSubject(fileInfo.getSubject());
				searchIndex.setFrom(fileInfo.getFrom());
				searchIndex.setBodyContent(fileInfo.getBodyContent());
				searchIndex.setReceivedDateTime(fileInfo.getReceivedDateTime());
				searchIndex.setSentDateTime(fileInfo.getSentDateTime());
				searchIndex.setCcRecipients(fileInfo.getCcRecipients());
				searchIndex.setBccRecipients(fileInfo.getBccRecipients());
				searchIndex.setToRecipients(fileInfo.getToRecipients());
				searchIndex.setHasAttachments(fileInfo.isHasAttachments());
				searchIndex.setAttachments(fileInfo.getAttachments());
				searchIndex.setCcRecipientsAddr(fileInfo.getCcRecipientsAddr());
				searchIndex.setFromAddr(fileInfo.getFromAddr());
				searchIndex.setBccRecipientsAddr(fileInfo.getBccRecipientsAddr());
				searchIndex.setToRecipientsAddr(fileInfo.getToRecipientsAddr());
				logger.debug("....torecepientsaddress ......" + fileInfo.getToRecipientsAddr());
				searchIndex.setDeviceType(device.getDeviceType());
				searchIndex.setDeviceName(device.getDeviceName());

				utilService.addFileToTable(searchIndex, bluKryptElement.getCloudName());
				logger.debug(searchIndex.getDeviceUUID() + ".. end of adding search index...." + searchIndex.getDeviceId());
			}
			
			logger.debug("##batch id >>>>" + batchId + " End of uploading multi part file...........");

		} catch (Exception e) {
			// Any failure in the steps above ends here with 500, after logging the batch id and
			// the stack trace.
			logger.error("##batch id >>>>" + batchId + " Exception While Uploading", e);
			return 500;
		} finally {

			// Closes the caller's stream on every return path.
			closeInputStreamAndDelTempFile(null, inputStream);
		}
		return 200;
	}

}
