/*
 * Records a file, folder or Outlook item held in external storage as a backup revision and returns
 * its id and storage figures. uploadExternalFileToBackUp normalises the device path, loads
 * existing versions and compares checksums to choose ALREADY_EXISTS, MODIFIED or ADDED. For a
 * changed item it prunes old versions by the user's policy, builds a BackUpImage, saves any
 * missing ancestor folders and then saves the entry. Pruning deletes each chosen revision and
 * lowers reference counts on its chunk details, retrying when an optimistic-lock conflict occurs.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.OutlookEmailAddress;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.BaseController;
import com.pg.element.BackupElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.element.MailAttachmentElement;
import com.pg.element.OutlookEmailAddressElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.BackupService;
import com.pg.service.UtilService;
import com.pg.util.PathConversionHelper;
import com.pg.util.PathGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonMaximumSizeExceededException;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BackupServiceImpl implements BackupService {

	private static Logger logger = LogManager.getLogger(BackupServiceImpl.class);
	private BackUpImageDao backUpImageDao;
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	private MSUtilDao msUtilDao;
	private UserDao userDao;
	/**
	 * Used only by removeBackupImage, to find the chunk detail whose reference count must drop
	 * when a revision is deleted.
	 */
	@Autowired
	private UtilService utilService;

	public UtilService getUtilService() {
		return utilService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Autowired
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	@Autowired
	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	@Autowired
	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	@Autowired
	public void setMsUtilDao(MSUtilDao msUtilDao) {
		this.msUtilDao = msUtilDao;
	}

	/**
	 * Returns bkpId "ALREADY_EXISTS" when the latest live version is unchanged, and saves nothing
	 * in that case. Otherwise bkpId is the new entry's id, fileSize is the net storage change in
	 * KB after pruning, and latestVersionSize is the growth over the previous live version. A
	 * ParacloudBackupException keeps its response code; a BSON size error is rethrown as is; any
	 * other failure becomes a ParacloudBackupException with code 500.
	 */
	@Override
	public FileUploadDetailsElement uploadExternalFileToBackUp(int cloudId, String cloudName,
			BackupElement fileElement, Device device, String userUnderLegalHold, boolean isFullBackup) {
		FileUploadDetailsElement fileUploadDetailsElement = new FileUploadDetailsElement();
		ObjectId id = null;
		String fileName = null;
		String newStatus = null;
		BackUpImage backUpImage = null;
		try {
			// Must run first: it rewrites fileElement's complete path in place, and both the
			// version lookup and the stored devicePath use the converted form.
			convertToServerPath(fileElement, device);
			fileName = fileElement.getFileName();
			logger.debug(" Before calling getVersions ........device id ..." + device.getId() + " PATH "
					+ fileElement.getFileCompletePath() + " FILE NAME " + fileName);
			boolean isMail = false;
			// Items from an OUTLOOK device are looked up by their EWS id as well as name and path,
			// because the same name and path can be shared by several mail items.
			if ("OUTLOOK".equalsIgnoreCase(device.getOsType())) {
				isMail = true;
			}
			List<BackUpImage> backUpImagesList = new ArrayList<BackUpImage>();
			logger.debug(" end of calling getVersions ..... ewsid......" + fileElement.getEwsId());
			if (!isMail) {
                backUpImagesList = backUpImageDao.getVersionsBeforeInsert(cloudId, cloudName, fileName,
                        fileElement.getFileCompletePath(), device);
			} else {
				backUpImagesList = backUpImageDao.getVersionsEwsId(cloudId, cloudName, fileName,
						fileElement.getFileCompletePath(), device, fileElement.getEwsId());
			}
			boolean lastRecordPresent = false;
			long prevVersionSize = 0;
			if (!CollectionUtils.isEmpty(backUpImagesList)) {
				logger.debug("...backup images size .... " + backUpImagesList.size());
				// Only the first returned entry decides whether a live record exists. If that
				// entry is DELETED, the upload is treated as ADDED even when later entries are
				// live.
				backUpImage = backUpImagesList.get(0);
				if (backUpImage != null && !backUpImage.getStatus()
						.equalsIgnoreCase(PCHelperConstant.REVISION_STATUS.DELETED.toString())) {
					logger.debug(backUpImage.getDevicePath() + " *&*&*&*file already present .............."
							+ backUpImage.getFileName());
					lastRecordPresent = true;
				}
				// prevVersionSize is the KB size of the first non-DELETED entry in list order. It
				// stays 0 when every entry is DELETED.
				for (BackUpImage bkp : backUpImagesList) {
					if (bkp != null && !bkp.getStatus()
							.equalsIgnoreCase(PCHelperConstant.REVISION_STATUS.DELETED.toString())) {
						prevVersionSize = bkp.getSize();
						break;
					}
				}
				logger.debug("................prevVersionSize......" + prevVersionSize);
			} else {
				logger.debug(" no versions present...............");
			}
			boolean noChange = false;
			if (lastRecordPresent)
				noChange = checkIfRevisionHasBeenModified(fileElement, backUpImage);
			if (lastRecordPresent && noChange == true) {
				String alreadyExist = "ALREADY_EXISTS";
				id = backUpImage.getId();
				fileUploadDetailsElement.setBkpId(alreadyExist);
				return fileUploadDetailsElement;
			} else {
				if (lastRecordPresent)
					newStatus = PCHelperConstant.REVISION_STATUS.MODIFIED.toString();
				else
					newStatus = PCHelperConstant.REVISION_STATUS.ADDED.toString();
				logger.debug(lastRecordPresent + " ############### newStatus    " + newStatus + "....ew.."
						+ fileElement.getEwsId());
			}

			long fileSizeinBytes = fileElement.getSize();
			BaseController.printLogs("...fileinbytes...." + fileSizeinBytes, PCHelperConstant.isBrevityLogging());
			// Integer division truncates to whole KB. For example, 5,242,880 bytes gives 5120 KB,
			// and with a previous version of 4096 KB latestVersionSize is 1024. Any file under
			// 1024 bytes counts as 0 KB.
			long filesizeInKB = fileSizeinBytes / 1024;
			long latestVersionSize = filesizeInKB - prevVersionSize;
			long storageUtilized = 0;
			// Pruning runs on the version list loaded above, before the new revision is saved, so
			// the new revision is never counted or removed. The result is the new size minus the
			// KB freed, and it can be negative.
			if (lastRecordPresent) {
                storageUtilized = getStorageUtilizedAfterRevisionChange(cloudId, cloudName,
                        backUpImage.getUserName(), filesizeInKB, backUpImagesList,userUnderLegalHold,device);
			} else {
				storageUtilized = filesizeInKB;
				latestVersionSize = filesizeInKB;
			}
			// Builds the BackUpImage, creates any missing parent folders, then saves. The returned
			// id is written into the response after the try block.
			id = uploadExternalFile(cloudId, cloudName, fileElement, device, fileName, newStatus);
			fileUploadDetailsElement.setFileSize(storageUtilized);
			fileUploadDetailsElement.setLatestVersionSize(latestVersionSize);
			BaseController.printLogs("!!!Insert to Backup    completed  " + newStatus + " ... id.... " + id,
					PCHelperConstant.isBrevityLogging());
		} catch (ParacloudBackupException e) {
			// throwing the exception which we receive from resource funnel.
			logger.error("@ResourceFunnelException@", e);
			throw new ParacloudBackupException("Exception occured in uploadImpl" + e, e.getResponseCode());
		} catch (BsonMaximumSizeExceededException e) {
			logger.error("@Exception@", e);
			throw e;
		} catch (Exception e) {
			logger.error("@Exception@", e);
			throw new ParacloudBackupException("Exception occured in uploadImpl" + e, 500);
		}

		if (id != null)
        {
			fileUploadDetailsElement.setBkpId(id.toString());
        }
		return fileUploadDetailsElement;
	}

	/**
	 * A null OS type is handled like Android when converting the path. Lowercasing is applied
	 * after the server conversion, and only when the device enables it.
	 */
	private void convertToServerPath(BackupElement fileElement, Device device) {
		String ostype = device.getOsType();
		boolean isAndroidOrUnknownOs = (ostype == null) ? true : ostype.equals("Android");
		boolean isMail = false;
		if ("OUTLOOK".equalsIgnoreCase(device.getOsType())) {
			isMail = true;
		}
		String convertedPath = PathConversionHelper.getServerCompatiblePath(fileElement.getFileCompletePath(), isAndroidOrUnknownOs,
				isMail);
		if (device.isLowercasePathConversionEnabled()) {
			convertedPath = PathConversionHelper.getLowercaseConvertedPath(convertedPath);
		}
		fileElement.setFileCompletePath(convertedPath);
	}

	private boolean checkIfRevisionHasBeenModified(BackupElement fileElement, BackUpImage backUpImage) {
		if (backUpImage.isFolder() && fileElement.isFolder())
			return true;
		if (backUpImage.getMd5Checksum().equals(fileElement.getMd5Checksum())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes the oldest versions so the live count plus the incoming one stays within the policy
	 * limit. It returns fileSize minus the KB freed. The default limit is 2 versions without legal
	 * hold. The user's backup policy overrides both, and on a ONEDRIVE device the office policy
	 * overrides them again. The userUnderLegalHold argument is only logged and never affects the
	 * outcome.
	 */
	public long getStorageUtilizedAfterRevisionChange(int cloudId, String cloudName, String userName, Long fileSize,
			List<BackUpImage> backUpImages, String userUnderLegalHold,Device device) {
		long storageUtilized = 0;
		// Counts live versions only. DELETED entries can still be removed below, but they never
		// change this count.
		int currentNoOfVersions = backUpImages.stream()
				.filter(backupImage -> !backupImage.getStatus().equalsIgnoreCase("DELETED"))
				.collect(Collectors.toList()).size();
		
		boolean isUserUnderLegalHold = false;
		int maxVersionsToKeep = 2;
		// Incase user under legalhold is sent from agent. we do not take that in
		// account
		logger.debug(" User under legal hold from agent .... " + userUnderLegalHold);

		storageUtilized = fileSize;
		User userByName = userDao.getUserByName(cloudId, userName);
		boolean isOneDriveDevice=false;
		if (userByName != null && !StringUtils.isEmpty(userByName.getPolicyName())) {
			BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(cloudId, userByName.getPolicyName());
			isUserUnderLegalHold = backupPolicy.isLegalHoldEnabled();
			maxVersionsToKeep = backupPolicy.getMaxVersions();
		}
		// The OneDrive check reads the device's OS type and needs a user record. When it matches,
		// getOdMaxVersions replaces any limit taken from the backup policy above.
		if (userByName != null && !StringUtils.isEmpty(device.getOsType()) && Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(device.getOsType())){
			isOneDriveDevice=true;
			OfficeBackupPolicy backupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userByName.getUserName());
			isUserUnderLegalHold = backupPolicy.isLegalHoldEnabled();
			maxVersionsToKeep = backupPolicy.getOdMaxVersions();
		}
		logger.debug(" Is User under legal hold .... " + isUserUnderLegalHold);

		if (isUserUnderLegalHold) {
			// No old versions are removed if user is under legalhold.
			return storageUtilized;
		}
		logger.debug("maxVersionsToKeep..................." + maxVersionsToKeep + "current no of versions........"
				+ currentNoOfVersions);
		// A limit of -1 means unlimited: nothing is removed and the full fileSize is returned.
		if (maxVersionsToKeep != -1) {
			long deleteFileSize = 0;
			// Sorted ascending by lastServerModifiedTime, so the oldest entries are examined
			// first.
			List<BackUpImage> bkpImageList = backUpImages.stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime))
					.collect(Collectors.toList());
			for (BackUpImage bkpImage : bkpImageList) {
				logger.debug("bkpImage " + bkpImage.getId() + " ...bkpImage...status..." + bkpImage.getStatus()
						+ "...currentNoOfVersions.." + currentNoOfVersions);
				// For example, with a limit of 2 and live versions A (oldest, 100 KB), B (80 KB)
				// and C: A is removed and the count drops to 2; B is removed (2 <= 2) and the
				// count drops to 1; at C the test fails and the loop stops. This leaves one live
				// version, so with the new one there will be two. A new 50 KB file then yields 50
				// - 180 = -130. A limit of 0 removes every entry that is not busy.
				if (maxVersionsToKeep <= currentNoOfVersions || maxVersionsToKeep == 0) {
					// Busy entries are skipped without ending the loop, so a newer entry may be
					// removed in place of a busy older one.
					if (bkpImage.isBusy()) {
						logger.debug("bkp image is busy so don't delete:" + bkpImage.getId());
						continue;
					}
					// A DELETED entry is removed as well, but it neither lowers the live count nor
					// adds to the freed size, because it was never counted.
					if (!bkpImage.getStatus().equals("DELETED")) {
						removeBackupImage(bkpImage, cloudId, cloudName, device);
						currentNoOfVersions--;
						deleteFileSize += bkpImage.getSize();
					} else
						removeBackupImage(bkpImage, cloudId, cloudName, device);
				} else {
					break;
				}
			}
			storageUtilized = fileSize - deleteFileSize;
			logger.debug(fileSize + "..." + deleteFileSize + ".........versionupdated size.... " + storageUtilized);
			return storageUtilized;
		} else {
			logger.debug("Maxversions Unlimited...................");
		}
		return storageUtilized;
	}

	/**
	 * The size is stored in whole KB, overwriting the value set by convertToBackUpImage, while
	 * sizeInBytes keeps the exact byte count. The mail, task and contact fields are copied as
	 * given and are not checked against the OS type.
	 */
	private ObjectId uploadExternalFile(int cloudId, String cloudName, BackupElement fileElement, Device device,
			String fileName, String newStatus) throws IOException, NoSuchAlgorithmException {

		// The intermediate file is built from the device temp path plus "backup" and the file
		// name, and is passed on to createRevisionForExternalBackupFile.
		String intermediateUploadFolder = device.getDeviceTempPath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "backup";
		File intermediateFile = new File(
				intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
		BackUpImage backUpImage = new BackUpImage();
		String fsPath = getFsPathForFile(fileElement.getMd5Checksum());
        convertToBackUpImage(fileElement, device.getDeviceUUID(), backUpImage, device, fileElement.isBaseBackup(),
                fsPath, newStatus);
		long fileSizeinBytes = fileElement.getSize();
		long filesizeInKB = fileSizeinBytes / 1024;
		backUpImage.setSize(filesizeInKB);
		backUpImage.setSizeInBytes(fileSizeinBytes);
		backUpImage.setGatewayName(fileElement.getGatewayName());
		backUpImage.setSubject(fileElement.getSubject());
		backUpImage.setFrom(fileElement.getFrom());
		backUpImage.setBodyContent(fileElement.getBodyContent());
		backUpImage.setBccRecipients(fileElement.getBccRecipients());
		backUpImage.setCcRecipients(fileElement.getCcRecipients());
		backUpImage.setToRecipients(fileElement.getToRecipients());
		backUpImage.setHasAttachments(fileElement.isHasAttachments());
		backUpImage.setTaskSubject(fileElement.getTaskSubject());
		backUpImage.setTaskStartDate(fileElement.getTaskStartDate());
		backUpImage.setTaskReminderTime(fileElement.getTaskReminderTime());
		backUpImage.setTaskDueDate(fileElement.getTaskDueDate());
		backUpImage.setContactMobile(fileElement.getContactMobile());
		backUpImage.setContactAddrStreet(fileElement.getContactAddrStreet());
		backUpImage.setContactAddrCity(fileElement.getContactAddrCity());
		backUpImage.setContactAddrState(fileElement.getContactAddrState());
		backUpImage.setContactAddrCountry(fileElement.getContactAddrCountry());
		backUpImage.setContactAddrPostalCode(fileElement.getContactAddrPostalCode());
		logger.debug("..taskkduedate..." + fileElement.getTaskDueDate());

		boolean isMail = false;
		if ("OUTLOOK".equalsIgnoreCase(device.getOsType())) {
			isMail = true;
			backUpImage.setEwsId(fileElement.getEwsId());
		}
		backUpImage.setMail(isMail);

		List<MailAttachment> attachments = new ArrayList<MailAttachment>();

		// Attachments are copied property by property with Spring BeanUtils. The list is set only
		// when the element has at least one attachment.
		if (!CollectionUtils.isEmpty(fileElement.getAttachments())) {
			MailAttachment mailAttachment;
			for (MailAttachmentElement elementattachment : fileElement.getAttachments()) {
				logger.debug("..mailattachment..." + elementattachment);
				mailAttachment = new MailAttachment();
				BeanUtils.copyProperties(elementattachment, mailAttachment);
				logger.debug("..mailattachment val... ..." + elementattachment.getName());
				attachments.add(mailAttachment);
			}
			backUpImage.setAttachments(attachments);
		}

		if (fileElement.getFromEmailAddress() != null) {
			OutlookEmailAddress outlookEmailAddress = new OutlookEmailAddress();
			BeanUtils.copyProperties(fileElement.getFromEmailAddress(), outlookEmailAddress);
			backUpImage.setFromEmailAddress(outlookEmailAddress);
		}

		List<OutlookEmailAddress> addresses = new ArrayList<OutlookEmailAddress>();
		if (!CollectionUtils.isEmpty(fileElement.getToRecipientsAddress()))
		{
			OutlookEmailAddress emailAddress;
			for (OutlookEmailAddressElement address : fileElement.getToRecipientsAddress()) {
				emailAddress = new OutlookEmailAddress();
				BeanUtils.copyProperties(address, emailAddress);
				addresses.add(emailAddress);
			}
			backUpImage.setToRecipientsAddress(addresses);
		}

		// The Cc and Bcc branches each build a new list, so each recipient field gets its own list
		// rather than sharing the To list.
		if (!CollectionUtils.isEmpty(fileElement.getCcRecipientsAddress())) {

			addresses = new ArrayList<OutlookEmailAddress>();
			OutlookEmailAddress emailAddress;

			for (OutlookEmailAddressElement address : fileElement.getCcRecipientsAddress()) {
				emailAddress = new OutlookEmailAddress();
				BeanUtils.copyProperties(address, emailAddress);
				addresses.add(emailAddress);
			}
			backUpImage.setCcRecipientsAddress(addresses);
		}

		if (!CollectionUtils.isEmpty(fileElement.getBccRecipientsAddress())) {
			addresses = new ArrayList<OutlookEmailAddress>();
			OutlookEmailAddress emailAddress;

			for (OutlookEmailAddressElement address : fileElement.getBccRecipientsAddress()) {
				emailAddress = new OutlookEmailAddress();
				BeanUtils.copyProperties(address, emailAddress);
				addresses.add(emailAddress);
			}
			backUpImage.setBccRecipientsAddress(addresses);
		}

		if (fileElement.getSentDate() != null) {

			Date sentDate = null;
			try {
				// The expected form is day-abbreviated month-year hours:minutes:seconds in the
				// default locale. A parse failure is only logged, and sentDate stays null.
				SimpleDateFormat sentDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				sentDate = sentDateFormat.parse(fileElement.getSentDate());
				backUpImage.setSentDate(sentDate);
			} catch (ParseException e) {
				logger.error("...sent date not parsed..." + fileElement.getSentDate(), e);
			}

			if ((sentDate != null || !StringUtils.isEmpty(fileElement.getSubject())
					|| !StringUtils.isEmpty(fileElement.getBodyContent())) && sentDate != null)
				backUpImage.setLastServerModifiedTime(sentDate.getTime());
		}
		// This runs last, after any sent date assigned above, so the stored value is the save
		// time. Pruning orders versions by this value, and removeBackupImage uses it to find chunk
		// details.
		backUpImage.setLastServerModifiedTime(System.currentTimeMillis());
		return createRevisionForExternalBackupFile(cloudId, cloudName, intermediateFile, backUpImage, filesizeInKB,
				device);
	}

	/**
	 * The storage path is derived from the md5 checksum alone, so items with the same content get
	 * the same fsPath.
	 */
	private String getFsPathForFile(String md5) {
		return PathGenerator.getFsPath(md5);
	}

	/**
	 * Copies the fields that files and folders share from the element and the device. Size is
	 * copied unchanged and callers may overwrite it. The access time is set only when non-zero,
	 * and the container name and type only when non-empty, so otherwise they keep the image's
	 * existing values.
	 */
	public static void convertToBackUpImage(BackupElement fileElement, String regID, BackUpImage backUpImage,
			Device device, boolean isBaseBackupFolder, String fsPath, String status) {
		long timeMilliSec = System.currentTimeMillis();
		backUpImage.setDevicePath(fileElement.getFileCompletePath());
		backUpImage.setFileName(fileElement.getFileName());
		backUpImage.setDeviceUUID(device.getDeviceUUID());
		backUpImage.setLastServerModifiedTime(timeMilliSec);
		backUpImage.setFolder(fileElement.isFolder());
		backUpImage.setMd5Checksum(fileElement.getMd5Checksum());
		backUpImage.setPresent(fileElement.isPresent());
		backUpImage.setfSPath(fsPath);
		backUpImage.setStatus(status);
		backUpImage.setLastClientModifiedTime(fileElement.getLastClientModifiedTime());
		backUpImage.setBaseBackup(isBaseBackupFolder);
		backUpImage.setSize(fileElement.getSize());
		backUpImage.setOdItemId(fileElement.getOdItemId());
		backUpImage.setEwsId(fileElement.getEwsId());
		backUpImage.setOdParentItemId(fileElement.getParentItemId());
		backUpImage.setO365LastModifiedTime(fileElement.getO365LastModifiedTime());
		backUpImage.setUserName(device.getUserName());
		if (fileElement.getAccessTime() != 0)
			backUpImage.setAccessTime(fileElement.getAccessTime());
		if (!StringUtils.isEmpty(fileElement.getContainerName()))
			backUpImage.setContainerName(fileElement.getContainerName());
		if (!StringUtils.isEmpty(fileElement.getContainerType()))
			backUpImage.setContainerType(fileElement.getContainerType());
	}

	/**
	 * Hands over to createParentsAndSaveEntryForExternalBackup; the file and size arguments are
	 * not read on this path.
	 */
	public ObjectId createRevisionForExternalBackupFile(int cloudId, String cloudName, File intermediateUploadPath,
			BackUpImage backUpImage, long fileSize, Device device) throws IOException {
		return createParentsAndSaveEntryForExternalBackup(cloudId, cloudName, backUpImage, device);
	}

	/**
	 * Ancestor folders are created only when the immediate parent is missing or not present, and
	 * always before the entry itself is saved. The container name is then dropped unless it
	 * matches the parent folder. The returned id is read from backUpImage after saveImageToBackUp.
	 */
	public ObjectId createParentsAndSaveEntryForExternalBackup(int cloudId, String cloudName, BackUpImage backUpImage,
			Device device) {
		BackUpImage parentBackUpImage = getParentFile(cloudId, cloudName, backUpImage, device);
		BaseController.printLogs(backUpImage.getEwsId() + "... parent file path ews.... " + backUpImage.getDevicePath(),PCHelperConstant.isBrevityLogging());
		if (parentBackUpImage == null || !parentBackUpImage.isPresent()) {
			List<BackupElement> fileElementList = getParentfolders(cloudId, cloudName, backUpImage.getDevicePath(),
					device,backUpImage.getContainerName(),backUpImage.getContainerType());
			// getParentfolders returns null when the immediate parent already exists, and an empty
			// list for an empty path; either way no folders are created.
			if (fileElementList != null && !CollectionUtils.isEmpty(fileElementList)) {
				createParentFolders(cloudId, cloudName, fileElementList, device,backUpImage.getOdParentItemId());
			}
		}
		if (!StringUtils.isEmpty(backUpImage.getContainerName())) {
			setContainerDetailsForBackupImage(backUpImage);
		}
		backUpImage.setExternalStorage(true);
		backUpImageDao.saveImageToBackUp(cloudId, backUpImage,device);
		BaseController.printLogs(backUpImage.getO365LastModifiedTime() + "...ewwsssiiiddd...." + backUpImage.getEwsId() + "....id... " + backUpImage.getId(),PCHelperConstant.isBrevityLogging());
		return backUpImage.getId();
	}

	/**
	 * The list comes from getParentfolders, nearest folder first, so folders are saved from the
	 * child upward. An element is skipped when a present folder entry already exists. Folders with
	 * a null path use a separate lookup, and the other lookup reads from the secondary when that
	 * global flag is set.
	 */
	public void createParentFolders(int cloudId, String cloudName, List<BackupElement> fileElementList, Device device,
			String parentItemId) {
		for (BackupElement fileElement : fileElementList) {
			BackUpImage oldBckupImage = null;
			logger.debug(fileElement.isFolder() + "....pathdetails..." + fileElement.getFileCompletePath() + ".."
					+ fileElement.getFileName());
			if (fileElement.getFileCompletePath() == null) {
				oldBckupImage = backUpImageDao.getBackUpImageForFileWithNullPath(cloudId, cloudName,
						fileElement.getFileName(), device);
			} else {
				boolean readPreference = false;
				if(PCHelperConstant.isReadPreferenceFromSecondary()) {
					logger.debug(" Readpreference to Secondary createParentFolders .......");
					readPreference = true;
				}
                oldBckupImage = backUpImageDao.getBackUpImageFolder(cloudId, cloudName, fileElement.getFileName(),
                        fileElement.getFileCompletePath(), device, readPreference,true);
			}
			if (oldBckupImage == null || !oldBckupImage.isPresent()) {
				BackUpImage backUpImage = new BackUpImage();
                convertToBackUpImage(fileElement, device.getDeviceUUID(), backUpImage, device, false,
                        PathGenerator.getFsPath(fileElement.getMd5Checksum()), PCHelperConstant.REVISION_STATUS.ADDED.toString());
				// For OneDrive devices each new folder gets an item id found by its full path. If
				// none is found it falls back to the child's parent item id. A folder named
				// "Files", in any case, gets an empty item id.
				if (Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(device.getDeviceType())) {
					if(!"Files".equalsIgnoreCase(backUpImage.getFileName())) {
					String path =backUpImage.getDevicePath()+"/"+backUpImage.getFileName();
					logger.debug("....before getting  path itemidfor folder ..... ");
					String folderItemId=msUtilDao.getFolderItemId(path,device.getDeviceUUID());
					logger.debug("....after path itemidfor folder ..... " +path +"...... "+folderItemId);
					if(!StringUtils.isEmpty(folderItemId))
					backUpImage.setOdItemId(folderItemId);
					else
					backUpImage.setOdItemId(parentItemId);
					}else {
					backUpImage.setOdItemId("");
					}
				}
				// Folders take the ADDED status, a size of 0 and an fsPath built from the
				// placeholder checksum "null".
				backUpImageDao.saveImageToBackUpDao(cloudId, cloudName, backUpImage, device);
			}
		}
	}

	/**
	 * Retrieves parent file from BackUpImage tables
	 * 
	 * @param childBackUpImage backUpImage of child file
	 * @return backUpImage of parent file if exists or null.
	 */
	private BackUpImage getParentFile(int cloudId, String cloudName, BackUpImage childBackUpImage, Device device) {
		// The child's devicePath is the folder that contains it. Its last segment is the parent's
		// name and the rest is the parent's path.
		String parentFilePath = childBackUpImage.getDevicePath();
		if (parentFilePath == null) {
			return null;
		}
		// Any non-empty path passes this test. For "/a/b/" the trailing slash is removed, giving
		// name "b" and path "/a". For "/a/b" the result is the same. For "/a" the path is the
		// empty string, and for "docs", with no slash, the path is null.
		int lastIndex = parentFilePath.lastIndexOf('/');
		if (lastIndex != -1 || !"".equals(parentFilePath)) {
			String fileName;
			if (parentFilePath.endsWith("/")) {
				parentFilePath = parentFilePath.substring(0, lastIndex);
				lastIndex = parentFilePath.lastIndexOf('/');
				fileName = parentFilePath.substring(lastIndex + 1);
			} else {
				fileName = parentFilePath.substring(lastIndex + 1);
			}
			String filePath = null;
			if (lastIndex != -1) {
				filePath = parentFilePath.substring(0, parentFilePath.length() - fileName.length() - 1);
			}
			return getBackUpImage(cloudId, cloudName, fileName, filePath, device, true);
		}
		return null;
	}

	/**
	 * Reads from the secondary when the global read preference flag is set. The folder flag is
	 * passed through to the folder query unchanged.
	 */
	public BackUpImage getBackUpImage(int cloudId, String cloudName, String fileName, String folderPath, Device device,
			boolean folder) {
		boolean readPreference = false;
		if(PCHelperConstant.isReadPreferenceFromSecondary()) {
			logger.debug(" Readpreference to Secondary getBackUpImage .......");
			readPreference = true;
		}
		logger.debug(".....before callinggetBackUpImageFolder.... " + folderPath + ".." + fileName);
        return backUpImageDao.getBackUpImageFolder(cloudId, cloudName, fileName, folderPath, device, readPreference,
                folder);
	}

	/**
	 * Walks up from the given path and returns one folder element for each missing ancestor,
	 * nearest first. It stops at the first folder that exists and is present, where it returns
	 * null, and the caller then adds no more elements. A null path also returns null, and an empty
	 * path returns an empty list.
	 */
	private List<BackupElement> getParentfolders(int cloudId, String cloudName, String parentFilePathTemp,
			Device device,String containerName, String containerType) {
		String parentFilePath = parentFilePathTemp;
		List<BackupElement> elements = new ArrayList<BackupElement>();
		BackupElement fileElement = new BackupElement();
		if (parentFilePath == null) {
			return null;
		}
		int lastIndex = parentFilePath.lastIndexOf('/');
		if (lastIndex != -1 || !"".equals(parentFilePath)) {
			String fileName;
			if (parentFilePath.endsWith("/")) {
				parentFilePath = parentFilePath.substring(0, lastIndex);
				lastIndex = parentFilePath.lastIndexOf('/');
				fileName = parentFilePath.substring(lastIndex + 1);
			} else {
				fileName = parentFilePath.substring(lastIndex + 1);
			}
			String filePath = null;
			if (lastIndex != -1) {
				filePath = parentFilePath.substring(0, parentFilePath.length() - fileName.length() - 1);
			}

			BackUpImage backUpImage = getBackUpImage(cloudId, cloudName, fileName, filePath, device, true);
			if (backUpImage == null || !backUpImage.isPresent()) {
				logger.debug("...beforepath...." + filePath + "..." + fileName);
				// A path that ends in "/" moves that slash onto the name. For example, "a//b"
				// gives name "/b" and path "a".
				if (!StringUtils.isEmpty(filePath) && filePath.endsWith("/")) {
					fileName = "/" + fileName;
					filePath = filePath.substring(0, filePath.length() - 1);
				}
				logger.debug("...afterpath...." + filePath + "..." + fileName);
				fileElement.setFileName(fileName);
				fileElement.setFolder(true);
				// An empty parent path becomes "ROOT". The next call then looks up a folder named
				// "ROOT" with a null path, and the call after that gets a null path and ends the
				// recursion.
				if (filePath != null && filePath.isEmpty()) {
					filePath = "ROOT";
				}
				fileElement.setFileCompletePath(filePath);
				fileElement.setMd5Checksum("null");
				fileElement.setPresent(true);
				fileElement.setSize(0);
				// The container name is kept only on the element whose path ends with it, and
				// cleared on all the others.
				if(containerName != null && fileElement.getFileCompletePath()!=null) {
				if(!fileElement.getFileCompletePath().endsWith(containerName)) {
					fileElement.setContainerName(null);
				}
				else {
				fileElement.setContainerName(containerName);
				}
				}
				elements.add(fileElement);
				// Recursion uses this element's own path, so each level handles the next folder
				// up. Elements from higher levels are appended after this one.
				List<BackupElement> ancestorElements = getParentfolders(cloudId, cloudName, fileElement.getFileCompletePath(),
						device,containerName,containerType);
				if (ancestorElements != null) {
					elements.addAll(ancestorElements);
				}

			} else {
				return null;
			}
		}
		return elements;
	}

	/**
	 * Deletes the revision record first, then lowers by one the reference count of each chunk the
	 * image used. Chunk details are found by user name, dedup setting, chunk md5 and the image's
	 * lastServerModifiedTime. If the first lookup finds nothing, it is retried with the last flag
	 * set to true. A chunk with no matching detail is skipped.
	 */
	private void removeBackupImage(BackUpImage toDeleteBackupImage, int cloudId, String cloudName, Device device) {
		backUpImageDao.deleteRevision(cloudId, cloudName, toDeleteBackupImage,device);
		List<ChunkFile> chunkFiles = toDeleteBackupImage.getChunkFiles();
		String userName = toDeleteBackupImage.getUserName();
		String dedupVal = getDedupValue(userName);
		for (ChunkFile chunkFile : chunkFiles) {
			ChunkDetail chunkDetail = null;
			chunkDetail =utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(toDeleteBackupImage.getUserName(),
					dedupVal, chunkFile.getMd5(), toDeleteBackupImage.getLastServerModifiedTime(),chunkDetail,false);
			if(chunkDetail==null) {
				logger.debug("................chunk detail is empty for userName "+toDeleteBackupImage.getUserName() + " so search with userName case insesitive...........");
				chunkDetail =utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(toDeleteBackupImage.getUserName(),
						dedupVal, chunkFile.getMd5(), toDeleteBackupImage.getLastServerModifiedTime(),chunkDetail,true);	
			}
			if (chunkDetail != null) {
				try {
					chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
					// Chunk details are always saved with cloud id 1, whatever cloud the revision
					// belongs to.
					externalStorageBackupFileDao.saveChunkDetail(1,chunkDetail);
					logger.debug(" Chunk updated succcessfully for delete ..........");
				} catch (OptimisticLockingFailureException e) {
					logger.trace("" + e);
					logger.error("Exception while removing backup image :" + e.getMessage());
					int count = 0;
					int maxTries = PCHelperConstant.getMaxRetryForChunkUpdate();
					while (true) {
						try {
							logger.debug(" retry chunk update ..............." + chunkFile.getMd5());
							ChunkDetail chunkDetailObj=null;
							chunkDetailObj =utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(toDeleteBackupImage.getUserName(),
									dedupVal, chunkFile.getMd5(), toDeleteBackupImage.getLastServerModifiedTime(),chunkDetailObj,false);
							if(chunkDetailObj==null) {
								logger.debug("................chunk detail is empty for userName "+toDeleteBackupImage.getUserName() + " so search with userName case insesitive...........");
								chunkDetailObj =utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(toDeleteBackupImage.getUserName(),
										dedupVal, chunkFile.getMd5(), toDeleteBackupImage.getLastServerModifiedTime(),chunkDetailObj,true);	
							}
							chunkDetailObj.setRefCount(chunkDetailObj.getRefCount() - 1);
							logger.debug(chunkFile.getMd5() + " @@@@@@ ................ retry count " + count);
							externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
							break;
						} catch (Exception ex) {
							logger.trace("" + ex);
							logger.error(" ex ..." + ex.getMessage());
						}
						if (++count == maxTries) {
							break;
						}
					}
				}
			}
		}

	}
	/**
	 * The container name and type are kept only when the last segment of devicePath equals the
	 * container name, ignoring case. Otherwise both are cleared.
	 */
	private void setContainerDetailsForBackupImage(BackUpImage backUpImage) {
		Path devicePath = Paths.get(backUpImage.getDevicePath());
		String parentFile = devicePath.getFileName().toString();
		if (!parentFile.equalsIgnoreCase(backUpImage.getContainerName())) {
			backUpImage.setContainerName(null);
			backUpImage.setContainerType(null);
		}
	}
	/**
	 * The user and the policy are looked up in cloud 1. Returns null when the user is missing or
	 * has no policy name, and that null is then passed to the chunk lookups.
	 */
	private String getDedupValue(String userName) {
		String dedupVal = null;
		User userByName = userDao.getUserByName(1, userName);
		if (userByName != null && !StringUtils.isEmpty(userByName.getPolicyName())) {
			BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(1, userByName.getPolicyName());
			dedupVal = backupPolicy.getDedup();
		}
		return dedupVal;
	}
}
