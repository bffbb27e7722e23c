/*
 * Converts cloud-sourced items (files, mails, tasks, contacts) into backup records and prepares
 * the temporary files and chunk descriptors used to upload their content. Request maps are copied
 * field by field into a BackupElement and passed to BackupService, and a shared in-memory counter
 * is bumped for each new entry. Temp files are created under the mount temp chunk path, with
 * canonical-path checks keeping every path inside that root. Static state ties the lifecycle
 * together: the class loader takes the only semaphore permit, Spring's context injection gives it
 * back, construction starts one background thread, and destroy shuts down the storage services and
 * waits for that thread.
 */
package com.pg.controller;

import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.cloudbackup.OfficeRestoreService;
import com.zallavia.cloudbackup.StorageService;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.OutlookEmailAddress;
import com.pg.element.BackupElement;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.element.MailAttachmentElement;
import com.pg.element.OutlookEmailAddressElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.ComponentSettingService;
import com.pg.service.DownloadService;
import com.pg.service.JobConfigService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonMaximumSizeExceededException;
import org.jvnet.hk2.annotations.Service;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring runs the lifecycle callbacks, setApplicationContext at startup and destroy at shutdown,
 * while the Runnable side is driven by the static thread started from the constructor.
 */
@Component
@Service
public class CloudBackupController extends BaseController
		implements DisposableBean, ApplicationContextAware, Runnable, CloudBackupStorageBridge {

	private static final Logger logger = LogManager.getLogger(CloudBackupController.class);

	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	private static final String RESOURCE = "https://outlook.office365.com";
	@Autowired
	private UploadService uploadService;

	@Autowired
	private ChunkableUploadService chunkableUploadService;

	@Autowired
	private BackupService backupService;

	@Autowired
	private ComponentSettingService componentSettingService;

	@Autowired
	private JobConfigService jobConfigService;

	
	/**
	 * Public message constant that other classes can refer to.
	 */
	public static final String FILE_NOT_EXISTS = "File Not exists";
	@Autowired
	private SyncDownloadService syncDownloadService;

	@Autowired
	private DownloadService downloadService;

	@Autowired
	private UtilService utilService;
	/**
	 * @param componentSettingService the componentSettingService to set
	 */
	public void setComponentSettingService(ComponentSettingService componentSettingService) {
		this.componentSettingService = componentSettingService;
	}

	/**
	 * @param jobConfigService the jobConfigService to set
	 */
	public void setJobConfigService(JobConfigService jobConfigService) {
		this.jobConfigService = jobConfigService;
	}

	/**
	 * @param syncDownloadService the syncDownloadService to set
	 */
	public void setSyncDownloadService(SyncDownloadService syncDownloadService) {
		this.syncDownloadService = syncDownloadService;
	}

	/* Thread running this controller, started once on construction. */
	static Thread thisThread;

	/** The Constant sem. */
	/*
	 * Acquired at class load and released once the application context is set.
	 */
	private static final Semaphore sem = new Semaphore(1);

	/** The Constant DAY_IN_MS. */
	private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

	/** The application context. */
	private static ApplicationContext applicationContext;
	
	private static final String USER_STORAGE_LIMIT_REACHED = " User Storage limit reached ..... ";
	
	private static final String DIRECT_CALL_STORAGE_LIMIT = " direct call .... storage limit .......";
	/**
	 * MemoryStore key for the running count of new backup entries created by
	 * insertEntryForBackupFromBK.
	 */
	private static final String UPLOAD_COUNT = "uploadCount";
	private static final String JOB_ID = "JobId";
	
	private static final String CHUNK = "chunk";
	/**
	 * Backup id the upload service returns for an item it already holds. It is compared
	 * case-insensitively, and a match leaves the upload counter unchanged.
	 */
	private static final String ALREADY_EXISTS = "ALREADY_EXISTS";
	/**
	 * Backup id written into the result when the backup document exceeds the BSON size limit, so
	 * callers can tell that case apart from other failures.
	 */
	private static final String LARGE_MONGO_ENTRY = "LARGE_MONGO_ENTRY";
	private static final String BATCH_ID_LOG = "##batch id >>>>";
	static {
		// set driver specific debug parameters.
		System.setProperty("DEBUG.MONGO", "true");
		System.setProperty("DB.TRACE", "true");
		try {
			// The semaphore starts with one permit, so after this acquire it has none until
			// setApplicationContext releases one. An interrupt here is only logged, and the permit
			// is then not taken.
			sem.acquire(1);
		} catch (InterruptedException e) {
			logger.error("Failed to acquire semaphore! ", e);
		}
	}

	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		logger.debug("---- Application context is set! ---- ");
		CloudBackupController.applicationContext = applicationContext;
		// Storing the context before the release means any code that later acquires the permit
		// sees a non-null context.
		sem.release();
	}

	/**
	 * Gets the context.
	 *
	 * @return the context
	 */
	public static ApplicationContext getContext() {
		return applicationContext;
	}
	/**
	 * @param uploadService the uploadService to set
	 */
	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}
	/**
	 * @param chunkableUploadService the chunkableUploadService to set
	 */
	public void setChunkableUploadService(ChunkableUploadService chunkableUploadService) {
		this.chunkableUploadService = chunkableUploadService;
	}
	/**
	 * @param backupService the backupService to set
	 */
	public void setBackupService(BackupService backupService) {
		this.backupService = backupService;
	}
	/**
	 * @param utilService the utilService to set
	 */
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}
	/**
	 * Instantiates a new cloud backup bridge.
	 */

	CloudBackupController() {
		logger.debug("----------------~~~~~~ CloudBackupBridge ~~~~~~----------------");
		// Starting the thread from the constructor means it can begin running before Spring has
		// injected the autowired fields or set the context.
		runOnce();
	}

	/**
	 * Run once.
	 */
	void runOnce() {
		logger.info("Triggered run Once");

		// The check reads the static field, so the thread is started at most once, however many
		// instances are built.
		if (thisThread == null) {
			logger.info("Launching thread!");
			thisThread = new Thread(this);
			logger.info("@@@@@@@@@@@@@ ----- @@@@@@@@@@@");
			thisThread.start();
		}

	}

	/**
	 * Destroy.
	 */
	public void destroy() {

		try {
			// Both singleton services are shut down before the join, giving the background thread
			// a chance to see them stop and finish.
			StorageService.GETINST.shutdown();
			OfficeRestoreService.GETINST.shutdown();
			try {
				logger.debug("going to sleep no work found");
				// A fixed one-second pause. If it is interrupted, the interrupt is logged and the
				// join still runs.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.error("Sleep interrupted", e);
			}

			// Blocks until run() returns. If run() never ends, shutdown waits here.
			thisThread.join();
		} catch (InterruptedException e) {
			logger.error("Exception while destroying", e);
		}

		logger.info("----------------~~~~~~ CloudBackupBridge ~~~~~~----------------");
	}

	/**
	 * Creates the file chunk element.
	 *
	 * @param deviceUUID
	 * @param bluKryptElement
	 * @param chunkFilechecksum
	 * @param chunkFileName
	 * @param checkSum
	 * @param fileChunkList
	 * @return the chunk file element
	 */
	private static ChunkFileElement createChunkFileElement(String deviceUUID, BluKryptElement bluKryptElement,
			String chunkFilechecksum, String chunkFileName, String checkSum, List<String> fileChunkList) {
		// A chunk descriptor is built from the whole-file values first. When a chunk checksum is
		// given, its values replace the path, name, checksum and device UUID.
		ChunkFileElement chunkFileElement = new ChunkFileElement();

		// An empty list gets the whole-file checksum as its only entry, so a file without separate
		// chunks is described by one chunk named after its MD5. The caller's list is changed in
		// place.
		if (CollectionUtils.isEmpty(fileChunkList)) {
			logger.info("List is empty sooo adding md5checksum"+checkSum);
			fileChunkList.add(checkSum);
		}

		chunkFileElement.setFileChunks(fileChunkList);
		chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
		logger.info("createChunkFileElemet " + bluKryptElement.getFileCompletePath());

		// The file name is set to the checksum, not the real name, so by default the descriptor is
		// keyed by content.
		chunkFileElement.setFileName(checkSum);
		chunkFileElement.setMd5checksum(checkSum);
		chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());

		// For example, a non-empty chunkFilechecksum "c1" with chunkFileName "part1" gives
		// md5checksum "c1", name and path "part1", and the deviceUUID argument in place of the one
		// from bluKryptElement.
		if (!StringUtils.isEmpty(chunkFilechecksum)) {
			chunkFileElement.setMd5checksum(chunkFilechecksum);
			chunkFileElement.setFileChunks(fileChunkList);
			logger.info("Create chunk file element " + chunkFileName);
			chunkFileElement.setFileCompletePath(chunkFileName);
			chunkFileElement.setFileName(chunkFileName);
			chunkFileElement.setDeviceUUID(deviceUUID);
		}

		return chunkFileElement;
	}

	/**
	 * Check machine storage.
	 *
	 * @param fileSizeInString the incoming file size
	 * @return true, if the server has no space left for the file
	 */
	private static boolean checkMachineStorage(String fileSizeInString) {
		File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		/* Incoming file size */
		long incomingFileSize = Long.parseLong(fileSizeInString);
		/* Available space in server */
		long availableSpaceInServer = file.getFreeSpace();

		logger.info("Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace()
				+ "incoming File Size:" + incomingFileSize);

		// Check whether space availability
		if ((availableSpaceInServer - incomingFileSize) <= 0) {
			logger.info("Space in server is exceeded........");
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the sizein mb.
	 *
	 * @param size the size
	 * @return the sizein mb
	 */
	public static double getSizeinMb(long size) {
		// Divides by 1024 once, so a value in KB comes out in MB, as getFileSizeInMb uses it.
		double m = ((double) size / 1024.0);
		DecimalFormat dec = new DecimalFormat("0.00");
		// Rounds to two decimals through DecimalFormat's text output and parses that back. For
		// example, 1536 gives 1.5, and 1 gives 0.0009765625, which prints as "0.00" and returns
		// 0.0.
		return Double.parseDouble(dec.format(m));

	}

	/**
	 * Gets the file size in mb.
	 *
	 * @param headerMap the header map
	 * @return the file size in mb
	 */
	private double getFileSizeInMb(Map<String, String> headerMap) {
		// The header must hold "file-size" as a decimal byte count. A missing key makes parseLong
		// throw.
		long fileSizeInBytes = Long.parseLong(headerMap.get("file-size"));
		// Bytes are rounded up to whole KB first. For example, 1,572,864 bytes gives ceil(1536.0)
		// = 1536 KB, which getSizeinMb turns into 1.5 MB, and 1000 bytes gives 1 KB.
		long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
		return getSizeinMb(filesizeInKB);
	}

	
	/**
	 * Builds the BackupElement from the request map and uploads it through BackupService. A new
	 * entry (any backup id other than ALREADY_EXISTS) increments the shared upload counter.
	 * Exceptions are caught: a BSON size overflow sets the id to LARGE_MONGO_ENTRY, and any other
	 * exception is logged and the element is returned as it stands.
	 */
	protected FileUploadDetailsElement insertEntryForBackupFromBK(Map<String, Object> request, String cloudName,
			String userName, String maxVersionsToKeep, Device device, boolean isMail) {
		FileUploadDetailsElement fileUploadDetailsElement = new FileUploadDetailsElement();
		try {
			BackupElement fileElement = new BackupElement();
			fileElement.setFileName((String) request.get("file-name"));
			fileElement.setFileCompletePath((String) request.get("file-path"));
			// Boolean.valueOf treats null and any text other than "true" (ignoring case) as false,
			// so missing flags default to false.
			fileElement.setPresent(Boolean.valueOf((String) request.get("is-exists")));
			fileElement.setFolder(Boolean.valueOf((String) request.get("is-folder")));
			fileElement.setMd5Checksum((String) request.get("fileMD5"));
			if (request.get("taskStartDate") != null) {
				// Date, Long and Boolean entries are cast directly, so callers must put those
				// types in the map. Any other type throws ClassCastException, which the generic
				// catch logs.
				fileElement.setTaskStartDate((Date) request.get("taskStartDate"));
			}
			if (request.get("taskDueDate") != null) {
				fileElement.setTaskDueDate((Date) request.get("taskDueDate"));
			}
			if (request.get("taskReminderTime") != null) {
				fileElement.setTaskReminderTime((Date) request.get("taskReminderTime"));
			}

			if (request.get("taskSubject") != null) {
				fileElement.setTaskSubject((String) request.get("taskSubject"));
			}

			// A missing or empty "file-size" is stored as 0. A non-numeric value throws and ends
			// up in the generic catch.
			if (request.get("file-size") != null) {
				if (!StringUtils.isEmpty((String) request.get("file-size"))) {
					fileElement.setSize(Long.valueOf((String) request.get("file-size")));
				} else {
					fileElement.setSize(0L);
				}
			} else {
				fileElement.setSize(0L);
			}

			// Non-mail items need a numeric "modified" timestamp, and a missing one makes
			// Long.valueOf throw. Mail items use the current time instead.
			if (isMail == false) {
				String fileModifiedTimestamp = (String) request.get("modified");
				fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));
			} else {
				fileElement.setLastClientModifiedTime(System.currentTimeMillis());
			}

			fileElement.setBaseBackup(Boolean.valueOf((String) request.get("is-base-folder")));
			fileElement.setGatewayName((String) request.get("gatewayName"));
			String version = (String) request.get("maxVersions");
			logger.debug(request.get("parentItemID")+".... item id iss...."+request.get("odItemId")+"..ewsid..."+request.get("ewsId"));
			fileElement.setOdItemId((String) request.get("odItemId"));
			if (!StringUtils.isEmpty(request.get("ewsId"))) {
				fileElement.setEwsId((String) request.get("ewsId"));
			}
			fileElement.setParentItemId((String) request.get("parentItemID"));
			fileElement.setSubject((String) request.get("subject"));
			fileElement.setFrom((String) request.get("from"));
			fileElement.setBodyContent((String) request.get("bodyContent"));
			if (request.get("receivedDateTime") != null) {
				fileElement.setReceivedDateTime((Long) request.get("receivedDateTime"));
			}

			if (request.get("sentDateTime") != null) {
				fileElement.setSentDateTime((Long) request.get("sentDateTime"));
			}
			fileElement.setDisplayContent((String) request.get("displayContent"));
			fileElement.setCcRecipients((String) request.get("ccRecipients"));
			fileElement.setBccRecipients((String) request.get("bccRecipients"));
			fileElement.setToRecipients((String) request.get("toRecipients"));
			if (request.get("hasAttachments") != null) {
				fileElement.setHasAttachments((Boolean) request.get("hasAttachments"));
			}
			
			// Attachments are copied only when hasAttachments is true. The flag with no attachment
			// list still sets an empty list.
			if (fileElement.isHasAttachments()) {
				List<MailAttachmentElement> list = new ArrayList<>();
				List<MailAttachment> attachments = (List<MailAttachment>) request.get("attachments");
				if (!CollectionUtils.isEmpty(attachments)) {
					MailAttachmentElement elemen;
					for (MailAttachment attachment : attachments) {
						elemen = new MailAttachmentElement();
						// BeanUtils copies the properties whose names match from the domain object
						// to the element type.
						BeanUtils.copyProperties(attachment, elemen);
						logger.debug("..pcibusattach..."+elemen.getName());
						list.add(elemen);
					}
					
				}
				fileElement.setAttachments(list);
			}
			if (request.get("fromEmailAddress") != null) {
				OutlookEmailAddress addresses = (OutlookEmailAddress) request.get("fromEmailAddress");
				OutlookEmailAddressElement emailAddress = new OutlookEmailAddressElement();
				BeanUtils.copyProperties(addresses, emailAddress);
				fileElement.setFromEmailAddress(emailAddress);
			}

			// Each address key that is present produces a list, empty if the source list is empty.
			// Absent keys leave the field unset.
			if (request.get("toRecipientsAddress") != null) {
				List<OutlookEmailAddress> addresses = (List<OutlookEmailAddress>) request.get("toRecipientsAddress");
				List<OutlookEmailAddressElement> llist = new ArrayList<>();
				OutlookEmailAddressElement outlookEmailAddress;
				logger.debug("...ttooo addrr..."+addresses);
				if (!CollectionUtils.isEmpty(addresses)) {
					for (OutlookEmailAddress add : addresses) {
						outlookEmailAddress = new OutlookEmailAddressElement();
						BeanUtils.copyProperties(add, outlookEmailAddress);
						logger.debug("..toadddddd...."+add.getAddress());
						llist.add(outlookEmailAddress);
					}
					
				}
				fileElement.setToRecipientsAddress(llist);
			}
			if (request.get("ccRecipientsAddress") != null) {
				List<OutlookEmailAddress> addresses = (List<OutlookEmailAddress>) request
						.get("ccRecipientsAddress");
				logger.debug("...cc addrr..."+addresses);
				List<OutlookEmailAddressElement> llist = new ArrayList<>();
				OutlookEmailAddressElement outlookEmailAddress;
				if (!CollectionUtils.isEmpty(addresses)) {
					for (OutlookEmailAddress add : addresses) {
						outlookEmailAddress = new OutlookEmailAddressElement();
						BeanUtils.copyProperties(add, outlookEmailAddress);
						llist.add(outlookEmailAddress);
					}
					
				}
				fileElement.setCcRecipientsAddress(llist);
			}

			if (request.get("bccRecipientsAddress") != null) {
				List<OutlookEmailAddress> addresses = (List<OutlookEmailAddress>) request
						.get("bccRecipientsAddress");
				logger.debug("...bccRecipientsAddress addrr..."+addresses);
				List<OutlookEmailAddressElement> llist = new ArrayList<>();
				OutlookEmailAddressElement outlookEmailAddress;
				if (!CollectionUtils.isEmpty(addresses)) {
					for (OutlookEmailAddress add : addresses) {
						outlookEmailAddress = new OutlookEmailAddressElement();
						BeanUtils.copyProperties(add, outlookEmailAddress);
						llist.add(outlookEmailAddress);
					}
					
				}
				fileElement.setBccRecipientsAddress(llist);
			}
			
			fileElement.setSentDate((String) request.get("sentDate"));
			logger.debug("..fileElement.setSentDate.."+request.get("sentDate"));
			String userUnderLegalHold = (String) request.get("userUnderLegalHold");
			boolean isFullBackup = false;
			String fullBackup = (String) request.get("isFullBackup");
			// Only a non-empty string is parsed, and anything but "true" (ignoring case) still
			// gives false.
			if (!StringUtils.isEmpty(fullBackup)) {
				isFullBackup = Boolean.parseBoolean(fullBackup);
			}
			String deviceUUID = (String) request.get("deviceUUID");
			if (deviceUUID != null) {
				printLogs("Device UUID is not null", PCHelperConstant.isBrevityLogging());
			}
			
			int uploadCount = 0;
			// The counter lives in MemoryStore under UPLOAD_COUNT and starts from 0 when absent.
			if (MemoryStore.get(UPLOAD_COUNT) != null) {
				uploadCount = (int) MemoryStore.get(UPLOAD_COUNT);
				logger.info(" From MEMSTORE ........... " + uploadCount);
			}
			if (request.get("contactMobile") != null) {
				fileElement.setContactMobile((String) request.get("contactMobile"));
			}

			if (request.get("contactAddrStreet") != null) {
				fileElement.setContactAddrStreet((String) request.get("contactAddrStreet"));
			}

			if (request.get("contactAddrCity") != null) {
				fileElement.setContactAddrCity((String) request.get("contactAddrCity"));
			}

			if (request.get("contactAddrState") != null) {
				fileElement.setContactAddrState((String) request.get("contactAddrState"));
			}
			
			if (request.get("contactAddrCountry") != null) {
				fileElement.setContactAddrCountry((String) request.get("contactAddrCountry"));
			}
			if (request.get("contactAddrPostalCode") != null) {
				fileElement.setContactAddrPostalCode((String) request.get("contactAddrPostalCode"));
			}
			logger.info(request.get("o365LastModifiedTime") + " Before calling uploadExternalFileToBackUp ..........."+fileElement.getSubject()+"..."+fileElement.getTaskDueDate());
			logger.debug(".....$$$o365time$$$....."+fileElement.getFileName()+"...."+fileElement.getO365LastModifiedTime());

			// The first argument is fixed at 1. The call receives the legal-hold and full-backup
			// values read above.
			fileUploadDetailsElement = backupService.uploadExternalFileToBackUp(1, cloudName, fileElement, device, userUnderLegalHold, isFullBackup);
																						
			if (ALREADY_EXISTS.equalsIgnoreCase(fileUploadDetailsElement.getBkpId())) {
				logger.debug("...already exists.....");
			} else {
				logger.info(" After calling uploadExternalFileToBackUp ..........." + fileUploadDetailsElement.getBkpId()+"...."+fileUploadDetailsElement.getFileSize());
				// Delete then add replaces the stored value. For example, a stored 4 becomes 5
				// after one new entry.
				uploadCount++;
				MemoryStore.delete(UPLOAD_COUNT);
				MemoryStore.add(UPLOAD_COUNT, uploadCount);
			}
		} catch (BsonMaximumSizeExceededException ee) {
			logger.error("..large size file.... ");
			fileUploadDetailsElement.setBkpId(LARGE_MONGO_ENTRY);
		} catch (Exception e) {
			logger.error("..Exception When Inserting Entry For Backup From BK :....", e);
			// A BSON size error that reaches the general handler is mapped to LARGE_MONGO_ENTRY as
			// well.
			if (e instanceof BsonMaximumSizeExceededException) {
				logger.error("..large size file.... ");
				fileUploadDetailsElement.setBkpId(LARGE_MONGO_ENTRY);
			}
		}
		return fileUploadDetailsElement;
	}


	/**
	 * Creates the file in backup path.
	 *
	 * @param headerMap
	 * @param cloudName
	 * @param fileNameFromRequest
	 * @param isMail
	 * @return
	 * @throws IOException
	 */
	private File createFileInBackupPath(Map<String, Object> headerMap, String cloudName,
			String fileNameFromRequest, boolean isMail) throws IOException {
		logger.info("Entering createFileInBackupPath ");
		String backupBatchId = (String) headerMap.get("backupBatchId");
		if (StringUtils.isEmpty(backupBatchId)) {
			// A missing batch id falls back to a fixed folder name, so items without one share a
			// folder per device.
			backupBatchId = "FIXME-INBA";
		}
		String deviceUUID = (String) headerMap.get("deviceUUID");
		String deviceTempPath = PCHelperConstant.getMntTempChunkPath() + deviceUUID
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupBatchId;

		File uploadBackupPath = new File(deviceTempPath);
		// Canonical resolution catches values such as a device UUID containing "..", which would
		// otherwise place the folder outside the temp chunk root.
		if (!isInsideFolder(new File(PCHelperConstant.getMntTempChunkPath()), uploadBackupPath)) {
			throw new IOException("Backup path is outside the temp chunk folder");
		}
		uploadBackupPath.mkdirs();
		if (isMail) {
			String itemId = (String) headerMap.get("odItemId");
			logger.debug("...changem md5 for filenamemail..."+itemId);
			// For mail, the requested name is ignored, and the temp file is named after the MD5 of
			// the item id with a ".tmp" suffix, giving a stable, filesystem-safe name per mail
			// item.
			String md5 = MD5Generator.generateMD5OfString(itemId);
			fileNameFromRequest = md5 + ".tmp";
		}
		String filePath = uploadBackupPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileNameFromRequest;
		logger.info("File path: " + filePath);
		File tempFilePath = new File(filePath);
		if (!isInsideFolder(uploadBackupPath, tempFilePath)) {
			throw new IOException("File path is outside the backup folder");
		}
		// Deleting first guarantees the returned file starts empty when a batch is retried.
		if (tempFilePath.exists()) {
			logger.info("Temp file exists so deleting the file####");
			tempFilePath.delete();
		}
		try {
			// A creation failure is only logged. The File is still returned, and callers find out
			// later when they write to it.
			tempFilePath.createNewFile();
		} catch (IOException e) {
			logger.error("....unable to create filepppp...");
			logger.error(tempFilePath+"....unable to create filepppp..." + e.getMessage());
		}
		logger.info("Leaving createFileInBackupPath");
		return tempFilePath;
	}

	/**
	 * Resolves both paths canonically, removing ".." and symbolic links, then does a prefix test
	 * against the base plus a trailing separator. The separator stops "/tmp/chunk" from matching
	 * "/tmp/chunkX/f". The base folder itself is not counted as inside.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Check N throttle and upload file V 2.
	 *
	 * @param cloudName       the cloud name
	 * @param inputStream     the input stream
	 * @param fileSize        the file size
	 * @param chunkFileElement the chunk file element
	 * @param sourceFilePath  the source file path
	 * @param osType
	 */
	private void checkNThrottleAndUploadFileV2(String cloudName, String gatewayName, InputStream inputStream, long fileSize,
			ChunkFileElement chunkFileElement, String sourceFilePath,String osType,String indexPath,String batchId) throws InterruptedException {

		/* Java multiple chunk Logic */
		chunkableUploadService.uploadChunkableFileToBackUp(cloudName, inputStream, chunkFileElement,osType,false,indexPath,batchId);

	}

	/**
	 * Gets the backup id appended to chunks.
	 *
	 * @param newChunkList the new chunk list
	 * @param newBackupId  the new backup id
	 * @return the backup id appended to chunks
	 */
	private List<String> getBackupIdAppendedToChunks(List<String> newChunkList, String newBackupId) {
		// Builds a new list and leaves the input unchanged. For example, ["b","a"] with id "42"
		// gives ["a.42","b.42"].
		List<String> resChunkList = new ArrayList<String>();
		for (Iterator<String> it = newChunkList.iterator(); it.hasNext();) {
			String chunkName = it.next();
			resChunkList.add(chunkName + "." + newBackupId);
		}
		// The sort is lexicographic on the full string, so "10.x" sorts before "9.x".
		Collections.sort(resChunkList);
		return resChunkList;
	}
}
