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

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.Contact;
import com.microsoft.graph.models.ConvertIdResult;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.ExchangeIdFormat;
import com.microsoft.graph.models.InferenceClassificationType;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.ProfilePhoto;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserTranslateExchangeIdsParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.DriveItemContentStreamRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.microsoft.graph.requests.UserTranslateExchangeIdsCollectionPage;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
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
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.ComponentSettingService;
import com.pg.service.DownloadService;
import com.pg.service.JobConfigService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.cloudbackup.OfficeRestoreService;
import com.zallavia.cloudbackup.StorageService;
import com.zallavia.cloudbackup.UploadStatus;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.OutlookEmailAddress;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonMaximumSizeExceededException;
import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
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
import org.springframework.web.util.UriUtils;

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
		double sizeInMb = (size / 1024.0);
		DecimalFormat dec = new DecimalFormat("0.00");
		// Rounds to two decimals through DecimalFormat's text output and parses that back. For
		// example, 1536 gives 1.5, and 1 gives 0.0009765625, which prints as "0.00" and returns
		// 0.0.
		return Double.parseDouble(dec.format(sizeInMb));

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
				List<MailAttachmentElement> attachmentElements = new ArrayList<>();
				List<MailAttachment> attachments = (List<MailAttachment>) request.get("attachments");
				if (!CollectionUtils.isEmpty(attachments)) {
					MailAttachmentElement elemen;
					for (MailAttachment attachment : attachments) {
						elemen = new MailAttachmentElement();
						// BeanUtils copies the properties whose names match from the domain object
						// to the element type.
						BeanUtils.copyProperties(attachment, elemen);
						logger.debug("..pcibusattach..."+elemen.getName());
						attachmentElements.add(elemen);
					}
					
				}
				fileElement.setAttachments(attachmentElements);
			}
			if (request.get("fromEmailAddress") != null) {
				OutlookEmailAddress fromAddress = (OutlookEmailAddress) request.get("fromEmailAddress");
				OutlookEmailAddressElement emailAddress = new OutlookEmailAddressElement();
				BeanUtils.copyProperties(fromAddress, emailAddress);
				fileElement.setFromEmailAddress(emailAddress);
			}

			// Each address key that is present produces a list, empty if the source list is empty.
			// Absent keys leave the field unset.
			if (request.get("toRecipientsAddress") != null) {
				List<OutlookEmailAddress> addresses = (List<OutlookEmailAddress>) request.get("toRecipientsAddress");
				List<OutlookEmailAddressElement> addressElements = new ArrayList<>();
				OutlookEmailAddressElement outlookEmailAddress;
				logger.debug("...ttooo addrr..."+addresses);
				if (!CollectionUtils.isEmpty(addresses)) {
					for (OutlookEmailAddress add : addresses) {
						outlookEmailAddress = new OutlookEmailAddressElement();
						BeanUtils.copyProperties(add, outlookEmailAddress);
						logger.debug("..toadddddd...."+add.getAddress());
						addressElements.add(outlookEmailAddress);
					}
					
				}
				fileElement.setToRecipientsAddress(addressElements);
			}
			if (request.get("ccRecipientsAddress") != null) {
				List<OutlookEmailAddress> addresses = (List<OutlookEmailAddress>) request
						.get("ccRecipientsAddress");
				logger.debug("...cc addrr..."+addresses);
				List<OutlookEmailAddressElement> addressElements = new ArrayList<>();
				OutlookEmailAddressElement outlookEmailAddress;
				if (!CollectionUtils.isEmpty(addresses)) {
					for (OutlookEmailAddress add : addresses) {
						outlookEmailAddress = new OutlookEmailAddressElement();
						BeanUtils.copyProperties(add, outlookEmailAddress);
						addressElements.add(outlookEmailAddress);
					}
					
				}
				fileElement.setCcRecipientsAddress(addressElements);
			}

			if (request.get("bccRecipientsAddress") != null) {
				List<OutlookEmailAddress> addresses = (List<OutlookEmailAddress>) request
						.get("bccRecipientsAddress");
				logger.debug("...bccRecipientsAddress addrr..."+addresses);
				List<OutlookEmailAddressElement> addressElements = new ArrayList<>();
				OutlookEmailAddressElement outlookEmailAddress;
				if (!CollectionUtils.isEmpty(addresses)) {
					for (OutlookEmailAddress add : addresses) {
						outlookEmailAddress = new OutlookEmailAddressElement();
						BeanUtils.copyProperties(add, outlookEmailAddress);
						addressElements.add(outlookEmailAddress);
					}
					
				}
				fileElement.setBccRecipientsAddress(addressElements);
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
			if (request.get("o365LastModifiedTime") != null) {
				fileElement.setO365LastModifiedTime(Long.valueOf(request.get("o365LastModifiedTime").toString()));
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
			fileNameFromRequest = MD5Generator.generateMD5OfString(itemId) + ".tmp";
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

	/*
	 * Takes one uploaded item stream plus a header map of strings and flags, and turns it into a
	 * stored backup. It checks machine storage, finds the device, sends the stream through the
	 * throttled upload, and inserts a backup entry whose id decides whether work continues. It then
	 * moves the chunk files from the mount temp folder into the per-device upload folder and saves the
	 * FileInfo. For OneDrive devices over their policy threshold, it can replace the original file
	 * with a ".url" shortcut to the portal copy, and it can add a search index entry. Steps run in
	 * that order, and the result is returned as an HTTP-style status code.
	 */
	
	/**
	 * Copies the element's name, path, device, OS type and user into a new FileInfo, along with
	 * the given backup and previous backup ids. The chunk names are added to a fresh list rather
	 * than the caller's own list, so later clearing of the FileInfo's chunk list does not empty
	 * the list that was passed in.
	 */
	protected FileInfo getFileInfo(BluKryptElement bluKryptElement,
			              String backupId,
			              String prevBackupId, List<String> list) {
		 FileInfo fileInfo = new FileInfo();
		    fileInfo.setChunkFiles(new ArrayList<String>());
		    fileInfo.setFileName(bluKryptElement.getFileName());
		    fileInfo.setId(backupId);
		    fileInfo.setFilePath(bluKryptElement.getFilePath());
		    fileInfo.setDeviceUUID(bluKryptElement.getDeviceUUID());
		    fileInfo.setOsType(bluKryptElement.getOsType());
		    fileInfo.setPrevBackupId(prevBackupId);
		    fileInfo.setUserName(bluKryptElement.getUserName());
		    fileInfo.getChunkFiles().addAll(list);
		    return fileInfo;
		
	}
	
	/**
	 * Both paths are canonicalized, which resolves ".." segments and symlinks, and a separator is
	 * appended to the base so a sibling such as "/mnt/tmp2" cannot match "/mnt/tmp". Example: base
	 * "/mnt/tmp" with file "/mnt/tmp/d/../../etc/x" canonicalizes to "/etc/x", which lacks the
	 * prefix "/mnt/tmp/", so the result is false; an IOException from canonicalization propagates.
	 */
	private static boolean isInsideFolder(String baseFolder, String filePath) throws IOException {
		String basePath = new File(baseFolder).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return new File(filePath).getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Example: upload root R, device D, batch B gives R + D + separator + B + separator + "chunk".
	 * An empty or null batch gives R + D + separator + "chunk". The root is joined to the device
	 * UUID with no separator between them.
	 */
	private String getUploadFilePath(String deviceUUID, String cloudName, String batchId) {
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)+deviceUUID;
		if(!StringUtils.isEmpty(batchId))
		{
			deviceTempPath  = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)+deviceUUID+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId;
		}
		deviceTempPath+=GeneralHelperConstant.CLOUD_PATH_SEPARATOR+CHUNK;
		return deviceTempPath;

	}

	
	/**
	 * Moves each named chunk from the mount temp folder for this device and batch into chunkPath
	 * and returns the names actually used at the destination, in input order. The first chunk that
	 * is missing, or whose path escapes either root, ends the loop with an exception; chunks moved
	 * before that stay where they were moved.
	 */
	private List<String> moveFilesFromTmpPath(String deviceUUID, List<String> orgChunks, String chunkPath, String batchId) throws Exception {
	
		File destFile = null;
		String srcfilePath = null;
		String path  = PCHelperConstant.getMntTempChunkPath()+deviceUUID+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId;
		List<String> chunkNames = new ArrayList<>();
		for(String chunkName : orgChunks) {
			
			srcfilePath = path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
			// Both the source and the destination must stay inside their roots, so a chunk name
			// containing ".." segments that climb out of either folder is rejected before anything
			// is touched.
			if (!isInsideFolder(PCHelperConstant.getMntTempChunkPath(), srcfilePath)
					|| !isInsideFolder(chunkPath, chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName)) {
				logger.debug("....invalid chunk path......" + srcfilePath);
				throw new Exception("Invalid chunk path");
			}
			File fileObj = new File(srcfilePath);
			if(fileObj.exists()) {
				// The destination folder is created only once a chunk source is confirmed to
				// exist.
				File chunkDir = new File(chunkPath);
				if (!chunkDir.exists()) {
					chunkDir.mkdirs();
				}

				String destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
				
				// pick a free name in the destination by appending a counter
				String newChunkName = chunkName;
				// Example: chunk "abc" with "abc" and "abc_1" already present ends at "abc_2", and
				// that suffixed name is what gets returned.
				int dedupCount = 1;
				while (new File(destPath).exists()) {
					logger.debug("file is exist in destination path>>>>>>: " + destPath);
					destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName+"_"+dedupCount;
					newChunkName = chunkName+"_"+dedupCount;
					dedupCount++;
				}
				
				chunkNames.add(newChunkName);
				logger.debug("newChunkName check exists :"+newChunkName);
				destFile = new File(destPath);
				if(fileObj.exists())
				Files.move(fileObj.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

				logger.debug("destFile :" + destFile.getAbsolutePath());

			} else {

				logger.debug("....file not exixts......" + srcfilePath);
				throw new Exception(FILE_NOT_EXISTS);// file not exists
			}
			
		}
		
		return chunkNames;
	}
	
	
	/**
	 * Closes the stream quietly and deletes the temp file when one is given. Both arguments may be
	 * null, and the call in upload passes null for the file.
	 */
	private void closeInputStreamAndDelTempFile(File tempFilePath, InputStream inputStream) {

		if (inputStream != null) {
			IOUtils.closeQuietly(inputStream);
		}
		if (tempFilePath != null) {
			if (tempFilePath.exists()) tempFilePath.delete();
		}

	}
	
	
	
	
	/**
	 * Returns 507 when the machine storage check reports its limit, 409 when the backup insert
	 * yields an empty id, and 200 on success or on the ALREADY_EXISTS and LARGE_MONGO_ENTRY
	 * sentinels. Any exception returns 500. The uploaded chunk's checksum is appended to
	 * chunkMd5s, and the stream is closed in every case by the finally block.
	 */
	private int upload(Map<String, Object> headerMap, InputStream dataStream, int uploadCount, 
									  List<String> chunkMd5s, Cloud cloud) {

		String backupId = "";
		String cloudName = "";
		String batchId = "";
	
		printLogs("Entering upload!", PCHelperConstant.isBrevityLogging());
		
		InputStream inputStream = dataStream;
		 try
		 {
			String deviceUUID = (String)headerMap.get("deviceUUID");
		
		BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
		
		String driveFileInfoId = (String)headerMap.get("driveFileInfoId");
		
		if(cloud!=null) {
			bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
		}		
		
		// Header values are cast straight to String, so a header of another type raises
		// ClassCastException and ends in a 500.
		String fileSizeInString = (String)headerMap.get("file-size");
		String chunkFilechecksum = (String)headerMap.get("chunkFileMD5");
		String chunkFileName = (String)headerMap.get("chunkFileName");
		batchId = (String)headerMap.get("backupBatchId");
		final String isChunkOfAFile = "false";
		String checkSum = (String)headerMap.get("fileMD5");
		String prevBackupId =  (String)headerMap.get("prevBackupId");
		
		final String isCompressed = "false";
		final String isNormalFile = "true";
		
		// A missing or non-numeric "file-size" throws NumberFormatException here, which the outer
		// catch turns into 500.
		long fileSize = Long.parseLong(fileSizeInString);	
		
		logger.debug(BATCH_ID_LOG+batchId);
		List<String> chunkList = new ArrayList<String>();
		
		// The storage check runs before anything is uploaded or recorded, so a 507 leaves no
		// partial state.
		boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
		if(isMachineStorageReached) {
			logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
			return 507;
		}
		
		cloudName = bluKryptElement.getCloudName();
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(),deviceUUID);
		
		logger.debug("!!!Obtained the device "+device.getDeviceUUID());
		// Device types are matched case-insensitively against the enum names. An empty type leaves
		// both the OneDrive and Outlook flags false.
		boolean isOneDrive = false;
		if(StringUtils.isEmpty(device.getDeviceType())) {
			
		}else {
			if(device.getDeviceType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())) {
				isOneDrive = true;
			}
		}
		boolean isOutlook = false;
		if(StringUtils.isEmpty(device.getDeviceType())) {
		
		}else {
			if(device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
				isOutlook = true;
			}
		}
		
		
		ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement,
							chunkFilechecksum, chunkFileName, checkSum, chunkList);
		
		String sourceFilePath = (String)headerMap.get("file-path");
		String osType = "Microsoft OneDrive";
		// The path derived from the file MD5 is reused for the on-disk index path and for the
		// search index entry.
		String fsPath = getFsPath((String)headerMap.get("fileMD5"));
 		String indexPath =  null;
	     int cloudId=cloud.getCloudId();
	    
		// Search is enabled only when the cloud flag equals 1 and the user's policy enables
		// content indexing. The cloud-level OneDrive disable flag then overrides both. When search
		// stays off, indexPath remains null for the upload call.
		boolean isSearchEnabled = false;
		if(cloud.getContentSearchEnabled()==1) {
			OfficeBackupPolicy backupPolicy = uploadService.getOfficeBackupPolicyForUser(cloudId, bluKryptElement.getUserName());
			boolean isFileAllowed = true;
			   
			if(backupPolicy.isContentIndexEnabled() && isFileAllowed) {
			  isSearchEnabled = true;
			}
		}
		if(cloud.getContentSearchForODDisabled()==1) {
			isSearchEnabled = false;
		} 
		if(isSearchEnabled) {
			indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName())
						+"ZallaVia"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
		}
		
	
		logger.debug("index path"+indexPath);
		logger.debug("File name after creating the random uuid: "+chunkFileElement.getFileName());
		// After the throttled upload, the element's MD5 is taken as the stored checksum and
		// replaces the header's fileMD5 for the chunk fallback further down.
		checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, fileSize, chunkFileElement, sourceFilePath, osType,indexPath,batchId);
		
		chunkMd5s.add(chunkFileElement.getMd5checksum());
		logger.debug("Chunk file md5 list>>>>> "+chunkMd5s.size());
		checkSum = chunkFileElement.getMd5checksum();
		
		
		
		assert (Boolean.parseBoolean(isNormalFile) == true);
	
		logger.debug(" Before calling insert query ...........");
					// The id returned by the backup insert decides the outcome. The ALREADY_EXISTS
					// and LARGE_MONGO_ENTRY sentinels and an empty id all stop the flow before any
					// chunk is moved.
					FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,bluKryptElement.getUserName(),bluKryptElement.getVersionsToKeep(),
																 device,false);
					backupId = fileUploadDetailsElement.getBkpId();
		// In each of these cases the drive item record is removed and any index file already
		// written is deleted. The two sentinels return 200; only an empty id returns 409.
		if (StringUtils.isEmpty(backupId) || ALREADY_EXISTS.equalsIgnoreCase(backupId) 
				|| LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId)) {
			                 logger.debug(" Already exists!"+backupId);
			                 removeDriveItem(driveFileInfoId,false);
			                 if(!StringUtils.isEmpty(indexPath)) {
			                	 File file = new File(indexPath);
			                	 if(file.exists()) {
			                		 file.delete();
			                	 }
			                 }
			                 if(LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId)){
			                	 return 200;
			                 }
			                 if(ALREADY_EXISTS.equalsIgnoreCase(backupId)) {
			                	 return 200; // return already exists
			                 }
			                 return 409;
		}

		                        // When no chunk names were collected, the uploaded checksum
		                        // becomes the single chunk name, so the move step below always has
		                        // at least one entry.
		                        if(CollectionUtils.isEmpty(chunkList)) {
		                        	logger.info(BATCH_ID_LOG+batchId+" List is empty sooo adding md5checksum"+checkSum );
		                        	chunkList.add(checkSum);
		                        }
		
		       
				logger.debug("backupid ---> " + backupId + "(" + StringUtils.isEmpty(backupId) + ")");
				
						
						FileInfo fileInfo = getFileInfo(bluKryptElement,
										backupId,
										prevBackupId, chunkList);
						List<String> orgChunks = chunkList;
						fileInfo.setSize(fileSize);
				
				/* Adding attachment elements to fileinfo */
				if(headerMap.get("hasAttachments")!=null) {
					fileInfo.setHasAttachments((Boolean)headerMap.get("hasAttachments"));
				}
				if(fileInfo.isHasAttachments())
				{
					fileInfo.setAttachments((List)headerMap.get("attachments"));
				}
				if(!StringUtils.isEmpty(headerMap.get(JOB_ID)))
				{
					fileInfo.setServerBackupJobId((String)headerMap.get(JOB_ID));
				}
				// isCompressed is the constant "false", so the FileInfo is always marked
				// uncompressed here.
				if(!StringUtils.isEmpty(isCompressed)) {
				fileInfo.setCompressed(Boolean.valueOf(isCompressed));
			    }
				
		fileInfo.setBatchId(batchId);
		
		// The computed chunk folder must canonicalize inside the configured upload root before any
		// file is moved into it.
		String chunkPath = getUploadFilePath(deviceUUID, cloudName,fileInfo.getBatchId());
		if (!isInsideFolder(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName), chunkPath)) {
			throw new Exception("Invalid chunk path");
		}
		logger.debug("orgchunks list>>"+orgChunks.size());
		
		boolean fileExists = false;
			logger.debug("Chunk file path --"+chunkPath+" size ->"+orgChunks.size());
			// The FileInfo's chunk list is replaced by the deduplicated names actually written.
			// When a chunk checksum header is present, those names are further passed through
			// getBackupIdAppendedToChunks with the backup id.
			List<String> movedChunkNames = moveFilesFromTmpPath(deviceUUID, orgChunks, chunkPath, fileInfo.getBatchId());
			fileInfo.getChunkFiles().clear();
			fileInfo.getChunkFiles().addAll(movedChunkNames);
			if(!StringUtils.isEmpty(chunkFilechecksum)) {
				List<String> resChunkList = getBackupIdAppendedToChunks(movedChunkNames, fileInfo.getId());
				fileInfo.getChunkFiles().clear();
				fileInfo.getChunkFiles().addAll(resChunkList);
			}
			
		logger.debug("...isfileexistsisSearchEnabled....."+fileExists+"...."+isSearchEnabled);
			if(fileExists) {
				uploadService.updateFileInfo(cloudName,"", fileInfo);
				removeDriveItem(driveFileInfoId,false);
			}else {
			
					fileInfo.setGatewayName(PCHelperConstant.getComponentName());
					// Storage utilization is updated before the FileInfo is saved, using the
					// original chunk list and the insert result.
					updateStorageUtilization(cloudName,batchId,deviceUUID,chunkList,fileUploadDetailsElement);
					 
					fileInfo.setReducePGSize(true);
					
					// A record that is not saved fails the upload before the link step can delete the
					// original.
					if(!uploadService.saveFileInfoForODB(cloudName, bluKryptElement.getUserName(), fileInfo,driveFileInfoId,false)) {
						return 500;
					}
								
					 // The backup image is found by the OneDrive item id in the device's
					 // destination collection. A null result skips the whole link step.
					 BackUpImage backUpImage = utilService.getBackupImageForItemId(cloudId,(String) headerMap.get("odItemId"),device.getDestCollection(), deviceUUID);
						logger.debug(".....check link...");
				
					// when the OneDrive is above the policy threshold, replace qualifying files with a link to the backed-up copy
					if(backUpImage!=null && isOneDrive) {
						logger.debug("check for file deletion in onedrive and create links...");
						User user  = utilService.getUserInfoByName(cloud.getCloudId(), device.getUserName());
						String emailId = user.getEmailId();
						 
						OfficeBackupPolicy officeBackupPolicy = utilService.getOfficeBackupPolicyForUser(cloudId, device.getUserName());
						logger.debug("check for create links..."+(officeBackupPolicy!=null && officeBackupPolicy.isCreateLinkEnabled()));
						// Links are created only when the policy enables them and sets a threshold
						// above zero. Drive usage must then exceed that threshold.
						if(officeBackupPolicy!=null && officeBackupPolicy.isCreateLinkEnabled()&& officeBackupPolicy.getThreshholdLimit()>0) {
							 Drive drive  =  getDriveForUser(emailId);
							
							double usedPercent = getUsedPercentage(drive);
							logger.debug(officeBackupPolicy.getPurgeFilesSizeGTThan()+".......used backUpImage.getSize()  ...."+backUpImage.getSize()+"...used limit..."+usedPercent);
							if(usedPercent>officeBackupPolicy.getThreshholdLimit()) {
							logger.debug(officeBackupPolicy.getPurgeFilesOlderThan()+".......used percent threshold limit ...."+officeBackupPolicy.getThreshholdLimit()+"...used limit..."+usedPercent);
							int noOfDays = officeBackupPolicy.getPurgeFilesOlderThan();
							// Example: with noOfDays 30, the cutoff is now minus 30 × 86400000 ms
							// (2,592,000,000 ms). With a size limit of 500, a file qualifies if it
							// was modified before the cutoff and is larger than 512,000 bytes.
							// When noOfDays is 0, only the size test applies.
							if(noOfDays>0 ||
									officeBackupPolicy.getPurgeFilesSizeGTThan()>0) {
								long filesExpiredDate = 0L;
								if(noOfDays>0) {
									filesExpiredDate = System.currentTimeMillis()-noOfDays*DAY_IN_MS;
								}
								long sizeLimitInBytes = officeBackupPolicy.getPurgeFilesSizeGTThan()*1024;
								logger.debug("......noofdayscheck...."+backUpImage.getO365LastModifiedTime()+"....policy date..."+filesExpiredDate);
								logger.debug("....sizecheck ..... "+backUpImage.getSize()+"..."+sizeLimitInBytes);
								
								logger.debug("......."+(backUpImage.getO365LastModifiedTime()<filesExpiredDate)+"...size..."+(backUpImage.getSize()>sizeLimitInBytes));
								if((noOfDays>0 && backUpImage.getO365LastModifiedTime()<filesExpiredDate && backUpImage.getSize()>sizeLimitInBytes) 
										||(noOfDays==0 &&  backUpImage.getSize()>sizeLimitInBytes)) {
								logger.debug(backUpImage.getDevicePath()+"...ddbackup file...."+backUpImage.getFileName()+"...."
										+backUpImage.getO365LastModifiedTime());
								
								encodeBase64UTFString(backUpImage.getDevicePath());
								// backupId is overwritten with the backup image id here, and that
								// id is the one later used for the search index entry.
								backupId= backUpImage.getId().toString();
								String userName = encodeBase64UTFString(backUpImage.getUserName());
								deviceUUID  = encodeBase64UTFString(backUpImage.getDeviceUUID());
								String odItemId = encodeBase64UTFString(backUpImage.getOdItemId());
								String attachName = encodeBase64UTFString("EMPTY");
								// The user name, device UUID, item id and the literal "EMPTY" are
								// Base64-encoded and placed as path segments of the portal view
								// URL.
								String redirectURL  = PCHelperConstant.getPropertyFileValueForParacloudUrl()
										                     +"/portal/viewFile/"+userName+"/"+deviceUUID
										                     +"/"+odItemId+"/"+attachName;
								
								String fileUrl = "";
								String driveId = drive.id;
								String path = "";
								// Items directly under "Files" are addressed through the root's
								// children. Deeper items have the "Files/" prefix stripped and use
								// path addressing. In both cases ".url" is appended to the file
								// name, and the path is percent-encoded so that a "#" or "?" in a
								// name stays part of the path.
								if(backUpImage.getDevicePath().equalsIgnoreCase("Files")) {
								    path = UriUtils.encodePath(backUpImage.getFileName(), StandardCharsets.UTF_8);
									fileUrl="https://graph.microsoft.com/v1.0/drives/"+driveId+"/root/children/"+path+".url/content";
								}else {
									String folderPath = backUpImage.getDevicePath().replaceFirst("^Files/", "");
									 path = UriUtils.encodePath(folderPath+"/"+backUpImage.getFileName(), StandardCharsets.UTF_8);
									fileUrl="https://graph.microsoft.com/v1.0/drives/"+driveId+"/root:/"+path+".url:/content";
								}
								logger.debug(backUpImage.getFileName()+"....file and url...."+fileUrl);
								logger.debug("....new redirect url test...."+redirectURL);
								
								// The body is an internet shortcut file whose URL line points at
								// the portal copy.
								final String bodyContent = "[InternetShortcut]\nURL="+redirectURL+"";
								RequestBody body = RequestBody.create(bodyContent.getBytes());
								Request request = new Request.Builder()
										  .url(fileUrl) 
										  .put(body)
										  .build();
								// The PUT runs synchronously on the calling thread.
								Call call = getOkHttpClient().newCall(request);
								try {
									Response response = call.execute();
									int responseCode = response.code();
									logger.debug(".....responsecode...."+responseCode);
									// an existing shortcut was overwritten: delete it and upload it again
									if(responseCode==200) {
										 response.close();
										 // A failed lookup of the existing shortcut is only
										 // logged, and the second PUT is still sent.
										 DriveItem item = null;
										 try {
											 item = getGraphClient().customRequest("/drives/"+driveId+"/root:/"+path+".url", DriveItem.class)
						                                    .buildRequest().get();
											 deleteFile(driveId,item.id);
										 }catch(GraphServiceException ee) {
											 logger.debug("....item not found..."+ee.getResponseCode());
										 }
										
										 body = RequestBody.create(bodyContent.getBytes());
										 request = new Request.Builder()
												  .url(fileUrl) 
												  .put(body)
												  .build();
									 // The response code of this second PUT replaces the first one
									 // for the audit check below.
									 call = getOkHttpClient().newCall(request);
									 response = call.execute();
									 responseCode = response.code();
								 

									}
									response.close();
										// Once the shortcut is created (201), an audit entry is
										// written and the original OneDrive item is deleted.
										if(responseCode==201) {
											AuditHistory audit = new AuditHistory();
											audit.setAction("Purged onedrive file and created url for  File name:");
											audit.setActionByUserName("");
											audit.setActionOnObject(backUpImage.getDevicePath()+"/"+backUpImage.getFileName());
											audit.setTimestamp(System.currentTimeMillis());
											audit.setActionUsingObject("");
											audit.setActionType(210);
											utilService.saveAudit(cloudId, audit);
											deleteFile(driveId,backUpImage.getOdItemId());
										}
								} catch (GraphServiceException e) {
									e.printStackTrace();
									logger.error(".....error in creating link to ...");
								} catch (IOException ee) {
									ee.printStackTrace();
								}
							 
								}
								
							}
							}
									
						}
						
					}
					
					
					logger.debug(".. start of adding search index....");
					// The element's device UUID is set from the device record before the index
					// entry is built from the element.
					bluKryptElement.setDeviceUUID(device.getDeviceUUID());
					// add file to the search index
					if(isSearchEnabled) {
					  // new ObjectId throws IllegalArgumentException on an id that is not a valid
					  // hex ObjectId, which the outer catch turns into 500.
					  SearchIndex index = formSearchIndex(1, bluKryptElement, new ObjectId(
						backupId), fsPath,device.getId());
					  index.setDeviceType(device.getDeviceType());
					  index.setDeviceName(device.getDeviceName());
					  utilService.addFileToTable(index, bluKryptElement.getCloudName());
					  logger.debug(index.getDeviceUUID()+".. end of adding search index...."+index.getDeviceId());
					}
					
			}	  
		
		
		logger.debug(BATCH_ID_LOG+batchId+" End of uploading multi part file...........");
	} catch (Exception e) {
		logger.debug(e.getMessage());
		logger.error(BATCH_ID_LOG+batchId+" Exception While Uploading", e);
		return 500; // internal server error
	} finally {

		// Only the input stream is closed; no temp file is passed for deletion.
		closeInputStreamAndDelTempFile(null, inputStream);

	}
	// Reached only when no earlier return or exception occurred.
	return 200;
	}
	

	/*
	 * Backs up one mail message. It stores the message stream through the throttled upload path,
	 * records a backup entry, fills a FileInfo from the message fields carried in headerMap, moves the
	 * chunk files into place and saves the record. If the policy allows, it then rewrites the live
	 * mailbox message through Microsoft Graph and adds a search-index entry. Everything uploadMail
	 * needs arrives in headerMap under fixed keys, as String, Long, Boolean, List or
	 * OutlookEmailAddress values. Outcomes are returned as HTTP-style status codes instead of
	 * exceptions, and the input stream is closed on every path.
	 */
	/**
	 * Spring component whose injected services uploadMail uses for device lookup, saving the FileInfo
	 * record and inserting search-index entries.
	 */
	 

	/**
	 * Returns 507 when checkMachineStorage reports the limit reached, 200 on success or on an
	 * ALREADY_EXISTS or LARGE_MONGO_ENTRY backup id, 409 when no backup id comes back, and 500 for
	 * any exception or a record that is not saved. chunkMd5s is an out-parameter: the uploaded chunk's MD5 is appended to it. A
	 * missing or non-numeric "file-size" header makes parseLong throw, which ends in 500.
	 */
	private int uploadMail(Map<String, Object> headerMap, InputStream dataStream,
			int uploadCount, List<String> chunkMd5s, Cloud cloud, OfficeBackupPolicy backupPolicy) {

		// These start as empty strings so the catch block can log batchId even when the failure
		// happens before the header is read.
		String backupId = "";
		String cloudName = "";
		String batchId="";

		// Keeps a reference to the stream so the finally block closes the same object that was
		// uploaded.
		InputStream inputStream = dataStream;

		logger.debug("Entering mail upload!");
		try {

			String deviceUUID = (String) headerMap.get("deviceUUID");

			BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
			String driveFileInfoId =  (String) headerMap.get("driveFileInfoId");
			if (cloud != null) {
				// The cloud's versioning setting becomes the versions-to-keep value, stored as a
				// string.
				bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
			}
			String fileSizeInString = (String) headerMap.get("file-size");
			String chunkFilechecksum = (String) headerMap.get("chunkFileMD5");
			String chunkFileName = (String) headerMap.get("chunkFileName");
			 batchId = (String) headerMap.get("backupBatchId");
			// A mail is always handled as one uncompressed normal file, not a chunk of a larger
			// file; isCompressed later sets compressed to false on the FileInfo.
			String isChunkOfAFile=	"false";
			String checkSum = (String) headerMap.get("fileMD5");
			String prevBackupId = (String) headerMap.get("prevBackupId");
			String isCompressed = "false";
			String isNormalFile = "true" ;
			long fileSize = Long.parseLong(fileSizeInString);
			logger.debug(BATCH_ID_LOG+batchId);
			// MD5 list handed to createChunkFileElement; it later becomes the FileInfo chunk list
			// and the list of files moved from the temp path.
			List<String> chunkList = new ArrayList<>();
			// Storage is checked before anything is uploaded, so a full machine leaves no partial
			// data behind.
			boolean isMachineStorageReached=CloudBackupController.checkMachineStorage(fileSizeInString);
			if(isMachineStorageReached){
					logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
					return 507;
			}
			
			cloudName = bluKryptElement.getCloudName();

			// The device is used later for the backup entry, the search-index device id and the
			// index's device type and name.
			Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
			logger.debug("!!!Obtained the device " + device.getDeviceUUID());


			ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement,
					chunkFilechecksum, chunkFileName, checkSum, chunkList);

			String sourceFilePath = (String) headerMap.get("file-path");
			String osType ="Microsoft OneDrive";
			// fsPath comes from the message's "fileMD5" header and serves both the local index
			// file path and the search-index entry.
			String fsPath = getFsPath((String) headerMap.get("fileMD5"));
			String indexPath = null;
			cloud.getCloudId();
			boolean isSearchEnabled = false;
			// Both switches must be on. A cloud value of 1 with content indexing off in the policy
			// leaves indexPath null, so no index file is written and no search entry is added.
			if(cloud.getContentSearchEnabled() == 1 && backupPolicy.isContentIndexEnabled()){
				isSearchEnabled = true;
			}

			if(isSearchEnabled){
				// Path is the cloud's base folder, then a fixed folder name, then the separator,
				// then fsPath.
				indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName())
						+ "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR +fsPath;
			}
			logger.debug(".....isSearchEnabled...."+isSearchEnabled);
			logger.debug("index path"+indexPath);
			logger.debug("File name after creating the random uuid: " + chunkFileElement.getFileName());
			/* Upload actual-file and its index file to cloud */

	
				checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream,
						fileSize, chunkFileElement, sourceFilePath, osType,indexPath, batchId);
				
			// Read after the upload call, so the caller's list and checkSum get the checksum held
			// on the chunk element at that point.
			chunkMd5s.add(chunkFileElement.getMd5checksum());
			logger.debug("Chunk file md5 list>>>>> "+chunkMd5s.size());
			
			// Replaces the header's fileMD5, so the fallback below adds this checksum rather than
			// the header value.
			checkSum = chunkFileElement.getMd5checksum();
			
			logger.debug(" Before calling insert query mail...........");
			// Creates the backup record. The returned bkpId decides between stopping early and
			// continuing to build the FileInfo.
			FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,
					bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), device, true);
			backupId = fileUploadDetailsElement.getBkpId();

			// Covers an empty id and two sentinel ids. In each case the drive item is removed and
			// any local index file is deleted. The two sentinels return 200 so the caller treats
			// the mail as done, and an empty id returns 409.
			if (StringUtils.isEmpty(backupId) || ALREADY_EXISTS.equalsIgnoreCase(backupId) || LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId) ) {
					logger.debug(" Already exists!"+backupId);
					removeDriveItem(driveFileInfoId,true);
					
					if(!StringUtils.isEmpty(indexPath)){
						File file = new File(indexPath);
						if(file.exists()){
							file.delete();
						}
					}
					
					if(LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId)){
						return 200;
					}
					if(ALREADY_EXISTS.equalsIgnoreCase(backupId)){
						return 200;
					}
			
					return 409;
			}

			// If nothing filled the list, the chunk checksum becomes its only entry, so the
			// FileInfo always has at least one chunk.
			if (CollectionUtils.isEmpty(chunkList)) {
				logger.info(BATCH_ID_LOG+batchId+" List is empty sooo adding md5checksum" +checkSum);
				chunkList.add(checkSum);
			}
		
			logger.debug("backupid ---> " + backupId + "("+StringUtils.isEmpty(backupId)+")");

			FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, prevBackupId, chunkList);
			fileInfo.setSubject((String) headerMap.get("subject"));
			fileInfo.setFrom((String) headerMap.get("from"));
			fileInfo.setBodyContent((String) headerMap.get("bodyContent"));
			// These values must be stored as Long; a String under either key throws
			// ClassCastException and the method returns 500.
			if(headerMap.get("receivedDateTime")!=null){
				fileInfo.setReceivedDateTime((Long) headerMap.get("receivedDateTime"));
			}
			if(headerMap.get("sentDateTime")!=null){
				fileInfo.setSentDateTime((Long) headerMap.get("sentDateTime"));	
			}			
			fileInfo.setCcRecipients((String) headerMap.get("ccRecipients"));
			fileInfo.setBccRecipients((String) headerMap.get("bccRecipients"));
			fileInfo.setToRecipients((String) headerMap.get("toRecipients"));
			// hasAttachments must be stored as a Boolean.
			fileInfo.setHasAttachments((Boolean) headerMap.get("hasAttachments"));
			fileInfo.setFromAddr((String) headerMap.get("fromAddr"));
			fileInfo.setCcRecipientsAddr((String) headerMap.get("ccRecipientsAddr"));
			fileInfo.setBccRecipientsAddr((String) headerMap.get("bccRecipientsAddr"));
			fileInfo.setToRecipientsAddr((String) headerMap.get("toRecipientsAddr"));

			// Attachment metadata is copied only when the message says it has attachments.
			if (fileInfo.isHasAttachments()) {
				fileInfo.setAttachments((List) headerMap.get("attachments"));
			}

			if (headerMap.get("toRecipientsAddress") != null) {
				fileInfo.setToRecipientsAddress((List) headerMap.get("toRecipientsAddress"));
			}

			if (headerMap.get("ccRecipientsAddress") != null) {
				fileInfo.setCcRecipientsAddress((List) headerMap.get("ccRecipientsAddress"));
			}

			if (headerMap.get("bccRecipientsAddress") != null) {
				fileInfo.setBccRecipientsAddress((List) headerMap.get("bccRecipientsAddress"));
			}

			if (headerMap.get("fromEmailAddress") != null) {
				fileInfo.setFromEmailAddress((OutlookEmailAddress) headerMap.get("fromEmailAddress"));
			}

			// This is the same list object, captured before the FileInfo's chunk list is replaced
			// with backup-id-appended names, so the move below uses the names the files were
			// uploaded under.
			List<String> orgChunks = chunkList;
			fileInfo.setSize(fileSize);

			if (!StringUtils.isEmpty(headerMap.get(JOB_ID))) {
				fileInfo.setServerBackupJobId((String) headerMap.get(JOB_ID));
			}

			if (!StringUtils.isEmpty(isCompressed)) {
				fileInfo.setCompressed(Boolean.valueOf(isCompressed));
			}

			// The rewrite runs only when a chunk-file checksum header was sent. It clears and
			// refills FileInfo's own list and leaves orgChunks untouched.
			if (!StringUtils.isEmpty(chunkFilechecksum)) {
				List<String> resChunkList = this.getBackupIdAppendedToChunks(chunkList, backupId);
				fileInfo.getChunkFiles().clear();
				fileInfo.getChunkFiles().addAll(resChunkList);
			}
			fileInfo.setBatchId(batchId);
			logger.debug("..batchidpath...."+batchId);

			/* Move files from tmp/deviceUUID to actual location */
			String chunkPath = getUploadFilePath(deviceUUID, cloudName,fileInfo.getBatchId());
			logger.debug("orgchunks list>>"+orgChunks.size());
			boolean isFullBackup = true;
			boolean fileExists = false;
			
				logger.debug(fileUploadDetailsElement.getFileSize()+"Chunk file path --" +chunkPath+" size ->"+orgChunks.size());
				// Moves the uploaded files from the device temp area into the batch's final
				// folder. It runs after the backup entry exists and before the record is saved.
				moveFilesFromTmpPath(deviceUUID, orgChunks, chunkPath,fileInfo.getBatchId());

			// Update storage utilizations
			updateMailStorageUtilization(deviceUUID, fileUploadDetailsElement);
			fileInfo.setReducePGSize(true);

			// Maps each replaced attachment name to the portal URL built for it.
			Map<String,String> urlSetMap = new HashedMap();
			// A record that is not saved fails the upload, before the mail is rewritten.
			boolean isLocalSaveSuccess = uploadService.saveFileInfoForODB(cloudName, bluKryptElement.getUserName(),
					fileInfo,driveFileInfoId,true);
			logger.debug("...savelocalsuccess..."+isLocalSaveSuccess);
			if(!isLocalSaveSuccess) {
				return 500;
			}

			logger.debug(".....mail isSearchEnabled...."+isSearchEnabled);
				logger.debug(".....outlook ....");

				// Mail rewriting needs the "odItemId" and "graphUserId" headers. It runs only
				// after the backup record is saved, so the original attachments are stored before
				// they are removed from the mailbox.
				if(backupPolicy.isCreateMailLinkEnabled()){

					GraphServiceClient<Request> graphClient= Graph.getInstance().getGraphClient();
					String odItemId =(String) headerMap.get("odItemId");
					String userId = (String) headerMap.get("graphUserId");
					logger.debug(userId+"...before meessage...."+odItemId);
					// Fetched first to read the body content type, which selects the branch. Both
					// branches then run the same sequence.
					Message message = graphClient.users(userId).messages(odItemId)
							.buildRequest().get();
					if("HTML".equals(message.body.contentType.name())){
						// Only the first page of attachments is read with getCurrentPage, so
						// attachments on later pages are not examined.
						AttachmentCollectionPage attachmentCollectionPage = graphClient.users(userId).messages(odItemId).attachments()
								.buildRequest().get();
						logger.debug(message.id + "...after meessage1...." + attachmentCollectionPage);
						logger.debug(message.hasAttachments + "...after meessage2...." + message.subject);
						Map<String,String> attachMap = new HashedMap();
						if (attachmentCollectionPage != null) {
							List<Attachment> listAttachments = attachmentCollectionPage.getCurrentPage();
							if (!CollectionUtils.isEmpty(listAttachments)) {
								for (Attachment attachment : listAttachments) {
									// checkFileSize gets the attachment size and the policy's
									// MailMaxFileSize, parsed as a long. Attachments it does not
									// flag, and that are not inline, are collected as id to name.
									boolean skipFileBasedonSize = this.checkFileSize((long)attachment.size.intValue(),Long.parseLong(backupPolicy.getMailMaxFileSize()));
									if(!skipFileBasedonSize && !attachment.isInline){
										attachMap.put(attachment.id, attachment.name);
									}
								}
							}

						}

						if (!CollectionUtils.isEmpty(attachMap)) {

							logger.debug(message.body.contentType.name() + "...message format...." + message.subject);
							if (!"HTML".equals(message.body.contentType.name())) {
								
							}


							logger.debug(odItemId +"...body preview...."+(userId + "/messages/" + odItemId));

							// Username, device UUID and item id are Base64-encoded for use as URL
							// path segments. deviceUUID is overwritten here with its encoded form.
							String userNameVal = this.encodeBase64UTFString(fileInfo.getUserName());
							deviceUUID = this.encodeBase64UTFString(fileInfo.getDeviceUUID());
							String odItemIdVal = this.encodeBase64UTFString(odItemId);

							// Add a reference link to the portal for each collected attachment, then
							// delete the attachment, with a 3-second pause after each delete
							for (Map.Entry<String, String> entry : attachMap.entrySet()) {
								logger.debug("....attachments...." + entry.getKey() + "...name..." + entry.getValue());

								// Targets the message's attachments collection on the Graph beta
								// endpoint, posted to directly with the OkHttp client from Graph.
								String url = "https://graph.microsoft.com/beta/users/" + userId + "/messages/" + odItemId + "/attachments/";
								JSONObject jsonObject = new JSONObject();
								String redirectURL = "";
								try {
									String attachName = this.encodeBase64UTFString(entry.getValue());
									// Portal URL is the configured base, then "/portal/viewFile/",
									// then the encoded user, device, item id and attachment name.
									redirectURL = PCHelperConstant.getPropertyFileValueForParacloudUrl()
											+ "/portal/viewFile/" + userNameVal + "/" + deviceUUID + "/" + odItemIdVal + "/" + attachName;
									jsonObject.put("sourceUrl", redirectURL);
									jsonObject.put("name", entry.getValue());
									jsonObject.put("isFolder", "false");
									jsonObject.put("providerType", "other");
									jsonObject.put("permission", "other");
									// Marks the new attachment as a reference attachment, so the
									// message gets a link to the portal copy instead of file
									// content.
									jsonObject.put("@odata.type", "#microsoft.graph.referenceAttachment");
									urlSetMap.put(entry.getValue(), redirectURL);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								MediaType JSON = MediaType.parse("application/json; charset=utf-8");
								RequestBody body = RequestBody.create(JSON, jsonObject.toString().getBytes());
								Request request = new Request.Builder().url(url).post(body).build();
								Response response = null;
								try {
									response = Graph.getInstance().getOkHttpClient().newCall(request).execute();
									// The attachment is deleted only once its link is posted. An
									// IOException is printed and the attachment stays.
									String resStr = response.body().string();
									logger.debug(response.code() + "....attachresponse......" + resStr);
									if (response.isSuccessful()) {
										graphClient.users(userId).messages(odItemId).attachments(entry.getKey()).buildRequest().delete();
										Thread.sleep(3000);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}

							}

						}
						try {
							// After a pause, the message is fetched again and patched with its own
							// current body as HTML, and its inference classification is set to
							// OTHER.
							Thread.sleep(3000);
							Message newMsg = new Message();
							ItemBody newBody = new ItemBody();

							newBody.contentType = BodyType.HTML;
							Message messageVal = graphClient.users(userId).messages(odItemId)
									.buildRequest().get();
				
							newBody.content =messageVal.body.content;
					
							newMsg.body = newBody;
							newMsg.inferenceClassification = InferenceClassificationType.OTHER;

							graphClient.users(userId).messages(odItemId)
									.buildRequest()
									.patch(newMsg);
							Thread.sleep(3000);
						}catch(GraphServiceException ee){
							ee.printStackTrace();
							logger.error("...unable to update ..."+ee.getMessage());
						}catch(Exception ee){
							ee.printStackTrace();
							logger.error("...unable to update ..."+ee.getMessage());
						}

					}else{
						// Same steps as the HTML branch: collect non-inline attachments that
						// checkFileSize does not flag, add portal reference links, delete each
						// linked attachment, then patch the body.
						AttachmentCollectionPage attachmentCollectionPage = graphClient.users(userId).messages(odItemId).attachments()
								.buildRequest().get();
						logger.debug(message.id + "...after meessage1...." + attachmentCollectionPage);
						logger.debug(message.hasAttachments + "...after meessage2...." + message.subject);
						Map<String,String> attachMap = new HashedMap();
						if (attachmentCollectionPage != null) {
							List<Attachment> listAttachments = attachmentCollectionPage.getCurrentPage();
							if (!CollectionUtils.isEmpty(listAttachments)) {
								for (Attachment attachment : listAttachments) {
									// Same size and inline filter as the other branch, using the
									// policy's MailMaxFileSize.
									boolean skipFileBasedonSize = this.checkFileSize((long)attachment.size.intValue(),Long.parseLong(backupPolicy.getMailMaxFileSize()));
									if(!skipFileBasedonSize && !attachment.isInline){
										attachMap.put(attachment.id, attachment.name);
									}
								}
							}

						}

						if (!CollectionUtils.isEmpty(attachMap)) {

							logger.debug(message.body.contentType.name() + "...message format...." + message.subject);
							if (!"HTML".equals(message.body.contentType.name())) {
							}

							logger.debug(odItemId +"...body preview...."+(userId + "/messages/" + odItemId));

							String userNameVal = this.encodeBase64UTFString(fileInfo.getUserName());
							deviceUUID = this.encodeBase64UTFString(fileInfo.getDeviceUUID());
							String odItemIdVal = this.encodeBase64UTFString(odItemId);

							// Add a reference link to the portal for each collected attachment, then
							// delete the attachment, as in the other branch
							for (Map.Entry<String, String> entry : attachMap.entrySet()) {
								logger.debug("....attachments...." + entry.getKey() + "...name..." + entry.getValue());

								String url = "https://graph.microsoft.com/beta/users/" + userId + "/messages/" + odItemId + "/attachments/";
								JSONObject jsonObject = new JSONObject();
								String redirectURL = "";
								try {
									String attachName = this.encodeBase64UTFString(entry.getValue());
									// The portal link is built from the same encoded user, device
									// and item id segments plus the encoded attachment name.
									redirectURL = PCHelperConstant.getPropertyFileValueForParacloudUrl()
											+ "/portal/viewFile/" + userNameVal + "/" + deviceUUID + "/" + odItemIdVal + "/" + attachName;
									jsonObject.put("sourceUrl", redirectURL);
									jsonObject.put("name", entry.getValue());
									jsonObject.put("isFolder", "false");
									jsonObject.put("providerType", "other");
									jsonObject.put("permission", "other");
									jsonObject.put("@odata.type", "#microsoft.graph.referenceAttachment");
									urlSetMap.put(entry.getValue(), redirectURL);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								MediaType JSON = MediaType.parse("application/json; charset=utf-8");
								RequestBody body = RequestBody.create(JSON, jsonObject.toString().getBytes());
								Request request = new Request.Builder().url(url).post(body).build();
								Response response = null;
								try {
									response = Graph.getInstance().getOkHttpClient().newCall(request).execute();
									String resStr = response.body().string();
									logger.debug(response.code() + "....attachresponse......" + resStr);
									if (response.isSuccessful()) {
										graphClient.users(userId).messages(odItemId).attachments(entry.getKey()).buildRequest().delete();
										Thread.sleep(3000);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}

							}

						}
						try {
							// Re-fetches and patches the body as HTML with classification OTHER.
							// Errors are only logged.
							Thread.sleep(3000);
							Message newMsg = new Message();
							ItemBody newBody = new ItemBody();

							newBody.contentType = BodyType.HTML;
							Message messageVal = graphClient.users(userId).messages(odItemId)
									.buildRequest().get();
							newBody.content =messageVal.body.content;
							newMsg.body = newBody;
							newMsg.inferenceClassification = InferenceClassificationType.OTHER;

							graphClient.users(userId).messages(odItemId)
									.buildRequest()
									.patch(newMsg);
							Thread.sleep(3000);
						}catch(GraphServiceException ee){
							ee.printStackTrace();
							logger.error("...unable to update ..."+ee.getMessage());
						}catch(Exception ee){
							ee.printStackTrace();
							logger.error("...unable to update ..."+ee.getMessage());
						}

					}
				}
				// The index entry is built after the record is saved. It copies the FileInfo's
				// mail fields so search results show subject, sender, recipients, dates and
				// attachments.
				if(isSearchEnabled){
					if(headerMap.get("fsMailPath") != null){
					}
					// backupId must be a valid ObjectId hex string. Otherwise the constructor
					// throws and the method returns 500 even though the record was already saved.
					SearchIndex index = formMailSearchIndex(1,bluKryptElement, new ObjectId(backupId),fsPath, device.getId());
					index.setSubject(fileInfo.getSubject());
					index.setFrom(fileInfo.getFrom());
					index.setBodyContent(fileInfo.getBodyContent());
					index.setReceivedDateTime(fileInfo.getReceivedDateTime());
					index.setSentDateTime(fileInfo.getSentDateTime());
					index.setCcRecipients(fileInfo.getCcRecipients());
					index.setBccRecipients(fileInfo.getBccRecipients());
					index.setToRecipients(fileInfo.getToRecipients());
					index.setHasAttachments(fileInfo.isHasAttachments());
					index.setAttachments(fileInfo.getAttachments());
					index.setCcRecipientsAddr(fileInfo.getCcRecipientsAddr());
					index.setFromAddr(fileInfo.getFromAddr());
					index.setBccRecipientsAddr(fileInfo.getBccRecipientsAddr());
					index.setToRecipientsAddr(fileInfo.getToRecipientsAddr());
					logger.debug("....torecepientsaddress ......"+fileInfo.getToRecipientsAddr());
					index.setDeviceType(device.getDeviceType());
					index.setDeviceName(device.getDeviceName());

					// Stored in the table for this cloud name.
					utilService.addFileToTable(index,bluKryptElement.getCloudName());
					logger.debug(index.getDeviceUUID()+".. end of adding search index...."+index.getDeviceId());

				}

			
			logger.debug(BATCH_ID_LOG+batchId+" End of uploading multi part file...........");

		} catch (Exception e) {
			logger.error(BATCH_ID_LOG+batchId+" Exception While Uploading", e);
			return 500;

		} finally {
			// Passes null for the temp-file argument, so only the stream is closed.
			closeInputStreamAndDelTempFile(null, inputStream);
			

		}
  // Reached after a full run, including when the Graph rewrite only logged errors.
  return 200;
	}
	 

	/*
	 * Backs up single contact and task items, each arriving as one input stream with its metadata in a
	 * header map, and reports the result as an HTTP-style status code. Both methods take the same
	 * path: check machine storage, look up the device, stream the data into a chunk with
	 * checkNThrottleAndUploadFileV2, insert a backup entry to get a backup id, build a FileInfo, move
	 * the chunk from the temp folder to the batch folder, update storage use and save the FileInfo
	 * through uploadService. They differ only in the folder label and in which header fields they
	 * copy. The input stream is closed in a finally block on every exit.
	 */
	/**
	 * Returns 507 when machine storage is full, 200 on success or when the entry already exists or
	 * is too large, 409 when no backup id comes back, and 500 on any exception. The caller's
	 * chunkFilesMD5List gains the MD5 of the stored chunk.
	 */
	private int uploadContacts(Map<String, Object> headerMap, InputStream uploadedInputStream, int fileIndex,
			List<String> chunkFilesMD5List, Cloud priBackupCloudDetails, OfficeBackupPolicy policy) {
		// Declared outside the try so the catch block can still log the batch id.
		String backupBkpId = "";
		String cloudName = "";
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

			// This header holds the byte size; it feeds both the storage check
			// and the parse below.
			String fileSizeInString = (String) headerMap.get("file-size");

			// chunkFileElement related params
			String chunkFileMd5checksum = (String) headerMap.get("chunkFileMD5");
			String chunkFileName = (String) headerMap.get("chunkFileName");
			// common for single part and mult part file upload
			batchId = (String) headerMap.get("backupBatchId");

			// whether file is of multpart
			String multiPartFile = "false";

			String fileMD5 = (String) headerMap.get("fileMD5");
			String prevBackupId = (String) headerMap.get("prevBackupId");
			String isCompressed = "false";

			// to determine normal file
			String isSingleFileUpload = "true";

			// A missing or non-numeric "file-size" header makes parseLong throw, which the catch
			// turns into 500 before anything is written.
			long fileSize = Long.parseLong(fileSizeInString);

			logger.debug(BATCH_ID_LOG + batchId);

			// Passed to createChunkFileElement, which may fill it; if it is still empty after the
			// upload, the stored chunk's MD5 is added further down.
			List<String> chunkFiles = new ArrayList<String>();

			// check for machine storage
			boolean machineStorageLimitReached = checkMachineStorage(fileSizeInString);

			// Checked before the device lookup and the upload, so nothing is stored once the limit
			// is reached; 507 is the Insufficient Storage status.
			if (machineStorageLimitReached) {
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return 507;
			}
			// The cloud name, not bluKryptElement.getGatewayName(), is used
			// for the upload, the backup entry, the chunk path and the save.
			cloudName = bluKryptElement.getCloudName();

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
			checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, fileSize,
					chunkFileElement, sourceFilePath, osType, origIndexPath, batchId);

			chunkFilesMD5List.add(chunkFileElement.getMd5checksum());
			logger.debug("Chunk file md5 list>>>>> " + chunkFilesMD5List.size());
			// The checksum computed during upload replaces the header value, so the fallback chunk
			// name below matches the stored chunk.
			fileMD5 = chunkFileElement.getMd5checksum();

			logger.debug(" Before calling insert query mail..........." );
			// Inserts the backup record; its bkpId is either a new id or one of the markers
			// checked next.
			FileUploadDetailsElement uploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName, bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), device, true);
			
			backupBkpId = uploadDetailsElement.getBkpId();

			// In all three cases no chunk is moved and no FileInfo is saved. An "ALREADY_EXISTS"
			// or "LARGE_MONGO_ENTRY" marker still returns 200, so the caller counts the item as
			// handled, while an empty id returns 409.
			if(StringUtils.isEmpty(backupBkpId) || ALREADY_EXISTS.equalsIgnoreCase(backupBkpId) || LARGE_MONGO_ENTRY.equalsIgnoreCase(backupBkpId)) {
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
				if(LARGE_MONGO_ENTRY.equalsIgnoreCase(backupBkpId)) return 200;
				if(ALREADY_EXISTS.equalsIgnoreCase(backupBkpId)) return 200;
				return 409;
			}
			
			
			// Single-part case: when createChunkFileElement listed no chunk names, the list
			// becomes just the MD5, e.g. [md5].
			if (CollectionUtils.isEmpty(chunkFiles)) {
				logger.info(BATCH_ID_LOG + batchId + " List is empty sooo adding md5checksum" + fileMD5);
				chunkFiles.add(fileMD5);
			}

			logger.debug("backupid ---> " + backupBkpId + "(" + StringUtils.isEmpty(backupBkpId) + ")");

			// Built from the user element, the new backup id, the previous backup id from the
			// "prevBackupId" header, and the chunk list.
			FileInfo fileInfo = getFileInfo(bluKryptElement, backupBkpId, prevBackupId, chunkFiles);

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

			if (!StringUtils.isEmpty(headerMap.get(JOB_ID))) {
				fileInfo.setServerBackupJobId((String) headerMap.get(JOB_ID));
			}

			// isCompressed is always "false" here, so the compressed flag is always set to false.
			if (!StringUtils.isEmpty(isCompressed)) {
				fileInfo.setCompressed(Boolean.valueOf(isCompressed));
			}

			// Only when the header gave a chunk MD5 are the stored chunk names replaced with
			// versions that have the backup id appended.
			if (!StringUtils.isEmpty(chunkFileMd5checksum)) {
				List<String> resChunkList = getBackupIdAppendedToChunks(chunkFiles, backupBkpId);
				fileInfo.getChunkFiles().clear();
				fileInfo.getChunkFiles().addAll(resChunkList);
			}

			fileInfo.setBatchId(batchId);

			// moving files from tmp to actual folders

			// we need to get chunks path for both single part and multipart filess
			String chunkPath = getUploadFilePath(deviceId, cloudName, fileInfo.getBatchId());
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
			boolean isLocalSaveSuccess = uploadService.saveFileInfoForODB(cloudName, bluKryptElement.getUserName(),
					fileInfo, driveFileInfoId, true);
			
			logger.debug("...savelocalsuccess..." + isLocalSaveSuccess);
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
			
			logger.debug(BATCH_ID_LOG + batchId + " End of uploading multi part file...........");

		} catch (Exception e) {
			logger.debug(e.getMessage());
			logger.error(BATCH_ID_LOG + batchId + " Exception While Uploading", e);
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
		String cloudName = "";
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

			String fileSizeInString = (String) headerMap.get("file-size");

			// chunkFileElement related params
			String chunkFileMd5checksum = (String) headerMap.get("chunkFileMD5");
			String chunkFileName = (String) headerMap.get("chunkFileName");
			// common for single part and mult part file upload
			batchId = (String) headerMap.get("backupBatchId");

			// whether file is of multpart
			String multiPartFile = "false";

			String fileMD5 = (String) headerMap.get("fileMD5");
			String prevBackupId = (String) headerMap.get("prevBackupId");
			String isCompressed = "false";

			// to determine normal file
			String isSingleFileUpload = "true";

			// A missing or non-numeric size header throws here and ends in 500.
			long fileSize = Long.parseLong(fileSizeInString);

			logger.debug(BATCH_ID_LOG + batchId);

			List<String> chunkFiles = new ArrayList<String>();

			// check for machine storage
			boolean machineStorageLimitReached = checkMachineStorage(fileSizeInString);

			// The storage check runs before any lookup or write, as for contacts.
			if (machineStorageLimitReached) {
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return 507;
			}
			cloudName = bluKryptElement.getCloudName();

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
			checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, fileSize,
					chunkFileElement, sourceFilePath, osType, origIndexPath, batchId);

			chunkFilesMD5List.add(chunkFileElement.getMd5checksum());
			logger.debug("Chunk file md5 list>>>>> " + chunkFilesMD5List.size());
			fileMD5 = chunkFileElement.getMd5checksum();

			logger.debug(" Before calling insert query mail..........." );
			FileUploadDetailsElement uploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName, bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), device, true);
			
			backupBkpId = uploadDetailsElement.getBkpId();

			// Marker ids return 200 after the drive item is removed; an empty id returns 409;
			// neither case saves a FileInfo.
			if(StringUtils.isEmpty(backupBkpId) || ALREADY_EXISTS.equalsIgnoreCase(backupBkpId) || LARGE_MONGO_ENTRY.equalsIgnoreCase(backupBkpId)) {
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
				if(LARGE_MONGO_ENTRY.equalsIgnoreCase(backupBkpId)) return 200;
				if(ALREADY_EXISTS.equalsIgnoreCase(backupBkpId)) return 200;
				return 409;
			}
			
			
			// Falls back to the stored chunk's MD5 as the only chunk name.
			if (CollectionUtils.isEmpty(chunkFiles)) {
				logger.info(BATCH_ID_LOG + batchId + " List is empty sooo adding md5checksum" + fileMD5);
				chunkFiles.add(fileMD5);
			}

			logger.debug("backupid ---> " + backupBkpId + "(" + StringUtils.isEmpty(backupBkpId) + ")");

			FileInfo fileInfo = getFileInfo(bluKryptElement, backupBkpId, prevBackupId, chunkFiles);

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

			if (!StringUtils.isEmpty(headerMap.get(JOB_ID))) {
				fileInfo.setServerBackupJobId((String) headerMap.get(JOB_ID));
			}

			if (!StringUtils.isEmpty(isCompressed)) {
				fileInfo.setCompressed(Boolean.valueOf(isCompressed));
			}

			// Chunk names get the backup id appended only when a chunk MD5 header was sent.
			if (!StringUtils.isEmpty(chunkFileMd5checksum)) {
				List<String> resChunkList = getBackupIdAppendedToChunks(chunkFiles, backupBkpId);
				fileInfo.getChunkFiles().clear();
				fileInfo.getChunkFiles().addAll(resChunkList);
			}

			fileInfo.setBatchId(batchId);

			// moving files from tmp to actual folders

			// we need to get chunks path for both single part and multipart filess
			String chunkPath = getUploadFilePath(deviceId, cloudName, fileInfo.getBatchId());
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
			boolean isLocalSaveSuccess = uploadService.saveFileInfoForODB(cloudName, bluKryptElement.getUserName(),
					fileInfo, driveFileInfoId, true);
			logger.debug("...savelocalsuccess..." + isLocalSaveSuccess);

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
			
			logger.debug(BATCH_ID_LOG + batchId + " End of uploading multi part file...........");

		} catch (Exception e) {
			// Any failure in the steps above ends here with 500, after logging the batch id and
			// the stack trace.
			logger.error(BATCH_ID_LOG + batchId + " Exception While Uploading", e);
			return 500;
		} finally {

			// Closes the caller's stream on every return path.
			closeInputStreamAndDelTempFile(null, inputStream);
		}
		return 200;
	}

	/*
	 * Turns uploaded cloud files and mail items into search-index records, records the storage they
	 * use, and starts the storage and restore services on a background thread. It acts as the callback
	 * bridge for StorageService and OfficeRestoreService: run() passes this object and the injected
	 * services to both singletons, starts them in order, and they call back into removeDriveItem.
	 * initialize() can be called first to fill any service fields that injection left null by looking
	 * up named beans. Paths, sizes and quota figures come from the static helpers and private methods
	 * below.
	 */
	/**
	 * Builds a non-folder, present, ACTIVE record flagged as a OneDrive item; the last-modified
	 * time is the moment the record is built, not the file's own time, and the size is stored as
	 * text.
	 */
	protected SearchIndex formSearchIndex(int cloudId, BluKryptElement bluKryptElement,
			ObjectId consId, String fsPath, ObjectId deviceId) {
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setCloudId(cloudId);
		searchIndex.setBackup(false);
		searchIndex.setConsolidatedImageId(consId);
		searchIndex.setPresent(true);
		searchIndex.setCloudName(bluKryptElement.getCloudName());
		searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
		searchIndex.setFileName(bluKryptElement.getFileName());
		searchIndex.setFolder(false);
		searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
		searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
		searchIndex.setFsPath(fsPath);
		searchIndex.setMiniCloud(false);
		searchIndex.setUserName(bluKryptElement.getUserName());
		searchIndex.setStatus("ACTIVE");
		searchIndex.setOneDrive(true);
		searchIndex.setDeviceUUID(bluKryptElement.getDeviceUUID());
		searchIndex.setDeviceId(deviceId);
		return searchIndex;
	}
	
	/**
	 * Same fields as formSearchIndex except that the record is flagged as mail rather than
	 * OneDrive.
	 */
	protected SearchIndex formMailSearchIndex(int cloudId, BluKryptElement bluKryptElement,
			ObjectId consId, String fsPath, ObjectId deviceId) {
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setBackup(false);
		searchIndex.setCloudId(cloudId);
		searchIndex.setConsolidatedImageId(consId);
		searchIndex.setPresent(true);
		searchIndex.setCloudName(bluKryptElement.getCloudName());
		searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
		searchIndex.setFileName(bluKryptElement.getFileName());
		searchIndex.setFolder(false);
		searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
		searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
		searchIndex.setFsPath(fsPath);
		searchIndex.setMiniCloud(false);
		searchIndex.setUserName(bluKryptElement.getUserName());
		searchIndex.setStatus("ACTIVE");
		searchIndex.setMail(true);
		searchIndex.setDeviceUUID(bluKryptElement.getDeviceUUID());
		searchIndex.setDeviceId(deviceId);
		return searchIndex;
	}

	/**
	 * Adds up the sizes of the batch's chunk files in whole kilobytes, then reports them with the
	 * file's size and latest-version size to utilService.
	 */
	private void updateStorageUtilization(String cloudName, String batchId,
			String deviceUUID, List<String> chunkNames, FileUploadDetailsElement fileUploadDetailsElement) {
		// Stays 0 when the chunk list is null or empty, so only the file sizes are reported.
		long pgChunkSize = 0;
		if (!CollectionUtils.isEmpty(chunkNames)) {
			String chunkFolderPath = getUploadFilePath(deviceUUID, cloudName, batchId);
			chunkFolderPath = chunkFolderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			for (String chunkName : chunkNames) {
				try {
					File file = new File(chunkFolderPath + chunkName).getAbsoluteFile();
					// Integer division truncates each chunk separately: a 2560-byte chunk adds 2
					// and a 1000-byte chunk adds 0.
					pgChunkSize += file.length() / 1024;
				} catch (Exception e) {
					// A chunk that cannot be read is logged and skipped, so the total covers only
					// the chunks that were read.
					logger.debug(".......Exception...." + e.getMessage());
				}
			}
		}
		logger.debug("..................total pgChunkSizeInKB............" + pgChunkSize);
		utilService.updateStorageUtilized(
				1,
				deviceUUID, 
				fileUploadDetailsElement.getFileSize(),
				fileUploadDetailsElement
						.getLatestVersionSize(), pgChunkSize);
	}
	
	/**
	 * Mail items have no chunk list, so the file size itself is passed in place of a summed chunk
	 * size.
	 */
	private void updateMailStorageUtilization(String deviceUUID, FileUploadDetailsElement fileUploadDetailsElement) {
		long pgChunkSize = fileUploadDetailsElement.getFileSize();
		
		logger.debug("..................total pgChunkSizeInKB............" + pgChunkSize);
		utilService.updateStorageUtilized(
				1,
				deviceUUID, 
				fileUploadDetailsElement.getFileSize(),
				fileUploadDetailsElement
						.getLatestVersionSize(), pgChunkSize);
	}

	/**
	 * Mount point plus cloud name plus "/f/"; for cloud name "c1" this is the mount point followed
	 * by "c1/f/".
	 */
	public static String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
		return PCHelperConstant.getPropertyFileValueParacloudMountPoint()
				+ cloudName + "/f/";
	}

	/**
	 * A new SimpleDateFormat is made on each call because that class keeps state between format
	 * calls.
	 */
	public static String getFsPath(String md5) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		// The day folder, a separator, then the current time in epoch milliseconds; the md5 is
		// appended directly after those digits with no separator.
		String baseFolder = sdfDate.format(date)
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ String.valueOf(date.getTime());
		return baseFolder + md5;
	}

	@Override
	public void removeDriveItem(String driveFileInfoId, boolean isMail) {
		uploadService.removeFileInfoForAlreadyExists(driveFileInfoId, isMail);
		
	}
	/**
	 * Returns false at once when no application context is set.
	 */
	public boolean initialize() {
		boolean success = true;
		if( getContext() == null ) {
            logger.info("Application context not set!"); 
            return false;
        }
        
		try {
			// Each lookup runs only when injection left the field null; a failed lookup sets
			// success to false but the rest are still tried, so every missing service is logged.
			if (backupService == null) {
				backupService = getContext().getBean("BackupServiceImpl",
						BackupService.class);
				if (backupService == null) {
					success = false;
					logger.error("failed to get backupService");
				}
			}
			
			if (utilService == null) {
				utilService = getContext().getBean("UtilServiceImpl",
						UtilService.class);
				if (utilService == null) {
					success = false;
					logger.error("failed to get utilService");
				}
			}
			
			if (uploadService == null) {
				uploadService = getContext().getBean("UploadService",
						UploadService.class);
				if (uploadService == null) {
					success = false;
					logger.error("failed to get chunkableUploadService");
				}
			}
			
			if (chunkableUploadService == null) {
				chunkableUploadService = getContext().getBean("ChunkableUploadService",
						ChunkableUploadService.class);
				if (chunkableUploadService == null) {
					success = false;
					logger.error("failed to get chunkableUploadService");
				}
			}
			if (componentSettingService == null) {
				componentSettingService = getContext().getBean("ComponentSettingServiceImpl",
						ComponentSettingService.class);
				if (componentSettingService == null) {
					success = false;
					logger.error("failed to get componentSettingService");
				}
			}
			if (jobConfigService == null) {
				jobConfigService = getContext().getBean("JobConfigServiceImpl",
						JobConfigService.class);
				if (jobConfigService == null) {
					success = false;
					logger.error("failed to get jobConfigService");
				}
			}
			
			
		} catch(Exception e) {
			logger.debug(e.getMessage());
			e.printStackTrace(System.out);
			success = false;
		}
		
		return success;
	}

	@Override
	public void run() {
		try {
            logger.info("Invoking storage service!"); 
            try {
				// Blocks while another thread holds the single permit.
				sem.acquire(1);
			} catch (InterruptedException e) {
				logger.error("Failed to acquire semaphore! ", e);
			}
            Thread.sleep(100);
            logger.info("Invoking storage service!"); 
            
            // StorageService gets utilService, componentSettingService and jobConfigService, while
            // OfficeRestoreService gets syncDownloadService and downloadService, which
            // initialize() never looks up.
            if( !StorageService.GETINST.initialize( this, utilService, componentSettingService, jobConfigService) ) {
            	logger.error("Failed to init storage service!");
            	return;
            }
            
            if( !OfficeRestoreService.GETINST.initialize( this, utilService, syncDownloadService, downloadService) ) {
            	logger.error("Failed to init OfficeRestoreService  service!");
            	return;
            }
            
            // Storage runs before restore on this same thread, so the restore service starts only
            // after StorageService.run returns.
            StorageService.GETINST.run();
            OfficeRestoreService.GETINST.run();
            
            logger.info("^^^^^^^^^^^^^^DONE^^^^^^^^^^^^^^^^^^^");
        } catch (InterruptedException e) {
        	logger.error("Woke up!", e);
        } catch (Exception e) {
        	logger.error("Something bad happened while executing test", e);
        } finally {
        	// The permit goes back however run ends, so a later run() does not block on it.
        	sem.release();
        }
		
	}

	/**
	 * Fetches the drive's quota from Microsoft Graph and returns the used share as a percentage.
	 */
	private double getUsedPercentage(String driveId) {
		Drive oneDrive = getGraphClient().drives(driveId).buildRequest().get();
		long remaining = oneDrive.quota.remaining;
		long total = oneDrive.quota.total;
		// The cast makes this floating-point division: 25 remaining of 100 total gives 25.0, and
		// the used share below is 75.0.
		double remainingPercent = ((double) remaining / total) * 100;
		// the used share is what is left after the remaining share
		return 100 - remainingPercent;
	}

	

	/*
	 * Backs up one Microsoft 365 item to cloud storage and reports the result as an UploadStatus.
	 * uploadAsync first fills a shared parameters map from fileProperties. It then picks a branch from
	 * the type flags: a task fetched as JSON over HTTP, an in-place archive mail bound through
	 * Exchange Web Services, a drive file streamed through Microsoft Graph, or a regular mail read
	 * through Microsoft Graph. Each branch writes the item to a temp file from createFileInBackupPath,
	 * hashes and measures it, and passes the open stream with the parameters to an inherited upload,
	 * uploadTasks or uploadMail call. Later puts into the map override earlier ones, so the order of
	 * steps decides what the upload call sees.
	 */
    /**
     * Returns UploadStatus(itemId, success, statusCode, size), where success is true only when the
     * upload call returned 200. Codes made here are 234 (mail skipped, filtered or unreadable),
     * 409 (not found or malware), 555 (not found after retry), 403, 401 and -1 (temp file or
     * download failure). When a branch ends in a caught exception, the caller's own status is
     * returned unchanged. fileProperties must hold non-null isFullBackup, isMail, isContact,
     * isTasks, isInPlaceArchive and o365LastModifiedTime, because toString() is called on each and
     * a missing key throws NullPointerException.
     */
    UploadStatus uploadAsync(UploadStatus status, Map<String, Object> fileProperties) {
        // Stays 0 unless a branch measures its temp file, so every early failure reports size 0.
        long fileSize = 0;
        // get cloud details
        Cloud cloud = utilService.getCloud(1);
        // The same component name is stored as both gatewayName and prevGatewayName below.
        String componentName = PCHelperConstant.getComponentName();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("gatewayName", componentName);
        // Fixed values that do not depend on the input. They are stored as strings, for example
        // maxVersions as "10" and the flags as "true" or "false".
        parameters.put("dedupifiedBackupId", "false");
        parameters.put("maxVersions", String.valueOf("10"));
        parameters.put("is-base-folder", String.valueOf(false));
        parameters.put("is-folder", String.valueOf(false));
        parameters.put("is-exists", String.valueOf(true));
        // The batch id is also reused for the attachment chunk path and for the failure records in
        // the drive branch.
        String batchId = (String) fileProperties.get("backupBatchId");
        parameters.put("backupBatchId", batchId);
        parameters.put("userUnderLegalHold", String.valueOf(true));
        parameters.put("userName", (String) fileProperties.get("userName"));
        String deviceUUID = (String) fileProperties.get("deviceUUID");
        parameters.put("deviceUUID", deviceUUID);
        parameters.put("file-path", (String) fileProperties.get("file-path"));
        parameters.put("file-name", (String) fileProperties.get("file-name"));

        parameters.put("driveFileInfoId", (String) fileProperties.get("driveFileInfoId"));
        // The source id of the item: a task id, an EWS unique id, a drive item id or a Graph
        // message id, depending on the branch taken. Every UploadStatus returned carries it.
        String messageId = (String) fileProperties.get("itemID");
        parameters.put("odItemId", messageId);

        logger.debug(".... parent id set for parameter.... " + fileProperties.get("parentItemID"));

        // Copied only when present, so a missing parent leaves the key absent instead of mapping
        // it to null.
        if(fileProperties.get("parentItemID")!=null)
        {
            parameters.put("parentItemID", (String) fileProperties.get("parentItemID"));
        }

        String cloudName = cloud.getCloudName();
        parameters.put("cloudName", cloudName);

        parameters.put("prevGatewayName", componentName);
        parameters.put("osType", "Android");
        parameters.put("restartId", String.valueOf(0));

        // Boolean.valueOf on the text gives true only for "true" in any letter case. Any other
        // text, such as "yes" or "1", is sent as "false".
        parameters.put("isFullBackup", Boolean.valueOf(fileProperties.get("isFullBackup").toString()).toString());

        // The same parsing applies to the type flags, so a flag is on only when its value prints
        // as "true".
        Boolean isMail = Boolean.valueOf(fileProperties.get("isMail").toString());
        Boolean isContact = Boolean.valueOf(fileProperties.get("isContact").toString());
        Boolean isTasks = Boolean.valueOf(fileProperties.get("isTasks").toString());
        Boolean isInPlaceArchive = Boolean.valueOf(fileProperties.get("isInPlaceArchive").toString());

        parameters.put("cloudName", cloudName);
        // Round-trips through Long so that only a numeric value is accepted; for example "abc"
        // throws NumberFormatException before any branch runs. The drive branch later replaces
        // this string with the raw Long.
        parameters.put("o365LastModifiedTime", Long.valueOf(fileProperties.get("o365LastModifiedTime").toString()).toString());

        // Set by whichever branch runs. The task, in-place archive, drive and Graph mail branches
        // delete it after uploading.
        File tempFilePath = null;
        logger.debug("....deviceUUID available... " + deviceUUID);

        String accessToken = "";

        // Branch order sets precedence when several flags are true: contacts, then tasks, then
        // in-place archive, then drive files when isMail is false, and regular mail otherwise.
        if(isContact) {
            // The contacts path gets the same shared parameters map, and its result is returned as
            // is.
            return downloadContacts(fileProperties, cloud,  parameters, batchId, deviceUUID, messageId, cloudName, tempFilePath, accessToken, status);
        }else if(isTasks)
        {
            logger.debug("...inside tasks...... ");
            logger.debug(messageId + "..... tasks uppload...." + fileProperties.get("graphUserId"));


            GraphServiceClient<Request> graphClient=getGraphClient();


            String graphuserId = (String) fileProperties.get("graphUserId");
            // The task is read from the Graph beta tasks endpoint for this user and task id, using
            // the OkHttp client that adds the Graph token rather than the Graph SDK client.
            String downloadurl = "https://graph.microsoft.com/beta/users/" + graphuserId + "/outlook/tasks/" + messageId;

            String deltaLinkForNext = "";
            String taskId = "";
            String taskSubject = "";
            Date taskStartDate = null;
            Date taskDueDate = null;
            Date taskReminderTime = null;
            JSONObject taskObject = new JSONObject();
            JSONObject jsonObject = null;
            try {
                String deltaLink = "";
                // The Prefer header asks the service for pages of at most 20 items. This request
                // reads a single task.
                Request taskRequest = new Request.Builder().url(downloadurl).header("Accept", "application/json")
                        .header("Prefer", "odata.maxpagesize=" + 20).build();
                Response response = getOkHttpClient().newCall(taskRequest).execute();
                int statusCode = response.code();
                logger.debug(" tasks Response Code : " + statusCode);
                // Only a 200 response is parsed. Any other status ends the branch below, with 409
                // for a task that is gone (404) and -1 otherwise.
                if (statusCode == 200) {
                    String json = response.body().string();
                    // The JSONObject is built before the emptiness check. An empty body therefore
                    // throws here, and the catch below ends the branch with -1.
                    jsonObject = new JSONObject(json);
                    if (!StringUtils.isEmpty(json)) {

                        logger.debug("..obj..." + jsonObject);
                        taskId = jsonObject.optString("id");
                        // optString returns "" for a missing key, and getDateVal turns each value
                        // into a Date. These Date objects, not strings, are stored in the
                        // parameters.
                        taskStartDate = getDateVal(jsonObject.optString("startDateTime"));
                        taskDueDate = getDateVal(jsonObject.optString("dueDateTime"));
                        taskReminderTime = getDateVal(jsonObject.optString("reminderDateTime"));
                        taskSubject = jsonObject.optString("subject");

                        parameters.put("taskStartDate", taskStartDate);
                        parameters.put("taskDueDate", taskDueDate);
                        parameters.put("taskReminderTime", taskReminderTime);
                        parameters.put("taskSubject", taskSubject);

                    }
                    // The whole response object, not only the extracted fields, is what gets
                    // written to the temp file and uploaded.
                    taskObject = jsonObject;
                }
                response.close();
                if (statusCode != 200) {
                    return new UploadStatus(messageId, false, statusCode == 404 ? 409 : -1, 0);
                }

            }catch(Exception e){
                logger.error("....error trying to get tasks....." + e.getMessage());
                return new UploadStatus(messageId, false, -1, 0);
            }

            logger.debug(taskSubject + ".....tasks after...." + fileProperties.get("userName") + "......" + taskDueDate);

            // Passed as the list argument to the upload calls. It is always empty here.
            List<String> empty = new LinkedList<>();


            // fileMD5 starts as fixed text and is replaced by the hash of the temp file once it is
            // written. The fixed text stays only if hashing fails.
            String md5val = "task";

            parameters.put("fileMD5", md5val);
            // The stored file-name becomes the task subject, while the temp file below is still
            // named from the incoming file-name.
            parameters.put("file-name", taskSubject);
            OfficeBackupPolicy officeBackupPolicy = uploadService.getOfficeBackupPolicyForUser(cloud.getCloudId(), (String) fileProperties.get("userName"));

            parameters.put("graphUserId", graphuserId);

            try {
                // The temp file is named from the incoming file-name plus ".tmp". The last
                // argument is true here, while the mail branches pass isMail.
                tempFilePath = createFileInBackupPath(parameters, cloudName, ((String) fileProperties.get("file-name")) + ".tmp", true);
                File temp = new File(tempFilePath.getAbsolutePath());
                // File.lastModified gives milliseconds since the epoch, or 0 if the file does not
                // exist. It is stored as text.
                parameters.put("modified", String.valueOf(temp.lastModified()));
            } catch (IOException e) {
                logger.error("..error trying to create msg ..." + e.getMessage(), e);
                // A temp file that cannot be created ends the branch with status -1.
                return new UploadStatus(messageId, false, -1, 0);
            }
            // The JSON text is turned into UTF-8 bytes, the charset the task restore reads.
            InputStream inputStream = new ByteArrayInputStream(taskObject.toString().getBytes(StandardCharsets.UTF_8));


            logger.debug(tempFilePath.getAbsolutePath() + "................." + inputStream);

            Path target = Paths.get(tempFilePath.getAbsolutePath());

            try {
                // REPLACE_EXISTING overwrites the file created above. A copy failure removes the
                // temp file and ends the branch with status -1.
                Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                tempFilePath.delete();
                return new UploadStatus(messageId, false, -1, 0);
            }

            // This stream is what uploadTasks reads. The try-with-resources closes it after the
            // upload returns.
            try (FileInputStream is = new FileInputStream(tempFilePath)) {
                try {
                    String md5 = MD5Generator.generateMD5OfFile(new File(tempFilePath.getAbsolutePath()));
                    logger.debug(tempFilePath.getAbsolutePath() + "...md5 value calculation after downloadingmai..... " + md5);
                    parameters.put("fileMD5", md5);
                } catch (Exception e) {
                    logger.error("MD5 computation failed", e);
                }
                // The size is stored as text for the upload parameters and as a long for the
                // returned status.
                parameters.put("file-size", String.valueOf(Files.size(tempFilePath.toPath())));
                fileSize = Files.size(tempFilePath.toPath());
                // uploadTasks returns a status code, and only 200 counts as success below.
                int statusval = uploadTasks(parameters, is, 1, empty,
                        cloud, officeBackupPolicy);
                logger.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
                logger.debug(".....Tasks............" + parameters.get("file-size"));
                // The measured size is written back into the caller's fileProperties, so the
                // caller can read it after the call.
                fileProperties.put("file-size", parameters.get("file-size"));
                boolean isSuccess = false;
                if (statusval == 200) {
                    isSuccess = true;
                }
                // The temp file is deleted after every upload attempt, as in the mail branches.
                tempFilePath.delete();
                return new UploadStatus(messageId, isSuccess, statusval, fileSize);
            } catch (Exception e) {
                logger.error("Failed to get the file in right path!", e);
            }

            return status;
        }else if(isInPlaceArchive)
        {
            // In-place archive mail is read through Exchange Web Services, with messageId taken as
            // an EWS unique id.
            logger.debug(messageId + "..... isInPlaceArchive...." + fileProperties.get("graphUserId"));
            try {
                logger.debug(((String) fileProperties.get("file-name")) + "..... mail uppload...." + fileProperties.get("graphUserId"));

                List<String> empty = new LinkedList<>();

                String graphuserId = (String) fileProperties.get("graphUserId");

                String userMailId =(String) fileProperties.get("userMailId");
                // The token from fileProperties authenticates the ExchangeService for this user's
                // mailbox.
                String token =(String) fileProperties.get("token");
                logger.debug(".....ews token ... " + token);
                ExchangeService service = getAuthenticatedService(token, userMailId);

                logger.debug("...user mail id value ..... " + userMailId);

                EmailMessage item = null;
                try {


                    ItemId itemId = new ItemId(messageId);
                    // bind fetches the item from the server. If it fails, the catch below decides
                    // whether to retry.
                    item = EmailMessage.bind(service, itemId);
                } catch (Exception e) {
                    logger.error("...unable to get mail.... " + e.getMessage());
                    try {
                        // A message containing "401" returns status 401 with size 0 and no retry.
                        // If the exception has no message, contains throws and the inner catch
                        // returns 234 without retrying.
                        if(e.getMessage().contains("401"))
                        {
                            logger.debug("...ews401...");
                            return new UploadStatus(messageId, false, 401, 0);
                        }
                        logger.debug("...wait and retry failed mails..." + fileProperties.get("file-path") + "...subj..." + fileProperties.get("file-name"));
                        // Waits 60 seconds and binds once more. A second failure returns 234 with
                        // size 0.
                        Thread.sleep(60000);
                        ItemId itemId = new ItemId(messageId);
                        item = EmailMessage.bind(service, itemId);
                    } catch (Exception ee) {
                        logger.error("...unable to get mail.... " + e.getMessage());
                        return new UploadStatus(messageId, false, 234, 0);
                    }

                }

                // Fixed text that is replaced by the real MIME hash once the temp file is written.
                String md5= "mail";

                try {
                    parameters.put("fileMD5", md5);
                } catch (Exception e) {
                    logger.error("MD5 computation failed", e);
                }
                // The stored file-name becomes the mail subject, overriding the value copied from
                // fileProperties.
                parameters.put("file-name", item.getSubject());
                logger.debug("....itemmessage ..... " + item.getSubject());


                // The EWS id of the bound item is stored so the upload can refer to the mail by
                // its server id.
                parameters.put("ewsId",item.getId().getUniqueId());
                parameters.put("subject",item.getSubject());
                // On a non-String object, StringUtils.isEmpty is true only for null, so this is a
                // null check on the sender.
                if (!StringUtils.isEmpty(item.getFrom())) {
                    // The sender is stored both as plain name and address strings and as an
                    // OutlookEmailAddress object for the structured form.
                    parameters.put("from",item.getFrom().getName());
                    parameters.put("fromAddr",item.getFrom().getAddress());
                    OutlookEmailAddress senderEmail = new OutlookEmailAddress();
                    senderEmail.setAddress(item.getFrom().getAddress());
                    senderEmail.setName(item.getFrom().getName());
                    parameters.put("fromEmailAddress",senderEmail);
                }
                parameters.put("bodyContent",item.getBody().toString());

                String cccRecipients = "";
                String ccRecipientsAddr = "";
                List<OutlookEmailAddress> ccMails=new ArrayList<>();

                // Names and addresses are joined in the same order. For example, Cc recipients N1
                // <a1> and N2 <a2> give "N1,N2" and "a1,a2", plus a list of two
                // OutlookEmailAddress objects.
                StringJoiner emailAddressSJ = new StringJoiner(",");
                StringJoiner emailNameSJ = new StringJoiner(",");
                // With no Cc collection, both strings stay empty and the list stays empty, but all
                // three keys are still written.
                if (!StringUtils.isEmpty(item.getCcRecipients())) {
                    List<EmailAddress> ccList = item.getCcRecipients().getItems();
                    for(EmailAddress ccRec:ccList) {
                        emailNameSJ.add(ccRec.getName());
                        emailAddressSJ.add(ccRec.getAddress());
                        OutlookEmailAddress ccEmail = new OutlookEmailAddress();
                        ccEmail.setAddress(ccRec.getAddress());
                        ccEmail.setName(ccRec.getName());
                        ccMails.add(ccEmail);

                    }
                    cccRecipients = emailNameSJ.toString();
                    ccRecipientsAddr = emailAddressSJ.toString();
                }
                parameters.put("ccRecipients",cccRecipients);
                parameters.put("ccRecipientsAddr",ccRecipientsAddr);
                parameters.put("ccRecipientsAddress",ccMails);


                List<OutlookEmailAddress> bccMails=new ArrayList<>();
                String bccRecipients = "";
                String bccRecipientsAddr = "";
                StringJoiner emailBCCAddressSJ = new StringJoiner(",");
                StringJoiner emailBCCNameSJ = new StringJoiner(",");
                // Bcc recipients are handled the same way as Cc, with empty values when there are
                // none.
                if (!StringUtils.isEmpty(item.getBccRecipients())) {
                    List<EmailAddress> bccList = item.getBccRecipients().getItems();
                    for(EmailAddress bccRec:bccList) {
                        emailBCCNameSJ.add(bccRec.getName());
                        emailBCCAddressSJ.add(bccRec.getAddress());
                        OutlookEmailAddress bccEmail = new OutlookEmailAddress();
                        bccEmail.setAddress(bccRec.getAddress());
                        bccEmail.setName(bccRec.getName());
                        bccMails.add(bccEmail);
                    }
                    bccRecipients = emailBCCNameSJ.toString();
                    bccRecipientsAddr = emailBCCAddressSJ.toString();
                }
                parameters.put("bccRecipients",bccRecipients);
                parameters.put("bccRecipientsAddr",bccRecipientsAddr);
                parameters.put("bccRecipientsAddress",bccMails);

                List<OutlookEmailAddress> toMails=new ArrayList<>();
                String toRecipients = "";
                String toRecipientsAddr = "";
                StringJoiner emailTOAddressSJ = new StringJoiner(",");
                StringJoiner emailTONameSJ = new StringJoiner(",");
                // To recipients are handled the same way, with empty values when there are none.
                if (!StringUtils.isEmpty(item.getToRecipients())) {
                    List<EmailAddress> toList = item.getToRecipients().getItems();
                    for(EmailAddress toRec:toList)
                    {
                        emailTONameSJ.add(toRec.getName());
                        emailTOAddressSJ.add(toRec.getAddress());
                        OutlookEmailAddress toRecEmail = new OutlookEmailAddress();
                        toRecEmail.setAddress(toRec.getAddress());
                        toRecEmail.setName(toRec.getName());
                        toMails.add(toRecEmail);
                    }
                    toRecipients = emailTONameSJ.toString();
                    toRecipientsAddr = emailTOAddressSJ.toString();
                }
                parameters.put("toRecipients",toRecipients);
                parameters.put("toRecipientsAddr",toRecipientsAddr);
                parameters.put("toRecipientsAddress",toMails);
                // Set from the item first. It may be forced to false below when no attachment
                // survives the filters.
                parameters.put("hasAttachments",item.getHasAttachments());

                // The policy gives the attachment size limit and the extension filter used in the
                // loop below.
                OfficeBackupPolicy officeBackupPolicy = uploadService.getOfficeBackupPolicyForUser(cloud.getCloudId(),
                        (String) fileProperties.get("userName"));

                parameters.put("graphUserId",graphuserId);

                // The sent time is formatted with the pattern dd-MMM-yyyy HH:mm:ss in the JVM
                // default locale and time zone. The key is left unset when there is no sent time.
                if(item.getDateTimeSent() != null) {
                    SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
                    String date = df2.format(item.getDateTimeSent());
                    parameters.put("sentDate", date);
                }

                logger.debug("..attachaaa.." + item.getHasAttachments());

                // Once one attachment fails the extension check, every later attachment is skipped
                // and the whole mail is rejected with 234 after the loop.
                boolean fileAllowed = true;
                List<MailAttachment> updatedAttachments = new ArrayList<>();
                if (item.getHasAttachments()) {
                    AttachmentCollection attachments = item.getAttachments();
                    // create MailAttachment objects with new file name details.
                    for (microsoft.exchange.webservices.data.property.complex.Attachment attItemAttachment
                            : attachments.getItems()) {

                        try {
                            logger.debug("... attachments available... " + attItemAttachment.getName());

                            String attachId = attItemAttachment.getId();
                            String attachname = attItemAttachment.getName();

                            // The policy limit is parsed as a long for each attachment. A
                            // non-numeric limit throws, and the catch below skips that attachment.
                            boolean skipFileBasedonSize = checkFileSize(Long.valueOf(attItemAttachment.getSize()), Long.parseLong(officeBackupPolicy.getMailMaxFileSize()));
                            logger.debug("...check skip attachments because of size ..." + skipFileBasedonSize);
                            if (skipFileBasedonSize) {
                                continue;
                            }

                            // After a rejected extension, no further checks run for the remaining
                            // attachments.
                            if (!fileAllowed) {
                                continue;
                            }

                            // The extension check runs on the raw name, before it is trimmed and
                            // before slashes are replaced.
                            boolean extcheck = checkForExtensions(attachname, officeBackupPolicy.getMailInclusionFilter(), officeBackupPolicy.getMailFilterType());


                            // Trims the name and replaces each slash with a dash, so "a/b.pdf"
                            // becomes "a-b.pdf".
                            if (!StringUtils.isEmpty(attachname)) {
                                attachname = attachname.trim();
                                if (attachname.contains("/")) {
                                    attachname = attachname.replaceAll("/", "-");
                                }
                            }

                            // A missing or blank name skips the attachment without changing
                            // fileAllowed.
                            if (StringUtils.isEmpty(attachname)) {
                                continue;
                            }

                            logger.debug(extcheck + "...EXTCHECK...." + attachname);

                            // The result of the check becomes fileAllowed. A single false
                            // therefore decides the outcome for the whole mail.
                            fileAllowed = extcheck;
                            if (!extcheck) {
                                continue;
                            }


                            // Only attachment metadata is recorded here. The attachment bytes are
                            // not fetched separately in this branch.
                            MailAttachment updatedAttachmentFile = new MailAttachment();

                            updatedAttachmentFile.setId(attItemAttachment.getId());
                            updatedAttachmentFile.setName(attItemAttachment.getName());
                            updatedAttachmentFile.setSize(attItemAttachment.getSize());
                            updatedAttachmentFile.setContentType(attItemAttachment.getContentType());

                            List<String> chunkFiles = new ArrayList<>();
                            updatedAttachmentFile.setChunkFiles(chunkFiles);
                            chunkFiles.add("checkthisvaluesomethingiswrong.txt");
                            updatedAttachmentFile.setChunkFiles(chunkFiles);
                            updatedAttachments.add(updatedAttachmentFile);

                        } catch (Exception e) {
                            logger.error("..error trying to get attach..... " + e.getMessage());
                        }
                    }//end of for loop
                    // Written only when the item reports attachments, so mails without attachments
                    // have no attachments key.
                    parameters.put("attachments", updatedAttachments);
                }

                // Rejects the whole mail when any attachment failed the extension filter, with
                // status 234 and size 0.
                if (!fileAllowed) {
                    logger.debug("...ext not allowed so exclude...");
                    return new UploadStatus(messageId, false, 234, 0);
                }

                // When every attachment was filtered out, hasAttachments is forced to false so it
                // agrees with the stored list.
                if (CollectionUtils.isEmpty(updatedAttachments)) {
                    parameters.put("hasAttachments", false);
                }

                try {
                    tempFilePath = createFileInBackupPath(parameters, cloudName, ((String) fileProperties.get("file-name")) + ".tmp", isMail);
                    File temp = new File(tempFilePath.getAbsolutePath());
                    parameters.put("modified", String.valueOf(temp.lastModified()));
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    // A temp file that cannot be created ends the branch with status -1.
                    return new UploadStatus(messageId, false, -1, 0);

                }

                logger.debug(graphuserId + "........before downloadmail........." + messageId);

                try {
                    // Loads only the id plus the raw MIME content onto the already-bound item. A
                    // load failure is logged and the code carries on.
                    PropertySet psPropset = new PropertySet(BasePropertySet.IdOnly);
                    psPropset.add(ItemSchema.MimeContent);

                    item.load(psPropset);

                }catch(Exception e2)
                {
                    logger.error("...unalbe to load email with mime content.....");
                    e2.printStackTrace();
                }


                // The raw MIME bytes of the mail become the content of the temp file.
                InputStream inputStream = new ByteArrayInputStream(item.getMimeContent().getContent());

                logger.debug(tempFilePath.getAbsolutePath() + "........after download........." + inputStream);

                Path target = Paths.get(tempFilePath.getAbsolutePath());

                try {
                    // A copy failure removes the temp file and ends the branch with status -1, as
                    // in the task branch.
                    Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e2) {
                    tempFilePath.delete();
                    return new UploadStatus(messageId, false, -1, 0);
                }

                try (FileInputStream is = new FileInputStream(tempFilePath)) {
                    try {
                        // The hash of the written MIME file replaces the fixed fileMD5 text.
                        String md5end = MD5Generator.generateMD5OfFile(new File(tempFilePath.getAbsolutePath()));
                        logger.debug(tempFilePath.getAbsolutePath() + "...md5 value calculation after downloadingmai..... " + md5end);
                        parameters.put("fileMD5", md5end);
                    } catch (Exception e3) {
                        logger.error("MD5 computation failed", e3);
                    }
                    fileSize = Files.size(tempFilePath.toPath());
                    parameters.put("file-size", String.valueOf(fileSize));
                    // The log line goes through printLogs, which takes the brevity setting from
                    // PCHelperConstant.
                    BaseController.printLogs("Going to launch read" + parameters.get("ewsId"), PCHelperConstant.isBrevityLogging());

                    // uploadMail gets the parameters, the open file stream and the same policy
                    // used for filtering.
                    int statusval = uploadMail(parameters, is, 1, empty,
                            cloud, officeBackupPolicy);
                    logger.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
                    logger.debug(".....MAILSIZEEE............" + parameters.get("file-size"));
                    fileProperties.put("file-size", parameters.get("file-size"));

                    boolean isSuccess = false;
                    if (statusval == 200) {
                        isSuccess = true;
                    }
                    // The temp file is deleted after every upload attempt.
                    tempFilePath.delete();
                    try {
                        // The EWS service is closed only on this path, after the upload has
                        // returned. A failure to close is only logged.
                        if (service != null)
                            service.close();
                    } catch (Exception es) {
                        logger.debug("...unable to close connection....");
                    }
                    return new UploadStatus(messageId, isSuccess, statusval, fileSize);

                } catch (Exception e) {
                    logger.error("Failed to get the file in right path!", e);
                }
            } catch (ClientException e) {
                logger.error("... mail not found1........." + fileProperties.get("file-name"));

                return new UploadStatus(messageId, false, 409, 0);


            }catch (ServiceLocalException se)
            {
                logger.error("... mail not found1...ServiceLocalException......" + se.getMessage());
                return new UploadStatus(messageId, false, 409, 0);
            }catch (Exception eee)
            {
                // Other exceptions are only logged when their message mentions 401. In every such
                // case the caller's status is returned below.
                if(eee.getMessage() != null && eee.getMessage().contains("401"))
                {
                    logger.error("... 401 exception...mail not found1...ServiceLocalException......" + eee.getMessage());

                }
            }
            logger.debug("....completed inplace archive ............");
            return status;
        }//Onedrive

        // Any item that is neither a contact, a task nor an in-place archive mail, and is not a
        // mail, is treated as a drive file and read through the Graph drive API.
        if (!isMail) {

            logger.debug("...onedrive backup file..");
            GraphServiceClient<Request> graphClient=getGraphClient();

            String userName = (String) fileProperties.get("userName");

            // The user is looked up by cloud id and name. Its email is needed only when no driveId
            // was supplied.
            User user = utilService.getUserInfoByName(cloud.getCloudId(), userName);




            // use the driveId from the file properties if available, otherwise look it up

            String driveIdVal ="";
            // A driveId in fileProperties takes priority. The lookup by the user's email runs only
            // when the driveId is missing or empty.
            if(fileProperties.get("driveId")!=null)
            {
                driveIdVal =(String) fileProperties.get("driveId");
            }

            logger.debug("...onedrivedriveid1.." + driveIdVal);

            String driveId ="";
            if(StringUtils.isEmpty(driveIdVal))
            {
                driveId  =getDriveIdForUserMailId(user.getEmailId());
            }else
            {
                driveId = driveIdVal;
            }
            logger.debug("...onedrivedriveid2.." + driveId);
            Date lastModifiedDateTime = null;
            InputStream inputStream = null;
            DriveItemContentStreamRequestBuilder content = null;
            String fileName = (String) fileProperties.get("file-name");
            try {
                // A file with this exact name, compared ignoring case, is recorded as a malware
                // failure with reason code 403 and returns 409 without any download.
                if ("$$%^&malarefile.txt".equalsIgnoreCase(fileName)) {
                    saveFailedFilesReason(cloud.getCloudId(), userName, 403, fileName, (String) fileProperties.get("file-path"), "malwareDetected", deviceUUID, "ONEDRIVE", batchId);
                    return new UploadStatus(messageId, false, 409, 0);
                }
                logger.debug("...onedrive backup file1..");
                // Requests the content stream of the drive item identified by driveId and
                // messageId.
                content = graphClient.drives(driveId).items(messageId).content();
                inputStream = content.buildRequest().get();

                logger.debug(messageId + "...onedrive backup file2......."  + inputStream);
                // A null stream is retried once. If it is still null, it is replaced by a stream
                // of three spaces, so a 3-byte file is uploaded.
                if (inputStream == null) {
                    logger.debug("...retry one more time...." + messageId);
                    content = graphClient.drives(driveId).items(messageId).content();
                    inputStream = content.buildRequest().get();
                    logger.debug(messageId + "...onedrive backup file2 after retry......." + inputStream);
                    if(inputStream==null)
                    {
                        logger.debug("..stream is null so create zero kb file...");
                        inputStream = IOUtils.toInputStream("   ");
                    }
                }

            } catch (GraphServiceException e) {
                logger.error("....unable to get drive .... " + e.getResponseCode());
                if (e.getResponseCode() == 403) {
                    logger.debug(e.getError().error.message+ ".....check for maleware..." + e.getError().error.code);
                    // A 403 whose Graph error code is malwareDetected is recorded as a malware
                    // failure and returns 409.
                    if (e.getError() != null && e.getError().error != null && !StringUtils.isEmpty(e.getError().error.code) && "malwareDetected".equalsIgnoreCase(e.getError().error.code)) {
                        saveFailedFilesReason(cloud.getCloudId(), userName, 403, fileName, (String) fileProperties.get("file-path"), "malwareDetected", deviceUUID, "ONEDRIVE", batchId);
                        return new UploadStatus(messageId, false, 409, 0);
                    }
                }

                // For 429 or 401 the thread waits two minutes, but no second request is made. The
                // stream stays null, the copy below fails, and -1 is returned.
                if (e.getResponseCode() == 429 || e.getResponseCode() == 401) {
                    logger.debug(".... retry .. after 2 mins.. ");
                    try {
                        Thread.sleep(120000);
                    } catch (InterruptedException ie) {

                    }
                } else if (e.getResponseCode() == 403) {
                    // Any other 403 puts the user on the block list through saveBlackListUser and
                    // returns 403.
                    saveBlackListUser(cloud, userName);
                    return new UploadStatus(messageId, false, 403, 0);
                } else if (e.getResponseCode() == 404) {
                    // A 404 is retried with the same drive and item ids, after the same malware
                    // name check. A GraphServiceException on this retry returns 555.
                    try {
                        logger.debug(driveId + "...retry 404 driveid.." + messageId);

                        if ("$$%^&malarefile.txt".equalsIgnoreCase(fileName)) {
                            saveFailedFilesReason(cloud.getCloudId(), userName, 403, fileName, (String) fileProperties.get("file-path"), "malwareDetected", deviceUUID, "ONEDRIVE", batchId);
                            return new UploadStatus(messageId, false, 409, 0);
                        }
                        logger.debug(driveId + "...onedrive backup file1 retry.." + messageId);
                        content = graphClient.drives(driveId).items(messageId).content();
                        inputStream = content.buildRequest().get();
                        logger.debug(messageId + "...onedrive backup file2......." + inputStream);
                        if (inputStream == null) {
                            logger.debug("...retry one more time...." + messageId);
                            content = graphClient.drives(driveId).items(messageId).content();
                            inputStream = content.buildRequest().get();
                            logger.debug(messageId + "...onedrive backup file2 after retry......." + inputStream);
                        }

                    } catch (GraphServiceException ee) {
                        logger.debug(ee.getResponseCode() + "...unable to get file...." + messageId);
                        return new UploadStatus(messageId, false, 555, 0);
                    }
                }
            } catch (ClientException ee) {
                // On a ClientException, waits via sleep5sec, builds a new Graph client and tries
                // once more. Exceptions from this retry are not caught here, so they propagate to
                // the caller.
                sleep5sec();


                graphClient=getGraphClient();

                logger.debug("...onedrive backup file1..");
                content = graphClient.drives(driveId).items(messageId).content();
                inputStream = content.buildRequest().get();

                logger.debug("...onedrive backup file2..");

            }

            try {
                // System.currentTimeMillis is inserted before ".tmp", so repeated downloads of a
                // file named report.docx get different temp names of the form report.docx + millis
                // + ".tmp".
                tempFilePath = createFileInBackupPath(parameters, cloudName, ((String) fileProperties.get("file-name")) + System.currentTimeMillis() + ".tmp", isMail);
                File temp = new File(tempFilePath.getAbsolutePath());
                parameters.put("modified", String.valueOf(temp.lastModified()));
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                return new UploadStatus(messageId, false, -1, 0);
            }


            logger.debug(tempFilePath.getAbsolutePath() + "................." + inputStream);

            Path target = Paths.get(tempFilePath.getAbsolutePath());

            // The temp file must already exist after createFileInBackupPath. If it does not,
            // nothing is copied and -1 is returned.
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                logger.error("....unable to download file....");
                return new UploadStatus(messageId, false, -1, 0);
            }
            try {
                // Any copy failure, including a null stream after a 429 or 401 wait, closes the
                // stream and returns -1.
                Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                inputStream.close();
            } catch (Exception e) {
                logger.error("....unable to download file....");
                IOUtils.closeQuietly(inputStream);
                return new UploadStatus(messageId, false, -1, 0);
            }


            List<String> empty = new LinkedList<>();

            try (FileInputStream is = new FileInputStream(tempFilePath)) {
                try {
                    // The MD5 here is the hash of the downloaded content. It replaces nothing
                    // earlier, since this branch sets no fixed fileMD5 first.
                    String md5 = MD5Generator.generateMD5OfFile(new File(tempFilePath.getAbsolutePath()));
                    logger.debug(tempFilePath.getAbsolutePath() + "...md5 value calculation after downloading..... " + md5);
                    parameters.put("fileMD5", md5);
                } catch (Exception e) {
                    logger.error("MD5 computation failed", e);
                }
                fileSize = Files.size(tempFilePath.toPath());
                parameters.put("file-size", String.valueOf(Files.size(tempFilePath.toPath())));

                // Replaces the string set earlier with the raw Long from fileProperties. A value
                // of another type throws ClassCastException, which the catch below turns into the
                // caller's status.
                parameters.put("o365LastModifiedTime", (Long) fileProperties.get("o365LastModifiedTime"));
                logger.debug("Going to launch read ss..." + fileProperties.get("o365LastModifiedTime"));
                // The general upload call is used for drive files instead of uploadMail, and no
                // policy is passed.
                int statusval = upload(parameters,
                        is, 1, empty, cloud);
                logger.debug("^^^^^^^^^^^^^^^^^^^^status for onedrive^^^^^^^^^^^^^^^^^^^^^" + statusval);
                boolean isSuccess = false;
                if (statusval == 200) {
                    isSuccess = true;
                }

                // The temp file is deleted after every upload attempt, whether or not it returned
                // 200.
                if (tempFilePath.exists()) {
                    tempFilePath.delete();
                }
                inputStream.close();
                content = null;
                return new UploadStatus(messageId, isSuccess, statusval, fileSize);

            } catch (Exception e) {
                // A failure while hashing or uploading returns the caller's status, and the temp
                // file is left in place.
                logger.error("Failed to get the file in right path!", e);
                return status;
            }
        }


        // Regular mail is read through the Graph SDK, its id is translated to an EWS id, its
        // attachments are fetched to the chunk path, and then the full message content is
        // uploaded.
        try {
            logger.debug(((String) fileProperties.get("file-name")) + "..... mail uppload...." + fileProperties.get("graphUserId"));

            List<String> empty = new LinkedList<>();
            GraphServiceClient<Request> graphClient=getGraphClient();

            String graphuserId = (String) fileProperties.get("graphUserId");


            Message message = null;

            // Allows up to five fetch attempts with 3 seconds between failures. For example, if
            // the first four attempts fail, each one continues the loop. The fifth failure makes
            // count equal 5 and falls through with message still null, which returns 234.
            int count =0;
            int maxTries =5;
            while(true) {
                try {
                    logger.debug(messageId + "...trying for time..." + count + "..." + maxTries);

                    message = graphClient.users(graphuserId).messages(messageId).buildRequest().get();

                } catch (Exception ex) {
                    logger.error("...retry error new...." + ex.getMessage());
                    // Graph not-found codes for the item end the retries at once with 555 and size
                    // 0.
                    if(ex!=null && !StringUtils.isEmpty(ex.getMessage()) && (ex.getMessage().contains("Error code: ErrorItemNotFound") || ex.getMessage().contains("Error code: ResourceNotFound")))
                    {
                        return new UploadStatus(messageId, false, 555, 0);
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {

                    }
                    logger.error(graphuserId + "..slept for 3 secs ....unable to get mail general.... " + messageId);
                    // A fresh Graph client is built after every failed attempt before the next
                    // try.
                    graphClient = getGraphClient();
                    if (++count == maxTries) {

                    } else {
                        continue;
                    }
                }
                // A null message, whether returned directly or left after five failures, returns
                // 234. Any non-null message leaves the loop.
                if (message == null) {
                    return new UploadStatus(messageId, false, 234, 0);
                } else {
                    break;
                }

            }
            // Fixed text that is later replaced by the attachment name and then by the hash of the
            // message file.
            String md5 = "mail";

            try {
                parameters.put("fileMD5", md5);
            } catch (Exception e) {
                logger.error("MD5 computation failed", e);
            }

            String subject = message.subject;
            // A null or empty subject is stored as "(No subject)", which then becomes the stored
            // file-name.
            if(StringUtils.isEmpty(subject))
            {
                subject ="(No subject)";
            }

            logger.debug(".....Subject....." + subject);

            parameters.put("file-name", subject);

            LinkedList<String> inputIdsList = new LinkedList<String>();
            // Asks Graph to convert the REST id of the message to its EWS id.
            ExchangeIdFormat sourceIdType = ExchangeIdFormat.REST_ID;
            ExchangeIdFormat targetIdType = ExchangeIdFormat.EWS_ID;
            inputIdsList.add(messageId);
            // Build request
            UserTranslateExchangeIdsParameterSet exchangeIdsParameterSet = new UserTranslateExchangeIdsParameterSet();
            exchangeIdsParameterSet.inputIds = inputIdsList;
            exchangeIdsParameterSet.targetIdType = targetIdType;
            exchangeIdsParameterSet.sourceIdType = sourceIdType;

            UserTranslateExchangeIdsCollectionPage translatedIdsPage = graphClient.users(graphuserId).translateExchangeIds(exchangeIdsParameterSet).buildRequest().post();
            List<ConvertIdResult> convertedIdPages = translatedIdsPage.getCurrentPage();

            String ewsId = "";
            // Only one id is sent, so one result is expected. If several come back the last one
            // wins, and if none do, ewsId stays empty.
            for(ConvertIdResult convertIdResult : convertedIdPages)
            {
                logger.debug(inputIdsList.size() + "...converted ewsidsss ...." + convertIdResult.targetId);
                ewsId = convertIdResult.targetId;
            }



            parameters.put("ewsId",ewsId);
            parameters.put("subject",subject);
            if (message.from != null) {
                parameters.put("from",message.from.emailAddress.name);
                parameters.put("fromAddr",message.from.emailAddress.address);
                OutlookEmailAddress senderEmail = new OutlookEmailAddress();
                senderEmail.setAddress(message.from.emailAddress.address);
                senderEmail.setName(message.from.emailAddress.name);
                parameters.put("fromEmailAddress",senderEmail);
            }
            // receivedDateTime and sentDateTime are stored as epoch milliseconds, unlike the
            // formatted sentDate below.
            parameters.put("bodyContent",message.body.content);
            parameters.put("receivedDateTime",message.receivedDateTime.toInstant().toEpochMilli());
            // On a non-String object, StringUtils.isEmpty is a null check, so sentDateTime is
            // stored only when present.
            if(!StringUtils.isEmpty(message.sentDateTime)) {

                parameters.put("sentDateTime", message.sentDateTime.toInstant().toEpochMilli());
            }
            String cccRecipients = "";
            String ccRecipientsAddr = "";
            List<OutlookEmailAddress> ccMails=new ArrayList<>();
            if (message.ccRecipients != null) {


                try {
                    // String.valueOf turns a null name into the text "null". An exception in the
                    // stream, such as a recipient with no emailAddress, leaves the joined string
                    // empty.
                    cccRecipients = message.ccRecipients.stream().map(a -> String.valueOf(a.emailAddress.name))
                            .collect(Collectors.joining(","));
                } catch (Exception e) {
                }


                try {
                    ccRecipientsAddr = message.ccRecipients.stream().map(a -> String.valueOf(a.emailAddress.address))
                            .collect(Collectors.joining(","));

                } catch (Exception e) {
                }

                // Builds the structured Cc list in the same order as the joined strings.
                for (Recipient ccRec : message.ccRecipients) {

                    OutlookEmailAddress ccEmail = new OutlookEmailAddress();
                    ccEmail.setAddress(ccRec.emailAddress.address);
                    ccEmail.setName(ccRec.emailAddress.name);
                    ccMails.add(ccEmail);
                }

            }
            parameters.put("ccRecipients",cccRecipients);
            parameters.put("ccRecipientsAddr",ccRecipientsAddr);
            parameters.put("ccRecipientsAddress",ccMails);


            List<OutlookEmailAddress> bccMails=new ArrayList<>();
            List<Recipient> bccRecipientsCol = message.bccRecipients;
            String bccRecipients = "";
            String bccRecipientsAddr = "";

            // Bcc recipients follow the same joining rules as Cc, with empty strings and an empty
            // list when absent.
            if (bccRecipientsCol != null) {
                try {
                    bccRecipients = bccRecipientsCol.stream().map(a -> String.valueOf(a.emailAddress.name))
                            .collect(Collectors.joining(","));
                } catch (Exception e) {
                }

                try {
                    bccRecipientsAddr = bccRecipientsCol.stream().map(a -> String.valueOf(a.emailAddress.address))
                            .collect(Collectors.joining(","));
                } catch (Exception e) {
                }

                for (Recipient bccRec : bccRecipientsCol) {

                    OutlookEmailAddress bccEmail = new OutlookEmailAddress();
                    bccEmail.setAddress(bccRec.emailAddress.address);
                    bccEmail.setName(bccRec.emailAddress.name);
                    bccMails.add(bccEmail);
                }

            }
            parameters.put("bccRecipients",bccRecipients);
            parameters.put("bccRecipientsAddr",bccRecipientsAddr);
            parameters.put("bccRecipientsAddress",bccMails);

            List<OutlookEmailAddress> toMails=new ArrayList<>();
            List<Recipient> toRecipientsCol = message.toRecipients;
            String toRecipients = "";
            String toRecipientsAddr = "";

            // To recipients follow the same joining rules, with empty values when absent.
            if (toRecipientsCol != null) {
                try {
                    toRecipients = toRecipientsCol.stream().map(a -> String.valueOf(a.emailAddress.name))
                            .collect(Collectors.joining(","));
                } catch (Exception e) {
                }

                try {
                    toRecipientsAddr = toRecipientsCol.stream().map(a -> String.valueOf(a.emailAddress.address))
                            .collect(Collectors.joining(","));

                } catch (Exception e) {

                }
                for (Recipient toRec : toRecipientsCol) {

                    OutlookEmailAddress toEmail = new OutlookEmailAddress();
                    toEmail.setAddress(toRec.emailAddress.address);
                    toEmail.setName(toRec.emailAddress.name);
                    toMails.add(toEmail);
                }
            }
            parameters.put("toRecipients",toRecipients);
            parameters.put("toRecipientsAddr",toRecipientsAddr);
            parameters.put("toRecipientsAddress",toMails);
            // booleanValue assumes Graph returned hasAttachments. It may be forced to false below
            // after filtering.
            parameters.put("hasAttachments",message.hasAttachments.booleanValue());


            OfficeBackupPolicy officeBackupPolicy = uploadService.getOfficeBackupPolicyForUser(cloud.getCloudId(),
                    (String) fileProperties.get("userName"));

            parameters.put("graphUserId",graphuserId);

            if(message.sentDateTime != null && message.sentDateTime.toInstant() != null) {
                SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
                // SimpleDateFormat.format accepts a Number as epoch milliseconds, so the long is
                // formatted in the JVM default time zone and locale.
                String date = df2.format(message.sentDateTime.toInstant().toEpochMilli());
                parameters.put("sentDate", date);
            }

            logger.debug("..attachaaa.." + message.hasAttachments);

            // The directory for attachment downloads is derived from the device, cloud and batch,
            // and is passed to downloadAttachment1.
            String chunkPath = getUploadFilePath(deviceUUID,cloudName,batchId);

            boolean fileAllowed = true;
            List<MailAttachment> updatedAttachments = new ArrayList<>();
            if (message.hasAttachments != null && message.hasAttachments) {
                // Only the current page of the attachment collection is read.
                AttachmentCollectionPage attachmentPage = graphClient.users(graphuserId).messages(messageId).attachments().buildRequest().get();
                if (attachmentPage != null) {

                    List<Attachment> listAttachments = attachmentPage.getCurrentPage();
                    if (!CollectionUtils.isEmpty(listAttachments)) {
                        // create MailAttachment objects with new file name details.
                        for (Attachment attachment
                                : listAttachments) {
                            try {

                                Attachment attachmentObj=null;
                                // Retries every 5 seconds on ClientException, up to five tries,
                                // until the attachment object is returned. Other exceptions, and
                                // the null object left after five failed tries, skip this
                                // attachment through the catch below.
                                int retryAttach = 0;
                                do {
                                    try {
                                        attachmentObj = graphClient.users(graphuserId).messages(messageId).attachments(attachment.id).buildRequest().get();
                                    } catch (ClientException ee) {
                                        logger.error("..error trying to  get attachment obj wait for 5 secs....");
                                        Thread.sleep(5000);
                                        attachmentObj = null;
                                    }
                                } while (attachmentObj == null && ++retryAttach < 5);

                                logger.debug("... attachments available... " + attachmentObj.id);

                                String attachId = attachmentObj.id;
                                String attachname = attachmentObj.name;

                                // The size from the listing entry is narrowed with intValue before
                                // being compared with the policy limit.
                                boolean skipFileBasedonSize = checkFileSize(Long.valueOf(attachment.size.intValue()), Long.parseLong(officeBackupPolicy.getMailMaxFileSize()));
                                logger.debug("...check skip attachments because of size ..." + skipFileBasedonSize);
                                if (skipFileBasedonSize) {
                                    continue;
                                }


                                // After one extension rejection, the remaining attachments are
                                // skipped and the mail is rejected after the loop.
                                if(!fileAllowed)
                                {
                                    continue;
                                }

                                // The extension check runs on the name before trimming and before
                                // slashes are replaced.
                                boolean extcheck = checkForExtensions(attachname, officeBackupPolicy.getMailInclusionFilter(), officeBackupPolicy.getMailFilterType());


                                // Slashes become dashes before the name is passed to
                                // downloadAttachment1, so "a/b.pdf" is saved as "a-b.pdf".
                                if (!StringUtils.isEmpty(attachname)) {
                                    attachname = attachname.trim();
                                    if (attachname.contains("/")) {
                                        attachname = attachname.replaceAll("/", "-");
                                    }
                                }

                                if (StringUtils.isEmpty(attachname)) {
                                    continue;
                                }

                                logger.debug(extcheck + "...EXTCHECK...." + attachname);

                                fileAllowed = extcheck;
                                if (!extcheck) {
                                    continue;
                                }

                                String downloadedNameobj = null;
                                // Retries every 5 seconds, up to five tries, while
                                // downloadAttachment1 throws a ClientException or returns an
                                // empty result.
                                int retryDownload = 0;
                                do {
                                    try {
                                        downloadedNameobj = downloadAttachment1(accessToken, attachId, attachname, graphuserId, messageId,chunkPath,cloudName);

                                    } catch (ClientException ee) {
                                            logger.error("..error trying to  get downloadedNameobj obj wait for 5 secs....");
                                            Thread.sleep(5000);
                                            downloadedNameobj = null;
                                        }
                                } while (StringUtils.isEmpty(downloadedNameobj) && ++retryDownload < 5);
                                logger.debug(downloadedNameobj + "........attachu1.........");

                                // The result has the form name~~path; for example, "x1~~p1" splits
                                // into "x1" and "p1". A result without "~~", such as the empty
                                // one left after five failed tries, throws on the split or on
                                // nameAndPath[1], and the catch skips this attachment.
                                String[] nameAndPath = downloadedNameobj.split("~~");
                                String downloadedName = nameAndPath[0];
                                String fsPath = nameAndPath[1];
                                logger.debug(downloadedNameobj + "........attachu........." + downloadedName);

                                MailAttachment updatedAttachmentFile = new MailAttachment();

                                // copyProperties copies every matching bean property first. The
                                // explicit sets then fix id, name, size and content type from the
                                // listing entry.
                                BeanUtils.copyProperties(attachment, updatedAttachmentFile);
                                updatedAttachmentFile.setId(attachment.id);
                                updatedAttachmentFile.setName(attachment.name);
                                updatedAttachmentFile.setSize(attachment.size);
                                updatedAttachmentFile.setContentType(attachment.contentType);

                                List<String> chunkFiles = new ArrayList<>();
                                updatedAttachmentFile.setChunkFiles(chunkFiles);
                                // The downloaded name is recorded as the single chunk file for
                                // this attachment.
                                chunkFiles.add(downloadedName);
                                updatedAttachmentFile.setChunkFiles(chunkFiles);
                                updatedAttachments.add(updatedAttachmentFile);

                                // fileMD5 briefly holds the last downloaded attachment name, until
                                // the message file hash replaces it below.
                                parameters.put("fileMD5", downloadedName);

                            } catch (Exception e) {
                                logger.error("..error trying to get attach..... " + e.getMessage());
                            }
                    }//end of for loop
                    parameters.put("attachments", updatedAttachments);
                    }
                }
            }

            // Rejects the whole mail with 234 when any attachment failed the extension filter.
            if(!fileAllowed)
            {
                logger.debug("...ext not allowed so exclude...");
                return new UploadStatus(messageId, false, 234, 0);
            }
            // Forces hasAttachments to false when every attachment was skipped, so the flag
            // matches the stored list.
            if (CollectionUtils.isEmpty(updatedAttachments)) {
                parameters.put("hasAttachments", false);
            }

            try {
                // The temp file is named from the incoming file-name, not the subject. Mails that
                // share a file-name share a path, and REPLACE_EXISTING overwrites it.
                tempFilePath = createFileInBackupPath(parameters, cloudName, ((String) fileProperties.get("file-name")) + ".tmp", isMail);
                File temp = new File(tempFilePath.getAbsolutePath());
                parameters.put("modified", String.valueOf(temp.lastModified()));
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                return new UploadStatus(messageId, false, -1, 0);

            }

            logger.debug(graphuserId + "........before downloadmail........." + messageId);


            // downloadMail returns the raw content of the message for this user and message id.
            InputStream inputStream = downloadMail(graphuserId,messageId);


            logger.debug(tempFilePath.getAbsolutePath() + "........after download........." + inputStream);

            Path target = Paths.get(tempFilePath.getAbsolutePath());

            // If the temp file is missing, -1 is returned. Otherwise the content is copied over
            // it, and a copy failure closes the download stream, removes the temp file and
            // returns -1.
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                logger.error("....unable to download file....");
                return new UploadStatus(messageId, false, -1, 0);
            } else {

                try {
                    Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    IOUtils.closeQuietly(inputStream);
                    tempFilePath.delete();
                    return new UploadStatus(messageId, false, -1, 0);
                }

            }


            try(FileInputStream is = new FileInputStream(tempFilePath)) {
                try {
                    // The hash of the message file replaces whatever fileMD5 held from the
                    // attachment loop.
                    String md5end = MD5Generator.generateMD5OfFile(new File(tempFilePath.getAbsolutePath()));
                    logger.debug(tempFilePath.getAbsolutePath() + "...md5 value calculation after downloadingmai..... " + md5end);
                    parameters.put("fileMD5", md5end);
                } catch (Exception e) {
                    logger.error("MD5 computation failed", e);
                }
                fileSize = Files.size(tempFilePath.toPath());
                parameters.put("file-size", String.valueOf(fileSize));
                logger.debug("Going to launch read" + parameters.get("ewsId"));
                // uploadMail reads the open file stream and gets the same policy used for
                // filtering the attachments.
                int statusval = uploadMail(parameters, is, 1, empty,
                        cloud, officeBackupPolicy);
                logger.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
                logger.debug(".....MAILSIZEEE............" + parameters.get("file-size"));
                fileProperties.put("file-size", parameters.get("file-size"));

                boolean isSuccess = false;
                if (statusval == 200) {
                    isSuccess = true;
                }

                // The temp file is deleted and the download stream closed after every upload
                // attempt, whether or not it returned 200.
                if (tempFilePath.exists()) {
                    tempFilePath.delete();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                return new UploadStatus(messageId, isSuccess, statusval, fileSize);

            } catch (Exception e) {
                // A failure while hashing or uploading closes the download stream, removes the
                // temp file and falls through to return the caller's status.
                logger.error("Failed to get the file in right path!", e);
                IOUtils.closeQuietly(inputStream);
                tempFilePath.delete();
            }
        }catch(ClientException e)
        {
            // A ClientException from the Graph calls in this branch, such as the id translation,
            // is reported as 409 with size 0.
            logger.error(e.getMessage() +  "... mail not found1........." + fileProperties.get("file-name"));

            return new UploadStatus(messageId, false, 409, 0);


        }
        // Reached only when a branch catches an exception without returning, and it gives back the
        // status the caller passed in.
        return status;

    }

	/*
	 * Backs up Microsoft 365 items for a cloud account: it reads a contact and its photo through the
	 * Graph client, writes a payload to a temporary file, hashes it and passes it to uploadContacts,
	 * then reports the outcome as an UploadStatus. Attachments are streamed over OkHttp into a chunk
	 * folder, renamed to their MD5 and reduced to a "name~~fsPath" string that callers split on "~~".
	 * The parameters map is shared mutable state: each step adds keys such as fileMD5, file-size and
	 * attachments that the upload reads later. Helpers filter files by extension and size, parse Graph
	 * date objects, and record failed files and blacklisted users through UtilService.
	 */
	/**
	 * Spring component bridging cloud backup storage and the Graph API; the methods here are private
	 * helpers that build upload parameters and local files.
	 */
	/**
	 * Builds the upload for one contact, where messageId is the contact id. It returns a fresh
	 * UploadStatus when the upload runs, a failure with code -1 when the temp file cannot be
	 * created or written, or the passed-in status if the temp file cannot be read or uploaded.
	 */
	private UploadStatus downloadContacts(Map<String, Object> fileProperties,
			 Cloud cloud, Map<String, Object> parameters, 
			 String batchId, String deviceUUID, String messageId, 
			 String cloudName,File tempFilePath, String accessToken, UploadStatus status) {
		logger.debug("...inside contacts...... ");
		logger.debug(messageId + "..... contacts uppload...." + fileProperties.get("graphUserId"));
		GraphServiceClient<Request> graphClient =  getGraphClient();
		String graphuserId = (String) fileProperties.get("graphUserId");

		// Fetched outside any try, so a Graph failure on the contact itself propagates to the
		// caller instead of being logged.
		Contact contact = graphClient.users(graphuserId)
				.contacts(messageId).buildRequest().get();
		try {
		
			// A missing photo ends this block early; the catches below log it and the contact is
			// still uploaded without attachments.
			ProfilePhoto profilePhoto = graphClient.users(graphuserId)
					.contacts(messageId).photo().buildRequest().get();
			List<MailAttachment> updatedAttachments = new ArrayList<>();

			if (profilePhoto != null) {
				String chunkPath = getUploadFilePath(deviceUUID, cloudName, batchId);
				logger.debug("... profilePhoto available... " + profilePhoto.id);
				
				String attachId=profilePhoto.id;
				String attachname = "photo";
				String downloadedNameobj = downloadPhoto(accessToken, attachId,
						attachname, graphuserId, messageId, chunkPath, cloudName);
				logger.debug(downloadedNameobj + "........attachu1.........");
				// downloadPhoto returns "name~~fsPath"; a result without "~~" makes nameAndPath[1]
				// throw, which the generic Exception catch logs.
				String nameAndPath[] = downloadedNameobj.split("~~");
				String downloadedName = nameAndPath[0];
				String fsPath = nameAndPath[1];
				logger.debug(downloadedNameobj + "........attachu........."
						+ downloadedName);
				MailAttachment updatedAttachmentFile = new MailAttachment();
				updatedAttachmentFile.setId(attachId);
				updatedAttachmentFile.setName(attachname);

				List<String> chunkFiles = new ArrayList<>();
				updatedAttachmentFile.setChunkFiles(chunkFiles);

				chunkFiles.add(downloadedName);
				updatedAttachmentFile.setChunkFiles(chunkFiles);
				updatedAttachments.add(updatedAttachmentFile);

				parameters.put("fileMD5", downloadedName);
				parameters.put("hasAttachments", true);
			}
			// Set whether or not a photo exists, so the upload always finds an attachments list,
			// possibly empty.
			parameters.put("attachments", updatedAttachments);
		} 
		catch (Error eee) {
			logger.error(".. no photo available");
		} catch (GraphServiceException ee) {
			if (ee.getResponseCode() == 404) {
				// a contact without a photo is not an error
			} else {
				logger.error("...error trying to download photo....."
						+ ee.getMessage());
			}
		} catch (Exception eee) {
			logger.error(".. excno photo available" + eee.getMessage());
		} 
		logger.debug(".....contacts after...." + fileProperties.get("userName"));
		List<String> empty = new LinkedList<String>();

		String md5val="contact";
		// Placeholder hash; it stays "contact" only if the MD5 computation below fails, and it
		// replaces any photo name set above.
		parameters.put("fileMD5", md5val);
		parameters.put("file-name", contact.displayName);
		logger.debug(contact.displayName + "...disp..." + contact.mobilePhone);
		parameters.put("contactMobile", contact.mobilePhone);
		parameters.put("contactAddrStreet", contact.homeAddress.street);
		parameters.put("contactAddrCity", contact.homeAddress.city);
		parameters.put("contactAddrState", contact.homeAddress.state);
		parameters
				.put("contactAddrCountry", contact.homeAddress.countryOrRegion);
		parameters.put("contactAddrPostalCode",
				contact.homeAddress.postalCode);

		OfficeBackupPolicy officeBackupPolicy = uploadService.getOfficeBackupPolicyForUser(
				cloud.getCloudId(),
				(String) fileProperties.get("userName"));
		parameters.put("graphUserId", graphuserId);

		try {
			// The temp name comes from fileProperties' file-name plus ".tmp"; deleting and
			// recreating it guarantees an empty file whose lastModified becomes the "modified"
			// parameter.
			tempFilePath = createFileInBackupPath(
					parameters,
					cloudName,
					(String) fileProperties.get("file-name") + ".tmp", true);
			File temp = new File(tempFilePath.getAbsolutePath());
			if (temp.exists()) {
				temp.delete();
			}
			temp.createNewFile();
			parameters.put("modified", String.valueOf(temp.lastModified()));
		} catch (IOException e) {
			logger.error(
					"error trying to create new files " + e.getMessage(), e);
			return new UploadStatus(messageId, false, -1, 0);
		}

		// The payload written is the contact as Graph's JSON.
		String contactJson = graphClient.getSerializer().serializeObject(contact);
		logger.debug("...json-string ... " + contactJson);
		InputStream inputStream = new ByteArrayInputStream(contactJson.getBytes(StandardCharsets.UTF_8));
		logger.debug(tempFilePath.getAbsolutePath() + "................."
				+ inputStream);
		Path target = Paths.get(tempFilePath.getAbsolutePath());
		try {
			// A failed copy fails the contact, so no empty file is hashed and uploaded.
			Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.error("error trying to write the contact " + e.getMessage(), e);
			return new UploadStatus(messageId, false, -1, 0);
		}

		// The stream handed to uploadContacts is closed by try-with-resources only after the
		// upload call returns.
		try (FileInputStream is = new FileInputStream(tempFilePath)) {
			try {
				String md5 = MD5Generator.generateMD5OfFile(new File(
						tempFilePath.getAbsolutePath()));
				logger.debug(tempFilePath.getAbsolutePath()
						+ "...md5 value calculation after downloadingmai..... "
						+ md5);
				parameters.put("fileMD5", md5);
			} catch (Exception e) {
				logger.error("MD5 computation failed", e);
			}
			long fileSize = Files.size(tempFilePath.toPath());

			parameters.put("file-size", String.valueOf(fileSize));
			int statusval = uploadContacts(parameters, is, 1, empty,
					cloud, officeBackupPolicy);

			logger.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
			logger.debug(".....Contacts............"
					+ parameters.get("file-size"));
			fileProperties.put("file-size", parameters.get("file-size"));
			boolean isSuccess=false;
			// Only HTTP 200 counts as success; any other code is still carried in the returned
			// UploadStatus.
			if(statusval==200)
			{
				isSuccess=true;
			}
			return new UploadStatus(messageId,
			 isSuccess, statusval, fileSize);
		}catch (Exception e) {
			logger.error(
					"Failed to get the file in right path!", e);
		}
		return status;
	}

	/**
	 * Blocks the calling thread for 5 seconds; an interrupt ends the wait early and is only
	 * printed.
	 */
	private void sleep5sec() {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the failure details into a FailedFileReason and stores it under the given cloud id.
	 */
	private void saveFailedFilesReason(int cloudId,String userName, int responseCode, String fileName, 
			String filePath,String reason,String deviceUUID,String osType, String batchId) 
	{

		FailedFileReason failedFileReason = new FailedFileReason();
		failedFileReason.setUserName(userName);
		failedFileReason.setResponseCode(responseCode);
		failedFileReason.setFileName(fileName);
		failedFileReason.setFilePath(filePath);
		failedFileReason.setOsType(osType);
		failedFileReason.setDeviceUUID(deviceUUID);
		failedFileReason.setReason(reason);
		failedFileReason.setBatchId(batchId);
		utilService.saveFailedFilesReason(cloudId,failedFileReason);
	}


	/**
	 * Records the user with a fixed response code "404" and this host's component name, marking
	 * the account as blacklisted for the cloud.
	 */
	private void saveBlackListUser(Cloud cloud, String userName) {
		O365BlackListUser o365BlackListUser=new O365BlackListUser();
		o365BlackListUser.setUserName(userName);
		o365BlackListUser.setResponseCode("404");
		o365BlackListUser.setLocalHost(PCHelperConstant.getComponentName());
		utilService.saveO365BlackListUser(cloud.getCloudId(),o365BlackListUser);
	}

	/**
	 * Returns true when fileName may be backed up. An empty or null filter list allows everything;
	 * otherwise every filter's comma-separated extensions go into one set, chosen by filterType,
	 * and the file's lowercased extension is tested against it.
	 */
	private boolean checkForExtensions(String fileName,List<InclusionFilter> inclusionFilterList,String filterType)
	{		
		boolean allow=false;
		if(CollectionUtils.isEmpty(inclusionFilterList))
		{
			return true;
		}else {
			HashSet<String> inclusionFilterExtensions = new HashSet<String>();
			HashSet<String> exclusionFilterExtensions = new HashSet<String>();
		
			boolean allowAllextensions=false;
			for (InclusionFilter inclusionFilter : inclusionFilterList) {
				if (inclusionFilter == null) {
					continue;
				}
				String extentionsStr = inclusionFilter.getExtensionName();
				// Entries are not trimmed, so "pdf, doc" stores " doc" with its leading space.
				String[] extensions = extentionsStr.split(",");

				if(!StringUtils.isEmpty(filterType) && filterType.equalsIgnoreCase("exclusion")){
				
					for(String ext:extensions) {
						ext=ext.toLowerCase();
						exclusionFilterExtensions.add(ext);
					}
				}else {
					for(String ext:extensions) {
						ext=ext.toLowerCase();
						inclusionFilterExtensions.add(ext);
					}
				
				}
				
				// Only the inclusion set is checked for the keyword "all"; "all" in an exclusion
				// filter is treated as a plain extension.
				if(!allowAllextensions)
					allowAllextensions=inclusionFilterExtensions.contains("all");
			}
			
			logger.debug(inclusionFilterExtensions.size() + "....filterlist... "+ exclusionFilterExtensions.size());
			for(String ext:inclusionFilterExtensions)
			{
				logger.debug(".....inclusion list val..." + ext);
			}
			for(String ext:exclusionFilterExtensions)
			{
				logger.debug(".....exclusion list val..." + ext);
			}
					
			if(!allowAllextensions)
			{
				// Example: exclusion filters "exe,dll" allow "report.PDF" (extension "pdf" not
				// excluded) but reject "setup.exe"; with inclusion filters "pdf", "report.pdf" is
				// allowed and "a.txt" is not.
				if(exclusionFilterExtensions.size()>0  && !(exclusionFilterExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))))
				{	
					allow=true;					
				}
				else if(inclusionFilterExtensions.size()>0 && inclusionFilterExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase())))
				{
					allow=true;					
				}
			}else {
				allow=true;
			}					
			
		}
		return allow;
		
	
	}

	/**
	 * Expects a JSON object holding a "dateTime" string in yyyy-MM-dd'T'HH:mm:ss.SSS form and
	 * returns null on any parse or JSON failure.
	 */
	private Date getDateVal(String dateValue) {
		Date date = null;
		// A new formatter per call, because SimpleDateFormat keeps mutable state between parses.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		JSONObject dateObj;
		try {
			dateObj = new JSONObject(dateValue);
			date = simpleDateFormat.parse(dateObj.getString("dateTime").toString());
		} catch (Exception e) {

		}

		return date;
	}


	/**
	 * Returns true when the file must be skipped. allowedSize is in megabytes; 0 skips every file
	 * and -1 skips none.
	 */
	private static boolean checkFileSize(Long fileSize, long allowedSize) {
		boolean isFileTobeSkipped = true;
		if(allowedSize ==0 || allowedSize == -1) {
			if(allowedSize == -1) {
				isFileTobeSkipped = false;
			}
		}else {
			long fileSizeinBytes = fileSize;
			// Example: 5,242,880 bytes gives 5.0 MB, kept when allowedSize is 5; 6,291,456 bytes
			// gives 6.0 MB and is skipped.
			float fileSizeinMb = fileSizeinBytes/(1024*1024f);
			if(fileSizeinMb <= allowedSize) {
				isFileTobeSkipped = false;
			}
		}
		return isFileTobeSkipped;
	}

	/**
	 * Produces a "name~~fsPath" result without reading the stream: the name is the MD5 of
	 * attachname plus the current time, so repeated calls give different names. Returns "" if
	 * hashing fails.
	 */
	private String downloadAttachment(String accessToken, String attachId,
			String attachname, String userId, String msgId,
			String filePath, String cloudName) {
		String downloadurl = "https://graph.microsoft.com/v1.0/users/"
				+ userId + "/messages/" + msgId + "/attachments/" + attachId
				+ "/$value";

		String downloadedName = "";
		try {
			logger.debug("...start download attachment .....");

			String uploadedFileMd5Checksum = MD5Generator.generateMD5OfString(attachname+System.currentTimeMillis());
		       File  chunkFile = new File(filePath +"/"+ uploadedFileMd5Checksum);
					logger.debug(attachname  + "....renamechunk...." + uploadedFileMd5Checksum);
					
					downloadedName=uploadedFileMd5Checksum;
					String fsPath=getFsPath(downloadedName);
					
			downloadedName =downloadedName +"~~" + fsPath;
			logger.debug(" end of move file to search path" + downloadedName);

		} catch (Exception e) {
			logger.error("Exception", e);
		}
		return downloadedName;
	}	
	
	/**
	 * Streams one mail attachment from the Graph $value endpoint into filePath and returns
	 * "md5~~fsPath", or "" when the answer is not 200 or the request, the copy or the file
	 * handling throws an IOException.
	 */
	private String downloadAttachment1(String accessToken, String attachId,
			String attachname, String userId, String msgId,
			String filePath, String cloudName) {
		String downloadurl = "https://graph.microsoft.com/v1.0/users/"
				+ userId + "/messages/" + msgId + "/attachments/" + attachId
				+ "/$value";

		String downloadedName = "";
		Response response = null;
		try {
			logger.debug("...start download attachment .....");
			int responseCode = 0;
			OkHttpClient okHttpClient = getOkHttpClient();
			HttpUrl.Builder httpBuilder = HttpUrl.parse(downloadurl)
					.newBuilder();

			Request request = new Request.Builder().url(httpBuilder.build())
					.build();
			// The response is closed below once its body has been copied to disk, and in the
			// finally block on every other path.
			response = okHttpClient.newCall(request).execute();
			InputStream inputStream = response.body().byteStream();
			responseCode = response.code();
			logger.debug("...attachment download responsecode...."
					+ responseCode);
			if (responseCode != 200) {
				throw new IOException("attachment download answered " + responseCode);
			}
			String fullpath = filePath + "/" + attachname;
			logger.debug("... file PAth...." + fullpath);

			// Creates the chunk folder on first use so createNewFile below has a parent.
			File parent = new File(filePath);
			if (!parent.exists()) {
				parent.mkdirs();
			}
			File file = null;
			try {
				file = new File(fullpath);
				// Rejects names such as "../x" that would resolve outside filePath; the thrown
				// IOException sends the code to the timestamp fallback.
				if (!isInsideFolder(parent, file)) {
					throw new IOException("attachment name does not resolve inside " + filePath);
				}
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
			} catch (Exception e) {
				// fall back to a timestamp name when the attachment name is not usable as a file name
				fullpath = filePath + "/" + System.currentTimeMillis();
				file = new File(fullpath);
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
			}

			// Copies in 4 KB blocks, feeding each block both to the file and to the digest.
			byte b[] = new byte[4096];

			MessageDigest md = null;
			 try {
		            md = MessageDigest.getInstance("MD5");
		            } catch (NoSuchAlgorithmException e) {
		          }
			
			try (FileOutputStream outstream = new FileOutputStream(file)) {
				int bytesRead = -1;
				while ((bytesRead = inputStream.read(b)) != -1) {
					outstream.write(b, 0, bytesRead);
					md.update(b, 0, bytesRead);
				}
				logger.error(file.getAbsolutePath()
						+ "  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ "
						+ getSizeinMb(file.length()));

			} catch (FileNotFoundException e) {
				logger.error("Exception", e);
				throw e;
			} catch (IOException e) {
				logger.error("Exception", e);
				throw e;
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Transfering File From Stream :"
						+ e.getMessage());
			} finally {
				// Closes the body stream even when the copy throws, before the response itself is
				// closed.
				IOUtils.closeQuietly(inputStream);
			}

			
			
			    try{
			    response.close();
			    }catch(Exception e){
			    	logger.error("..unable to close....");
			    } 
				
				// The returned name is the MD5 of the written bytes, so identical attachments map
				// to the same name.
				String uploadedFileMd5Checksum = MD5Generator.generateMD5OfFile(file);
			       File  chunkFile = new File(filePath +"/"+ uploadedFileMd5Checksum);
						logger.debug(attachname  + "....renamechunk...." + uploadedFileMd5Checksum);
						
						file.renameTo(chunkFile);
						downloadedName=uploadedFileMd5Checksum;
						String fsPath=getFsPath(downloadedName);
						

						// The renamed file stays in the chunk folder as the attachment's chunk.
						try {
							if (file.exists()) {
								file.delete();
							}
							downloadedName =downloadedName +"~~" + fsPath;
							logger.debug(" end of move file to search path" + downloadedName);
						} catch (Exception e) {
							logger.trace("" + e);
							logger.error(" Error trying to create index file ....... "
									+ e.getMessage());
						}
					

		} catch (ClientProtocolException e) {

			logger.error("Exception", e);
		} catch (IOException e) {
			logger.error("Exception", e);
		} finally {
			if (response != null) {
				response.close();
			}
		}
		return downloadedName;
	}

	/*
	 * Connects the backup engine's storage bridge to Microsoft 365. Batch, drive-file, restore-event
	 * and failed-file queries pass straight through to UtilService and UploadService. The static
	 * helpers fetch mail, contacts and contact photos over Graph, get an EWS token and build an EWS
	 * service. All Graph access uses a client-secret credential from PCHelperConstant, so every call
	 * is made with application identity rather than as a signed-in user. Whenever a proxy host is set
	 * and the proxy port is not zero, both the token request and the Graph traffic go through that
	 * proxy.
	 */
	/**
	 * Downloads a contact photo, stores it under its MD5 name and returns "md5~~fsPath".
	 */
	private static String downloadPhoto(String accessToken, String attachId, String attachname, String userId,
			String msgId, String filePath, String cloudName) {
		// The contact id arrives as msgId; the request gets its authorization from the token
		// provider built into getOkHttpClient's client, not from an explicit header.
		String downloadurl = "https://graph.microsoft.com/v1.0/users/" + userId + "/contacts/" + msgId + "/photo/$value";
		// Returned unchanged when a ClientProtocolException or IOException escapes the outer try
		// before the checksum name is assigned.
		String downloadedName = "";
		Response response = null;
		try {

			OkHttpClient okHttpClient = getOkHttpClient();
			HttpUrl.Builder httpBuilder = HttpUrl.parse(downloadurl).newBuilder();
			Request request = new Request.Builder().url(httpBuilder.build()).build();
			response = okHttpClient.newCall(request).execute();
			InputStream inputStream = response.body().byteStream();
			// An error answer, such as 404 for a contact without a photo, is not a photo.
			if (response.code() != 200) {
				throw new IOException("photo download answered " + response.code());
			}
			// The photo is first written under attachname, then renamed to its checksum once it is
			// complete.
			String fullpath = filePath + "/" + attachname;
			logger.debug("... file PAth...." + fullpath);

			// Creating missing directories first keeps createNewFile from failing on a fresh
			// filePath.
			File parent = new File(filePath);
			if (!parent.exists())
				parent.mkdirs();
			File file = new File(fullpath);
			file.createNewFile();
			// The body is streamed in 4096-byte chunks, so the whole photo is never held in
			// memory.
			byte[] b = new byte[4096];
			MessageDigest md = null;
		    try {
				md = MessageDigest.getInstance("MD5");
			} 
			
			catch (NoSuchAlgorithmException e) {
			}
			// On FileNotFoundException or IOException the partial file is deleted; the finally
			// block closes the response stream on every path.
			try (FileOutputStream outstream = new FileOutputStream(file);) {
				int bytesRead = -1;
				while ((bytesRead = inputStream.read(b)) != -1) {
					outstream.write(b, 0, bytesRead);
					  md.update(b, 0, bytesRead);
				}
				logger.error(file.getAbsolutePath()
						+ "  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ "
						+ getSizeinMb(file.length()));
			} catch (FileNotFoundException e) {
				logger.error("Exception", e);
				file.delete();
			} catch (IOException e) {
				logger.error("Exception", e);
				file.delete();
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Transfering File From Stream :" + e.getMessage());
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
			// Closing the response after the body is drained returns the connection to OkHttp's
			// pool.
			response.close();

			// The checksum is taken from the finished file on disk, after the output stream is
			// closed, so two identical photos end up with the same name.
			String uploadedFileMd5Checksum = MD5Generator.generateMD5OfFile(file);
			File chunkFile = new File(filePath+"/" +uploadedFileMd5Checksum);
			logger.debug(attachname + "....renamechunk...." + uploadedFileMd5Checksum);
			file.renameTo(chunkFile);
			
			downloadedName = uploadedFileMd5Checksum;
			String fsPath = getFsPath(downloadedName);

			String indexPath = getPropertyFileValueZallaviaFolderBasePath(cloudName) + "ZallaVia"
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			logger.debug("...indexpat..." + indexPath);
			try {
				// For a checksum X and an fsPath P the caller gets "X~~P" and can split on "~~" to
				// recover both parts.
				downloadedName = downloadedName + "~~" + fsPath;
				logger.debug(" end of move file to search path" + downloadedName);
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error(" Error trying to create index file ....... " + e.getMessage());
			}
		} catch (ClientProtocolException e) {
			logger.error("Exception", e);
		} catch (IOException e) {
			logger.error("Exception", e);
		} finally {
			if (response != null) {
				response.close();
			}
		}

		return downloadedName;

	}

	/**
	 * Fetches the raw MIME content of one message through the Graph SDK. On a Graph service error
	 * or any other exception it returns null. On a ClientException it waits and retries once, and
	 * because that retry sits inside the catch block, any failure it raises propagates to the
	 * caller.
	 */
	private InputStream downloadMail(String userId, String msgId) {
		// A new Graph client, and so a new credential, is built on every call.
		GraphServiceClient<Request> graphClient = getGraphClient();
		InputStream inputStream = null;

		try {

			inputStream = graphClient.users(userId).messages(msgId).content().buildRequest()

					.get();

		} catch (GraphServiceException e) {
			logger.error("..codeerrror..." + e.getResponseCode());
			// On status 429 the response headers are only logged; no retry is made and null is
			// returned.
			if (e.getResponseCode() == 429) {
				List<String> responseHeaders = e.getResponseHeaders();
				for (String responseHeader : responseHeaders) {
					logger.debug(responseHeader + "...response hearder....");
				}
			}

		} catch (ClientException cli) {
			logger.debug("...client exception  wait for 5 sec and retry... ");
			sleep5sec();
			inputStream = getGraphClient().users(userId).messages(msgId).content().buildRequest().get();

		} catch (Exception e) {
			 e.printStackTrace();
			logger.error(".....exception trying to download email...."+e.getMessage());
			
		}

		return inputStream;
	}

	/**
	 * Uses Apache HttpClient with an explicit bearer token instead of the Graph SDK. The entity
	 * stream is returned whatever the status code, so an error body comes back like content. Null
	 * is returned only when execute or reading the entity throws.
	 */
	private static InputStream downloadMail(String accessToken, String userId, String msgId) {
		String downloadurl = "https://graph.microsoft.com/v1.0/users/" + userId + "/messages/" + msgId + "/$value";
		InputStream inputStream = null;
		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader("Authorization", "Bearer " + accessToken);
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();

		try {

			HttpResponse result = httpclient.execute(httpGet);
			int responseCode = result.getStatusLine().getStatusCode();
			logger.debug(" Response status code: " + responseCode);

			inputStream = result.getEntity().getContent();
			System.out.println("...." + inputStream);

		} catch (Exception e) {
			logger.error("Exception", e);
		}

		return inputStream;
	}

	/**
	 * Reads one contact with the token-carrying OkHttp client. It returns null if the request or
	 * the read throws; the status code is logged but not checked.
	 */
	private static InputStream downloadContact(String accessToken, String userId, String contactId) {
		String downloadurl = "https://graph.microsoft.com/v1.0/users/" + userId + "/contacts/" + contactId + "/$value";
		InputStream inputStream = null;
		try {

			OkHttpClient okHttpClient = getOkHttpClient();
			HttpUrl.Builder httpBuilder = HttpUrl.parse(downloadurl).newBuilder();
			Request request = new Request.Builder().url(httpBuilder.build()).build();
			Response response = okHttpClient.newCall(request).execute();
			// buffered so the content stays readable after the response is closed
			inputStream = new ByteArrayInputStream(response.body().bytes());
			int responseCode = response.code();

			response.close();

			logger.debug(" Response status code: " + responseCode);
		} catch (Exception e) {
			logger.error("Exception", e);
		}
		return inputStream;
	}

	@Override
	public CompletableFuture<UploadStatus> notifyService(Map<String, ? super Object> fileProperties, InputStream buffer) {
		
		// The status is keyed by the item's id; it is what uploadAsync returns when a branch ends in
		// a caught exception, so it reports a failure.
		UploadStatus status = new UploadStatus((String) fileProperties.get("itemID"), false, 0, 0L);

		CompletableFuture<UploadStatus> statusWhenDone = new CompletableFuture<UploadStatus>();
		// uploadAsync receives only the status and fileProperties and returns its result directly,
		// so the upload finishes on the calling thread before this method returns.
		UploadStatus newStatus = uploadAsync(status, (Map) fileProperties);
		// The future is completed before it is handed back, so a caller's get or join returns at
		// once.
		statusWhenDone.complete(newStatus);
		return statusWhenDone;

	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoList(int cloudId) {
		return utilService.getDriveFileInfoList();
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId id, String policyName) {
		utilService.deleteBatchFromOdServer(id, policyName);

	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(int cloudId, String policyName) {
		return utilService.getODBBatchList(policyName);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(int cloudId, String batchId) {
		return utilService.getDriveFileInfoFromListForBatchId(batchId);
	}

	@Override
	public List<MailBackupBatch> getMailBatchList(int cloudId, String policyName) {
		return utilService.getMailBatchList(cloudId, policyName);
	}

	@Override
	public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName) {
		return utilService.getRestoreEventsList(cloudId, policyName);
	}

	@Override
	public long getTotalFilesCountByBatchId(int cloudId, String batchId) {
		return utilService.getTotalFilesCountByBatchId(batchId);
	}

	@Override
	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId) {
		return utilService.getOneDriveFileInfoFromListForBatchId(cloudId, batchId);
	}

	/**
	 * Being static synchronized, only one EWS token request runs at a time across all instances.
	 * Each call makes a two-thread pool for ADAL's asynchronous acquire, waits up to 30 seconds
	 * and shuts the pool down. On any failure it sleeps 5 seconds and calls itself again while
	 * still holding the lock, which is allowed because the lock is reentrant. This repeats until a
	 * token arrives, the retry itself throws, or five tries have failed; then "" is returned.
	 */
	public static synchronized String getEWSAccesToken12(EWSAppSetting ewsAppSetting) {
		return getEWSAccesToken12(ewsAppSetting, 1);
	}

	private static synchronized String getEWSAccesToken12(EWSAppSetting ewsAppSetting, int tries) {

		String accessToken = "";
		ExecutorService es = Executors.newFixedThreadPool(2);
		try {

			long startTime = System.currentTimeMillis();

			// The authority is the tenant-specific login endpoint; the false argument turns off
			// ADAL's authority validation.
			AuthenticationContext context = new AuthenticationContext(
					AUTHORITY + ewsAppSetting.getTenantId(), false, es);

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
			logger.debug("requesting token..val");

			Future<AuthenticationResult> future = context.acquireToken(RESOURCE,
					new ClientCredential(ewsAppSetting.getClientId(),
							ewsAppSetting.getClientSecretKey()),
					callback);
			logger.debug("requesting token..val1");

			// A timeout, interruption or authentication failure surfaces here as an exception and
			// leads to the sleep-and-retry path below.
			AuthenticationResult result = future.get(30, TimeUnit.SECONDS);
			accessToken = result.getAccessToken();

		}

		catch (Exception e) {
			 e.printStackTrace();
			logger.error("Exception", e);
			logger.debug(".....sleep for 5 secs.....");
			try {
				if (tries < 5) {
					Thread.sleep(5000);
					accessToken = getEWSAccesToken12(ewsAppSetting, tries + 1);
				}
			} catch (Exception e1) {
				 e1.printStackTrace();
			}
		} finally {
			es.shutdown();
		}

		return accessToken;

	}

	/**
	 * Builds an EWS client for the Exchange 2010 SP2 schema. The bearer token goes into the
	 * request headers. senderAddr is used both as the anchor mailbox and as the impersonated
	 * principal, so requests are routed to that mailbox and act as it. If construction throws it
	 * returns null; if a later step throws it returns the partly configured service.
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
			logger.error("Exception", e);
		}
		return service;

	}

	@Override
	public void addFailedFiles(DriveFileInfo item, String policyName) {
		uploadService.addFailedFiles(item, policyName);
	}

	@Override
	public List<DriveFileInfo> getFailedFiles(String deviceUUID) {
		return uploadService.getFailedFiles(deviceUUID);
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(int cloudId, String policyName, int limit) {
		// Same as the two-argument overload, except that limit is passed through to utilService.
		return utilService.getODBBatchList(policyName, limit);
	}

	/**
	 * Builds a fresh OkHttp client on every call, with a Graph token provider interceptor and the
	 * Graph default scope. The proxy branch is taken only when the host is non-empty and the port
	 * is not zero. In that case a host with port 0 falls back to a direct connection.
	 */
	public static OkHttpClient getOkHttpClient() {
		String authorityHost = "https://login.microsoftonline.com";
		OkHttpClient httpClient = null;

		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {
			// OkHttp calls this only after a 407 challenge from the proxy. The username and
			// password are read from PCHelperConstant each time it runs, so a change in settings
			// takes effect on the next challenge.
			Authenticator proxyAuthenticator = new Authenticator() {
				@Override
				public Request authenticate(Route route, Response response) throws IOException {
					String credential = Credentials.basic(PCHelperConstant.getProxyUserName(),
							PCHelperConstant.getProxyPassword());
					return response.request().newBuilder().header("Proxy-Authorization", credential).build();
				}
			};

			// ProxyOptions routes the credential's own token request through the proxy; the
			// java.net.Proxy set on OkHttp further down covers the Graph calls themselves.
			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));

			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).proxyOptions(proxyOptions)
					.authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			// createDefault installs the authentication interceptor, and newBuilder keeps it while
			// adding the proxy and the proxy authenticator.
			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.proxy(new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort())))
					.proxyAuthenticator(proxyAuthenticator).build();
		} else {
			final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId())
					.authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().build();
		}

		return httpClient;
	}

	/**
	 * Mirrors getOkHttpClient's credential and proxy choice but returns a Graph SDK client. In the
	 * proxy branch the proxy host and port and the proxy authenticator are applied to OkHttp.
	 * Without a proxy the SDK builds its own default HTTP client from the auth provider.
	 */
	private GraphServiceClient<Request> getGraphClient() {
		String authorityHost = "https://login.microsoftonline.com";

		logger.debug("...helper constant ...." + PCHelperConstant.getMSClientId());
		GraphServiceClient<Request> graphClient = null;
		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {

			logger.debug("....using proxy latest......");
			InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(),
					PCHelperConstant.getProxyPort());
			logger.debug("....using proxy latest before createDefault 1bb......" + PCHelperConstant.getProxyHost()
					+ "..pwd..." + PCHelperConstant.getProxyPort());

			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));
			HttpClientOptions clientOptions = new HttpClientOptions();

			clientOptions.setProxyOptions(proxyOptions);

			logger.debug("....using proxy latest before createDefault 2a with host latest");
			final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).proxyOptions(proxyOptions)
					.authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");
			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			OkHttpClient httpClient = null;

			Proxy proxy = null;
			proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);

			logger.debug("....using proxy latest before createDefault 3a");
			// As in getOkHttpClient, the proxy credentials answer a 407 challenge from the proxy.
			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().proxy(proxy)
					.proxyAuthenticator((route, response) -> response.request().newBuilder().header("Proxy-Authorization",
							Credentials.basic(PCHelperConstant.getProxyUserName(), PCHelperConstant.getProxyPassword())).build())
					.build();
			logger.debug("....using proxy latest before createDefault 4");

			// The same token provider is given to the builder and sits inside httpClient's
			// interceptor, so requests are authorized through either path.
			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
					.httpClient(httpClient).buildClient();
			logger.debug("....using proxy latest before createDefault 5");
		} else {
			final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId())
					.authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
					.buildClient();
		}

		return graphClient;
	}

	/*
	 * Finds a user's Microsoft Graph drive and deletes drive items over plain HTTP. Each lookup
	 * filters Graph users by mail, then by userPrincipalName, then by the user name that UtilService
	 * holds for that email, and passes the first id found to getDrive. That call is repeated with
	 * 10-second pauses. A 401 from Graph makes a lookup wait 90 seconds and start again from the top,
	 * and other failures are logged and end as null. deleteFile does not use the Graph client; it
	 * returns the HTTP status it got, or 0.
	 */
	/**
	 * Spring component grouping the Graph drive helpers; every method here gets its client or HTTP
	 * connection per call and keeps no state of its own.
	 */
	/**
	 * Returns the drive id for the email, or null. Unlike the other two lookups, the stored-user
	 * fallback is keyed by this cloud's id rather than the fixed value 1.
	 */
	private String getDriveIdForUser(Cloud cloud, String emailId) {
		Drive drive = null;

		try {

			GraphServiceClient<Request> graphClient = getGraphClient();

			// single quotes are doubled so the value stays an OData string literal
			List<Option> requestOptions = new ArrayList<Option>();
			// A null email becomes the text "null" through String.valueOf, so the filter still
			// builds; top(1) asks for at most one user.
			requestOptions.add(new QueryOption("$filter", "mail eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			// With top(1) the loop sees zero or one user; if the page is empty userId stays "" and
			// the next filter is tried.
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}

			// Second pass for accounts where the address is the sign-in name but the mail
			// attribute is unset or different.
			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<Option>();
				requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}

			if (StringUtils.isEmpty(userId)) {
				// Third pass: the stored user's name, which may differ from the email, is tried as
				// the userPrincipalName.
				User user = this.utilService.getUserDetailsForEmail(cloud.getCloudId(), emailId);

				if (user != null) {
					requestOptions = new ArrayList<Option>();
					requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(user.getUserName()).replace("'", "''") + "'"));
					iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
					for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
						logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
						userId = userObj.id;
					}
				}

			}

			logger.debug(userId + ".. get drive1 for user given name.... " + emailId);

			// If every pass missed, userId is still "" here and is passed to getDrive as it is.
			int retryDrive = 0;
			// Repeats while the drive comes back null. The 10-second sleep runs after every call,
			// so even a first-try success takes 10 seconds.
			do {
				drive = getDrive(graphClient, userId);
				retryDrive++;
				logger.debug(retryDrive + "....drive for user...." + drive);
				Thread.sleep(10000);
			} while (retryDrive < 5 && drive == null);

			if (drive != null) {
				logger.debug(emailId + "....drive id for user ... " + drive.id);
				return drive.id;
			}

			return null;
		} catch (GraphServiceException e) {
			// Graph errors from any of the filter queries or the drive call land here, not only
			// token problems.
			logger.error(" ... error trying to get token ..." + e.getResponseCode());

			// On 401 the thread sleeps 90 seconds and reruns the whole lookup, all three filters
			// included; an interrupt during that sleep returns null.
			if (e.getResponseCode() == 401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					return getDriveIdForUser(cloud, emailId);
				} catch (InterruptedException e1) {
					return null;
				}
			}

			// A 404 is only logged and, like every other status, ends in null.
			if (e.getResponseCode() == 404) {
				logger.error("... not able to access resource check right user token is mapped .... " + emailId);
			}
			return null;
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
			return null;
		}

	}

	/**
	 * Single Graph call for the user's drive; exceptions go to the caller's catch blocks.
	 */
	private Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {
		return graphClient.users(userId).drive().buildRequest().get();
	}

	/**
	 * Same lookup as the String version, but returns the Drive itself so callers can read its
	 * quota. On every failure path it returns the local drive, which is still null. The
	 * stored-user fallback always uses 1 as the cloud id.
	 */
	private Drive getDriveForUser(String emailId) {
		Drive drive = null;

		try {

			GraphServiceClient<Request> graphClient = getGraphClient();

			List<Option> requestOptions = new ArrayList<Option>();
			requestOptions.add(new QueryOption("$filter", "mail eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}

			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<Option>();
				requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}

			if (StringUtils.isEmpty(userId)) {
				User user = this.utilService.getUserDetailsForEmail(1, emailId);

				if (user != null) {
					requestOptions = new ArrayList<Option>();
					requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(user.getUserName()).replace("'", "''") + "'"));
					iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
					for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
						logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
						userId = userObj.id;
					}
				}

			}

			logger.debug(userId + ".. get drive1 for user given name.... " + emailId);

			int retryDrive = 0;
			do {
				drive = getDrive(graphClient, userId);
				retryDrive++;
				logger.debug(retryDrive + "....drive for user...." + drive);
				Thread.sleep(10000);
			} while (retryDrive < 5 && drive == null);

			if (drive != null) {
				logger.debug(emailId + "....drive id for user ... " + drive.id);
				return drive;
			}

			return drive;
		} catch (GraphServiceException e) {
			logger.error(" ... error trying to get token ..." + e.getResponseCode());

			if (e.getResponseCode() == 401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					// After a 401 the retried lookup's result is returned as it is.
					return getDriveForUser(emailId);
				} catch (InterruptedException e1) {
					return drive;
				}
			}

			if (e.getResponseCode() == 404) {
				logger.error("... not able to access resource check right user token is mapped .... " + emailId);
			}
			return drive;
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
			return drive;
		}

	}

	/**
	 * Used percent is 100 minus the remaining share. For total 1000 and remaining 250:
	 * 250/1000*100 = 25, so 75 is returned. Double division means a total of 0 gives an infinite
	 * or NaN result rather than an exception.
	 */
	private double getUsedPercentage(Drive theDrive) {
		long remaining = theDrive.quota.remaining;
		long total = theDrive.quota.total;
		double percentage = ((double) remaining / total) * 100;
		return 100 - percentage;

	}

	/**
	 * Base64-encodes the string's UTF-8 bytes; for "ab" the result is
	 * "YWI=". If the encoding step throws, the input is returned unchanged. A null value is not
	 * caught.
	 */
	protected String encodeBase64UTFString(String value) {
		String encodedString = value;
		try {
			encodedString = new String(Base64.encodeBase64(value.getBytes(StandardCharsets.UTF_8)), "UTF-8");

		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);

		}
		return encodedString;
	}

	/**
	 * Sends DELETE to the Graph drive item URL and returns the HTTP status, for example 204. It
	 * returns 0 when any exception occurs before a response is read.
	 */
	private static int deleteFile(String driveId, String itemId) {

		String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/items/" + itemId;

		logger.debug("...delete url...." + fileUrl);
		int responseCode = 0;
		try {
			// The HTTP client comes from Graph.getInstance() rather than the GraphServiceClient
			// used by the lookups.
			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();

			/*
			 * Create the delete request and make a call
			 */
			Request request = new Request.Builder().url(fileUrl).delete().build();
			Response response = okHttpClient.newCall(request).execute();

			// The status is returned as it is, so callers must tell success from failure codes
			// themselves; no exception is thrown for an error status.
			responseCode = response.code();

			logger.debug("...deleted usinggraph...." + responseCode);

			// Close response
			response.close();

		} catch (GraphServiceException e) {
			logger.error("GraphServiceException....", e);
		} catch (Exception e) {
			logger.error("graph exception to delete: {}", e.getMessage());
		}

		return responseCode;
	}

	/**
	 * Third copy of the email-to-drive-id lookup. It behaves like the String version above except
	 * that the stored-user fallback uses cloud id 1.
	 */
	private String getDriveIdForUserMailId(String emailId) {
		Drive drive = null;

		try {

			GraphServiceClient<Request> graphClient = getGraphClient();

			List<Option> requestOptions = new ArrayList<Option>();
			requestOptions.add(new QueryOption("$filter", "mail eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}

			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<Option>();
				requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}

			if (StringUtils.isEmpty(userId)) {
				User user = this.utilService.getUserDetailsForEmail(1, emailId);

				if (user != null) {
					requestOptions = new ArrayList<Option>();
					requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(user.getUserName()).replace("'", "''") + "'"));
					iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
					for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
						logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
						userId = userObj.id;
					}
				}

			}

			logger.debug(userId + ".. get drive1 for user given name.... " + emailId);

			int retryDrive = 0;
			do {
				drive = getDrive(graphClient, userId);
				retryDrive++;
				logger.debug(retryDrive + "....drive for user...." + drive);
				Thread.sleep(10000);
			} while (retryDrive < 5 && drive == null);

			if (drive != null) {
				logger.debug(emailId + "....drive id for user ... " + drive.id);
				return drive.id;
			}

			return null;
		} catch (GraphServiceException e) {
			logger.error(" ... error trying to get token ..." + e.getResponseCode());

			if (e.getResponseCode() == 401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					// The 401 retry calls this same method, so it keeps the fixed cloud id 1 on
					// every pass.
					return getDriveIdForUserMailId(emailId);
				} catch (InterruptedException e1) {
					return null;
				}
			}

			if (e.getResponseCode() == 404) {
				logger.error("... not able to access resource check right user token is mapped .... " + emailId);
			}
			return null;
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
			return null;
		}

	}
}
