/*
 * Spring MVC endpoints for a web portal that stream backed-up files and build zip and PST exports.
 * They also start in-place restores of mail and OneDrive items, report restore progress, and list
 * a user's mail and OneDrive folders so a restore target can be picked. Most request values arrive
 * as Base64-encoded UTF-8 query parameters; decodeBase64UTFString decodes them and
 * getRequestParameters gathers them into a DownloadFileTO that the injected download and sync
 * services consume. Live mailbox and drive folders are read through the Graph client, while the
 * in-place archive and the creation of restore folders go through EWS with an app token from
 * getEWSAccesToken. Zip and PST exports take two calls: the first returns a path in the
 * file-download-path header, and writeFileInResponse later takes a Base64 path under the download
 * directory, streams that file once and deletes it. Outcomes reach the caller mainly as HTTP
 * status codes set in catch blocks, not as thrown exceptions.
 */
package com.pg.controller;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.paracloud.element.RestoreProgressEventsElement;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.pg.sync.service.impl.SyncDownloadServiceImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

import okhttp3.Request;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Holds no mutable state of its own beyond the three injected services. Graph clients come from
 * OneDriveUtil.getGraphClient() where needed, and getAuthenticatedService builds a new EWS client
 * for each use.
 */
@Controller
public class CommonDownloadController {

	private static Logger logger = LogManager.getLogger(CommonDownloadController.class);

	/**
	 * Resource that both getEWSAccesToken overloads request tokens for; the token is then sent as
	 * a bearer header to EWS_URL.
	 */
	private static final String RESOURCE = "https://outlook.office365.com";
	/**
	 * The tenant id is appended directly to this string, so the trailing slash is what separates
	 * host and tenant.
	 */
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	/**
	 * Endpoint that getAuthenticatedService points every ExchangeService it builds at.
	 */
	private final static String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	/**
	 * Prefix of archive folder keys built by addInPlaceArchiveFolders and findAllSubFolders. The
	 * root key "In-Place Archive" has no slash, while child keys such as "In-Place Archive/Inbox"
	 * use this prefix, and getMailFolders matches the folderpath header against both forms.
	 */
	private final static String IN_PLACE_ARCHIVE = "In-Place Archive/";

	@Autowired
	private UtilService utilService;

	@Autowired
	private DownloadService downloadService;

	/**
	 * Can also be replaced through setSyncDownloadService, which takes the concrete implementation
	 * type.
	 */
	@Autowired
	private SyncDownloadService syncDownloadService;

	/**
	 * Streams one backed-up file or folder through the download service and then writes an audit
	 * entry. isSync is required: if it is missing the status is 400 and the method returns. If it
	 * is true nothing is downloaded here, so downloadTO stays null and the request ends with
	 * status 449. Status 200 is set only when the service reports a positive size; a null or zero
	 * result and ParacloudBackupException give 449, and any other exception gives 500.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/portal/download/files/", method = RequestMethod.GET)
	public void downloadFileForPortal(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		String browserType = request.getHeader("user-agent");
		InputStream inputStream = null;
		try {

			boolean isSync = false;
			boolean isView = false;
			String isSyncFlag = request.getParameter("isSync");
			// isDownload may come as a parameter or, when that is empty, as a header; only a value
			// that parses to false marks the access as a view in the audit record.
			String isDownloadFlag = request.getParameter("isDownload");
			if (StringUtils.isEmpty(isDownloadFlag)) {
				isDownloadFlag = request.getHeader("isDownload");
			}

			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName = request.getParameter("loginUserName");
			String attachmentId = request.getParameter("attachmentId");
			String attachName = request.getParameter("attachName");

			// loginUserName is optional here, so it is decoded only when present; getPhoto decodes
			// it without this check.
			if (!StringUtils.isEmpty(loginUserName)) {
				loginUserName = decodeBase64UTFString(loginUserName);
			}
			if (!StringUtils.isEmpty(attachName)) {
				// Decoding attachname Base64 encoded string with UTF-8 charset
				attachName = decodeBase64UTFString(attachName);
			}
			logger.debug(attachName + "...loginUserName..." + loginUserName + "...." + downloadFileTO.getUserName());
			logger.debug(request.getHeader("isDownload") + "....head....." + request.getParameter("isDownload")
					+ "...attachname....." + attachName);
			// Boolean.parseBoolean is true only for "true" in any letter case, so isSync=yes
			// counts as a non-sync request and reaches the download branch.
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			if (!StringUtils.isEmpty(isDownloadFlag)) {
				boolean isDownload = Boolean.parseBoolean(isDownloadFlag);
				if (!isDownload) {
					isView = true;
				}
			}

			// deviceUUID follows the same parameter-then-header fallback as isDownload.
			String deviceUUID = request.getParameter("deviceUUID");
			if (StringUtils.isEmpty(deviceUUID)) {
				deviceUUID = request.getHeader("deviceUUID");
			}
			DownloadTO downloadTO = null;
			// The cloud is looked up by the fixed id 1; its cloudId is then used for the device
			// lookup and the audit row.
			Cloud cloud = utilService.getCloud(1);
			if (isSync) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			} else {

				logger.debug(deviceUUID + "<<<Downloading backup file>>>" + request.getParameter("backupID"));
				downloadFileTO.setDeviceUUID(deviceUUID);
				downloadFileTO.setBackupID(request.getParameter("backupID"));
				// A decoded userName parameter takes precedence; the login user only fills in a
				// missing one.
				if (StringUtils.isEmpty(downloadFileTO.getUserName())) {
					downloadFileTO.setUserName(loginUserName);
				}
				downloadFileTO.setAttachmentId(attachmentId);
				// The literal "EMPTY", in any letter case, is treated the same as a missing
				// attachment name.
				if (!StringUtils.isEmpty(attachName) && !"EMPTY".equalsIgnoreCase(attachName)) {
					downloadFileTO.setAttachName(attachName);
				}
				downloadTO = backupFileDownloadForPortal(downloadFileTO, cloud, cloudName, response, browserType);

			}
			if (downloadTO != null) {
				logger.debug(" File size after  ...." + downloadTO.getSize());
			}
			// A size of zero counts as failure even when a TO came back, so an empty file is
			// reported as status 449 and gets no audit row.
			if (downloadTO != null && downloadTO.getSize() > 0) {

				response.setStatus(HttpServletResponse.SC_OK);
				if (!StringUtils.isEmpty(downloadTO.getFilePath())) {
					downloadFileTO.setFilePath(downloadTO.getFilePath());
				}
				if (!StringUtils.isEmpty(downloadTO.getFileName())) {
					downloadFileTO.setFileName(downloadTO.getFileName());
				}
				// Falls back to the deviceUUID the TO holds after the service call when the
				// request gave none.
				if (StringUtils.isEmpty(deviceUUID)) {
					deviceUUID = downloadFileTO.getDeviceUUID();
				}
				// The device name only changes the audit text; a missing device yields the shorter
				// "path/name" form in saveAuditHistory.
				Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
				String deviceName = "";
				if (device != null) {
					deviceName = device.getDeviceName();
				}
				saveAuditHistory(downloadFileTO, loginUserName, cloud, deviceName, isView);
			} else {
				logger.debug("file download file input stream is null>>>>>>>>>>>$$$$$$$$$$$$ ");
				response.setStatus(449);
			}
		} catch (ParacloudBackupException e) {
			// ParacloudBackupException is mapped to the same 449 status as an empty result, not to
			// 500.
			logger.trace("" + e);
			logger.debug(" File not found during download  ...." + e.getMessage());
			response.setStatus(449);
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("" + e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");

	}

	/**
	 * Returns a contact photo as a byte array in the jsonview model. A missing isSync sets status
	 * 400 without returning, so processing continues and a photo can come back under that status.
	 * On any exception the status becomes 500 and a fixed three-byte array is added to the model.
	 */
	@GetMapping(value = "/cloud/{cloudName}/portal/download/files/photo/")
	public @ResponseBody ModelAndView getPhoto(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");

		try {

			boolean isSync = false;
			String isSyncFlag = request.getParameter("isSync");
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName = request.getParameter("loginUserName");
			String attachmentId = request.getParameter("attachmentId");
			// Decoded without an emptiness check, unlike in downloadFileForPortal.
			loginUserName = decodeBase64UTFString(loginUserName);

			logger.debug(attachmentId + "...loginUserName..." + loginUserName + "....");
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
			DownloadTO downloadTO = null;
			Cloud cloud = utilService.getCloud(1);

			logger.debug("<<<Downloading backup file>>>" + request.getParameter("backupID"));
			downloadFileTO.setBackupID(request.getParameter("backupID"));
			if (StringUtils.isEmpty(downloadFileTO.getUserName())) {
				downloadFileTO.setUserName(loginUserName);
			}
			downloadFileTO.setAttachmentId(attachmentId);

			logger.debug(" end of  download file  Completed for portalModelAndView ....");
			// The service result becomes the model's only object on success, so the view renders
			// just the bytes.
			modelAndView.addObject(backupFileDownloadPhotoForPortal(downloadFileTO, cloud, cloudName));

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// Bytes added on the error path so the view still has an object to render.
			byte[] placeholderBytes = { 0, 1, 2 };
			modelAndView.addObject(placeholderBytes);
		}

		return modelAndView;

	}

	/**
	 * Registers restore events for a device. The device named by actionOnDeviceUUID must exist in
	 * cloud 1; otherwise the status is 406 and the view is null. The stored cloud name replaces
	 * the cloudName path variable. Any exception, including a null actionBy in the debug line,
	 * gives 500.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/", method = RequestMethod.POST)
	public ModelAndView createRestoreActions(@PathVariable("cloudName") String cloudName1,
			@RequestBody RestoreEventsElement restoreEventsElement, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudName = cloudName1;
		ModelAndView modelAndView = new ModelAndView();
		logger.debug(restoreEventsElement.isRestoreDeletedFiles()
				+ "...calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to edit action"
				+ restoreEventsElement.getActionBy());
		logger.debug("...restore attachments...." + restoreEventsElement.isRestoreLinks());
		try {
			Cloud cloud = utilService.getCloud(1);
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
			logger.debug(restoreEventsElement.getActionOnDeviceUUID()
					+ "calling clouds/{cloudName}/eventHub/events/...  to edit action"
					+ restoreEventsElement.getDestinationDeviceUUID());
			Device device = utilService.getDeviceForUUID(cloudId, restoreEventsElement.getActionOnDeviceUUID());
			if (device == null) {
				response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				logger.error("...invalid device.....");
				return null;
			}
			logger.debug(restoreEventsElement.getFileElement().isFolder() + "..sss...backupid.. dev.. "
					+ restoreEventsElement.getFileElement().getBackupId() + "....."
					+ restoreEventsElement.getFileElement().isDevice());
			logger.debug(restoreEventsElement.isSuspendBackup() + "..sss...actionby.... "
					+ restoreEventsElement.getActionBy().toString());

			// The device owner's name goes to updateRestoreEvents. A non-null return is treated as
			// failure: the status is 417 and that element is the model's content. A null return
			// falls through to 200 with an empty model.
			RestoreEventsElement updateRestoreEvents = utilService.updateRestoreEvents(cloudId, restoreEventsElement,
					device.getUserName());
			if (updateRestoreEvents != null) {
				logger.debug("....inplace restore..failed..");
				modelAndView.addObject(updateRestoreEvents);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
				return modelAndView;
			}
			logger.debug("....inplace restore....");
			String restorePath = "in place restore ";
			if (!restoreEventsElement.isInPlaceRestore()) {
				restorePath = restoreEventsElement.getDestinationPath();
			}

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			logger.error(".....errorr trying ..." + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;

	}

	/**
	 * Reports progress of a device's restore as a RestoreProgressEventsElement. Percentages are
	 * recomputed from the stored counts instead of being copied. With no progress record it sends
	 * an all-zero element and picks the status from the batchId header. Any exception gives 500
	 * and a null view.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getRestoreProgressEvents(@PathVariable("cloudName") String cloudName1,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		String cloudName = cloudName1;
		ModelAndView modelAndView = new ModelAndView();

		response.setContentType("text/html; charset=UTF-8");
		logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/...  to get restoreEvents of "
				+ deviceUUID);
		try {

			Cloud cloud = utilService.getCloud(1);
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
			// Login user and batch id are read from headers, not query parameters.
			String loginUserName = request.getHeader("loginUserName");
			String batchId = request.getHeader("batchId");

			logger.debug(batchId + ".... deviceuuid and user ..." + deviceUUID + "...." + loginUserName);
			RestoreProgressEvents restoreProgressEvents = utilService.getRestoreEventProgressByUUID(cloudId, deviceUUID,
					loginUserName);
			RestoreProgressEventsElement restoreProgressEventsElement = null;
			// With no progress record yet, the caller still gets a complete element with zeroed
			// counters and empty strings rather than an empty body.
			if (restoreProgressEvents == null) {
				logger.error("... restore not started ... ");
				restoreProgressEventsElement = new RestoreProgressEventsElement();
				restoreProgressEventsElement.setDeviceUUID(deviceUUID);
				restoreProgressEventsElement.setFolderName("");
				restoreProgressEventsElement.setUserName("");
				restoreProgressEventsElement.setCurrentFolderPath("");
				restoreProgressEventsElement.setRestoredFiles(0);
				restoreProgressEventsElement.setRestoredFilesForFolder(0);
				restoreProgressEventsElement.setRestoredPctForFolder(0);
				restoreProgressEventsElement.setSize(0);
				restoreProgressEventsElement.setSubject("");
				restoreProgressEventsElement.setTotalNoOfFilesForRestore(0);
				restoreProgressEventsElement.setTotalNoOfRestoreFilesForFolder(0);
				restoreProgressEventsElement.setTotalRestorePct(0);
				modelAndView.addObject(restoreProgressEventsElement);
				logger.debug("... backupbatch id ...." + batchId);
				// A batchId whose batch has job type RESTORE gives 202, and a missing batchId
				// gives 204. A batchId whose batch is absent or of another type leaves the status
				// unset, which the servlet container sends as 200.
				if (!StringUtils.isEmpty(batchId)) {
					BackupBatch backupBatch = utilService.getBackupBatchById(cloudId, batchId);
					if (backupBatch != null && "RESTORE".equals(backupBatch.getJobType())) {
						response.setStatus(HttpServletResponse.SC_ACCEPTED);
					}
				} else {
					response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				}

			} else {
				// BeanUtils.copyProperties copies every property with a matching name and
				// compatible type from the stored record; batchId is then set explicitly.
				restoreProgressEventsElement = new RestoreProgressEventsElement();
				BeanUtils.copyProperties(restoreProgressEvents, restoreProgressEventsElement);
				restoreProgressEventsElement.setBatchId(restoreProgressEvents.getBatchId());
				// The non-zero total guard keeps getPercentageCompleted from dividing by zero, and
				// a zero restored count returns 0 without dividing.
				if (restoreProgressEventsElement.getTotalNoOfFilesForRestore() != 0
						&& restoreProgressEventsElement.getRestoredFiles() != 0) {
					restoreProgressEventsElement
							.setTotalRestorePct(getPercentageCompleted(restoreProgressEventsElement.getTotalNoOfFilesForRestore(),
									restoreProgressEventsElement.getRestoredFiles()));
				} else {
					restoreProgressEventsElement.setTotalRestorePct(0);
				}
				if (restoreProgressEventsElement.getRestoredFilesForFolder() != 0
						&& restoreProgressEventsElement.getTotalNoOfRestoreFilesForFolder() != 0) {
					// Argument order matches the total-first signature, so the folder total is the
					// divisor here.
					restoreProgressEventsElement
							.setRestoredPctForFolder(getPercentageCompleted(restoreProgressEventsElement.getTotalNoOfRestoreFilesForFolder(),
									restoreProgressEventsElement.getRestoredFilesForFolder()));
				} else {
					restoreProgressEventsElement.setRestoredPctForFolder(0);
				}
				logger.debug("....pct... " + restoreProgressEventsElement.getTotalNoOfFilesForRestore() + "...."
						+ restoreProgressEventsElement.getRestoredFiles() + "...."
						+ restoreProgressEventsElement.getTotalRestorePct());
				modelAndView.addObject(restoreProgressEventsElement);
				response.setStatus(HttpServletResponse.SC_OK);
			}
		} catch (Exception e) {

			logger.error("" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;

		}
		return modelAndView;
	}

	/**
	 * Whole-number percentage of restored over total, truncated: 10 of 40 gives 1000 / 40 = 25,
	 * and 2 of 3 gives 200 / 3 = 66. Multiplying before dividing keeps small ratios from
	 * truncating to 0. Callers check that totalNoOfFiles is non-zero, because a zero divisor would
	 * throw ArithmeticException. A restored count above the total yields a value over 100.
	 */
	private long getPercentageCompleted(long totalNoOfFiles, long noOfFilesRestored) {
		logger.debug("..calling getPercentageCompleted.." + totalNoOfFiles + "...." + noOfFilesRestored);
		long percentage = 100;

		percentage = (noOfFilesRestored * 100) / totalNoOfFiles;
		logger.debug("..percentage.." + percentage);
		return percentage;
	}

	/**
	 * Records a pending in-place restore of one mail backup item by saving a STARTED
	 * MailBackupBatch together with an EventHub record; the restore itself is not run in this
	 * method. The backup file must exist for the user (507 otherwise), and no MailBackupBatch may
	 * exist yet for its device (455 otherwise). userName is used exactly as sent, without Base64
	 * decoding, while loginUserName is decoded.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/inPlaceRestore/mail/", method = RequestMethod.GET)
	public void inPlaceRestoreForMail(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug(" ... start of inplace restore  ....");

		String browserType = request.getHeader("user-agent");
		try {

			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName = request.getParameter("loginUserName");
			String deviceUUID = request.getParameter("deviceUUID");

			String userName = request.getParameter("userName");

			// A missing userName or the literal text undefined, in any letter case, falls back to
			// a fixed mailbox name.
			if (userName == null || userName.equalsIgnoreCase("undefined")) {
				userName = "shared.mailbox@company.example";
			}

			if (StringUtils.isEmpty(deviceUUID)) {
				deviceUUID = request.getHeader("deviceUUID");
			}

			// Decoded unconditionally, since the login user becomes the batch's restoreByUserName
			// and the event's actionBy.
			loginUserName = decodeBase64UTFString(loginUserName);

			logger.debug(deviceUUID + "..uuid ....loginUserName..." + loginUserName + "...." + userName);

			Cloud cloud = utilService.getCloud(1);
			boolean isFolder = false;
			if (request.getParameter("isFolder") != null) {
				isFolder = Boolean.parseBoolean(request.getParameter("isFolder"));
			}
			String backupId = request.getParameter("backupID");
			logger.debug(isFolder + " bool <<<Downloading backup file>>>" + backupId);
			downloadFileTO.setBackupID(backupId);
			if (StringUtils.isEmpty(downloadFileTO.getUserName())) {
				downloadFileTO.setUserName(loginUserName);
			}
			// A user missing from the store makes user.getUserName() throw, which the catch turns
			// into status 500.
			User user = utilService.getUserInfoByName(1, userName);
			logger.debug("....user..... " + user.getUserName());
			// The backup file is looked up under the resolved userName, not under the decoded one
			// inside downloadFileTO.
			BackupFile backupFile = downloadService.getBackupFileForId(cloud.getCloudId(), userName, backupId);
			if (backupFile == null) {
				logger.error(".... mail does not exists.... ");
				response.setStatus(507);
				return;
			}
			// At most one batch per device: the check uses the backup file's device, not the
			// deviceUUID parameter.
			MailBackupBatch backupBatch = utilService.getMailBackupBatch(cloud.getCloudId(),
					backupFile.getDeviceUUID());
			if (backupBatch != null) {
				logger.error(".... Already a restore is  running .... ");
				response.setStatus(455);
				return;
			}
			// The new batch carries the backup id as text, the folder flag from the request and
			// the user's OneDrive policy name.
			backupBatch = new MailBackupBatch();
			backupBatch.setStatus(MailBackupBatch.STATUS.STARTED.name());
			backupBatch.setDeviceUUID(backupFile.getDeviceUUID());
			backupBatch.setBackupId(backupFile.getBackupId().toString());
			backupBatch.setFolder(isFolder);
			backupBatch.setUserName(userName);
			backupBatch.setOfficePolicyName(user.getOdbPolicyName());
			backupBatch.setRestoreByUserName(loginUserName);
			// Both action and actionStatus are RESTORE_CREATED and odStatus is RESTORE_STARTED;
			// the target user and device come from the backup file.
			EventHub eventHub = new EventHub();
			eventHub.setActionBy(loginUserName);

			eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
			eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());

			eventHub.setActionToUserName(backupFile.getUserName());
			eventHub.setActionToDeviceUUID(backupFile.getDeviceUUID());
			eventHub.setOdStatus(EventHub.ODSTATUS.RESTORE_STARTED.toString());

			// The batch and the event are handed over in one call, so they are stored together.
			utilService.saveMailBackupBatch(cloud.getCloudId(), backupBatch, eventHub);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		logger.debug(" ... end of inplace restore  ....");

	}

	/**
	 * Restores one backed-up mail item into the user's live mailbox. It resolves the backup file,
	 * the device and that device's backup image, and finds the EWS folder id whose full path
	 * equals the image's devicePath. If no such folder exists it creates the folder chain. It then
	 * passes that id, with the Graph user id, to the sync service. isSync is required (400), an
	 * unknown backup file gives 507, and any other failure, such as a missing user, device or
	 * image, gives 500.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/restore/mail/attach/", method = RequestMethod.GET)
	public void inPlaceRestoreForMailWithAttachments(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug(" ... start of /cloud/{cloudName}/restore/mail/attach/  ....");
	

		String browserType = request.getHeader("user-agent");
		try {

			boolean isSync = false;
			String isSyncFlag = request.getParameter("isSync");

			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName = request.getParameter("loginUserName");
			String attachName = request.getParameter("attachName");
			if (!StringUtils.isEmpty(loginUserName)) {
				loginUserName = decodeBase64UTFString(loginUserName);
			}
			String userName = downloadFileTO.getUserName();
			logger.debug(attachName + "...loginUserName..." + loginUserName + "...." + userName);

			String backupId = request.getParameter("backupID");

			logger.debug(userName + "...backupID....." + backupId);
			// Only the presence of isSync is required; its value is parsed and stored but does not
			// change the path taken below.
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			String deviceUUID = request.getParameter("deviceUUID");
			if (StringUtils.isEmpty(deviceUUID)) {
				deviceUUID = request.getHeader("deviceUUID");
			}

			Cloud cloud = utilService.getCloud(1);
			User user = utilService.getUserInfoByName(1, userName);
			logger.debug("....user..... " + user.getUserName());
			int cloudId = cloud.getCloudId();
			// The backup file is looked up under the decoded userName from getRequestParameters.
			BackupFile backupFile = downloadService.getBackupFileForId(cloudId, userName, backupId);

			if (backupFile == null) {
				logger.error(".... mail does not exists.... ");
				response.setStatus(507);
				return;
			}

			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);

			BackUpImage bkpImage = utilService.getBackupImageFile(cloudId, backupId, device);
			
			// EWS is addressed by the user's email address, while the stored records are keyed by
			// userName.
			String mailUserName = user.getEmailId();
			Map<String, String> existingFolders = new HashMap<String, String>();
			String path = bkpImage.getDevicePath();

			ExchangeService service = null;
			String idForFolder = "";
			// The folder id is searched for in two passes: if the first lookup finds no path
			// match, or if anything in this block throws, the folder chain is created and the
			// id→path map is read again. If no EWS service could be built, the helpers log their
			// errors and return empty results, so idForFolder stays null.
			try {
				EWSAppSetting appSetting = utilService.getEwsAppSettingDetail(cloudId);

				// The token is the empty string when acquisition fails; the request still goes on
				// and fails later inside the EWS calls.
				String token = getEWSAccesToken(appSetting);
				logger.debug(path + "...got ewstoken....");
				service = getAuthenticatedService(token, mailUserName);

				// The map is id → slash path, so getKeyFromValue performs the reverse lookup from
				// the image's devicePath.
				existingFolders = getExistingFolders(service, mailUserName);
				idForFolder = getKeyFromValue(existingFolders, bkpImage.getDevicePath());
				if (!StringUtils.isEmpty(idForFolder )) {

				} else {
					// create new folder
					createFoldersInMail(service, existingFolders, path, mailUserName);
					existingFolders = new HashMap<>();
					existingFolders = getExistingFolders(service, mailUserName);
					idForFolder = getKeyFromValue(existingFolders, path);
				}
			} catch (Exception e) {
				// create new folder
				createFoldersInMail(service, existingFolders, path, mailUserName);
				existingFolders = new HashMap<>();
				existingFolders = getExistingFolders(service, mailUserName);
				idForFolder = getKeyFromValue(existingFolders, path);
			}
			logger.debug("... exist id exists .. " + idForFolder);

			OfficeBackupPolicy officeBackupPolicy = utilService.getOfficeBackupPolicyForUser(cloudId,
					device.getUserName());
			
			String userId=getUserId(mailUserName);
			// The image's OneDrive item id and the positional booleans are passed through as
			// given; their handling lives in the sync service.
			syncDownloadService.inPlaceRestoreForExchangeFromCloud(cloud, userName, mailUserName, backupFile,
					idForFolder, device.getDestCollection(), false,userId, false, officeBackupPolicy,
					bkpImage.getOdItemId(), true, false);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		logger.debug(" ... end of inplace restore mail  ....");

	}

	/**
	 * Creates every missing folder along folderPath under the mailbox's message root, one level at
	 * a time. The path is split into segments by java.nio rules and rebuilt with "/" so that each
	 * prefix matches the values getExistingFolders produces; for "Inbox/Projects/Alpha" it checks
	 * "Inbox", then "Inbox/Projects", then "Inbox/Projects/Alpha". Each level is created under the
	 * id of the level above, so the order of steps matters. A failure at one level is logged and
	 * the loop moves on.
	 */
	private void createFoldersInMail(ExchangeService service, Map<String, String> existingFolders, String folderPath,
			String userMail) {

		Path parsedPath = Paths.get(folderPath);
		String[] paths = StreamSupport.stream(parsedPath.spliterator(), false).map(Path::toString)
				.toArray(String[]::new);
		String checkPath = "";
		boolean isParent = false;
		// isParent is true only for the first segment, since it is reset at the end of every pass
		// and set again only while checkPath is still empty.
		for (String folPath : paths) {
			System.out.println("..... aaa .... " + folPath);
			if (!StringUtils.isEmpty(checkPath)) {
				checkPath = checkPath + "/" + folPath;

			} else {
				checkPath = folPath;
				isParent = true;
			}
			// containsValue scans the whole map, so each level costs a pass over all known
			// folders.
			boolean pathExists = existingFolders.containsValue(checkPath);
			logger.debug(checkPath + ".....pathexists.... " + pathExists);
			if (!pathExists) {
				try {
					// A top-level segment is created under MsgFolderRoot of the named mailbox, not
					// under the impersonated default.
					if (isParent) {
						Folder folder = new Folder(service);
						folder.setDisplayName(checkPath.replaceAll("/", ""));
						Mailbox userMailboxObj = new Mailbox(userMail);
						FolderId parentId = new FolderId(WellKnownFolderName.MsgFolderRoot, userMailboxObj);
						service.createFolder(folder, parentId);
					} else {
						// For "Inbox/Projects" the parent part is "Inbox" and the child part is
						// "/Projects", whose slash replaceAll removes before it becomes the
						// display name.
						String parentpath = checkPath.substring(0, checkPath.lastIndexOf('/'));
						String child = checkPath.substring(checkPath.lastIndexOf('/'));
						System.out.println(parentpath + "..." + child);
						Folder folder = new Folder(service);
						folder.setDisplayName(child.replaceAll("/", ""));
						FolderId parentId = new FolderId();
						parentId.setUniqueId(getKeyFromValue(existingFolders, parentpath));
						service.createFolder(folder, parentId);
					}
					// The map is re-read after each creation so the next level can find the new
					// parent's id. This rebinds only the local parameter, so the caller's map is
					// unchanged, and the caller re-reads folders itself afterwards.
					existingFolders = new HashMap<>();
					existingFolders = getExistingFolders(service, userMail);
				} catch (Exception e1) {
					logger.error("... ERRORR...... " + e1.getMessage());
				}

			}
			isParent = false;
		}

	}

	/**
	 * Reverse lookup: returns the first key whose value equals value, or null when there is none.
	 * The scan is linear and HashMap order is unspecified, so with duplicate values it is not
	 * defined which key is returned. It serves id→path maps, to get an id from a path, and path→id
	 * maps, to get a path from an id.
	 */
	public static String getKeyFromValue(Map<String, String> folderMap, Object value) {
		for (String key : folderMap.keySet()) {
			if (folderMap.get(key).equals(value)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Gets an app-only EWS token with the ADAL client-credential flow against the tenant's
	 * authority, waiting at most 30 seconds. It returns the access token, or the empty string when
	 * acquisition fails or times out, so callers get a non-null value either way. Being static
	 * synchronized, it shares one class-level lock with the three-argument overload, so token
	 * requests from this class run one at a time. Each call creates its own two-thread executor
	 * for ADAL and shuts it down in finally.
	 */
	public synchronized static String getEWSAccesToken(EWSAppSetting ewsAppSetting) {
		String accessToken = "";
		ExecutorService es = Executors.newFixedThreadPool(2);
		try {
			long start = System.currentTimeMillis();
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

			logger.debug("requesting token");
			Future<AuthenticationResult> future = context.acquireToken(RESOURCE,
					new ClientCredential(ewsAppSetting.getClientId(), ewsAppSetting.getClientSecretKey()), callback);
			// A timeout raises TimeoutException and a failed acquisition raises ExecutionException
			// from get; both land in the catch below and leave the token empty.
			AuthenticationResult result = future.get(30, TimeUnit.SECONDS);
			accessToken = result.getAccessToken();

		} catch (Exception e) {
			logger.error("... ERRORR...... " + e.getMessage());
		} finally {
			es.shutdown();
		}
		return accessToken;
	}

	/**
	 * Builds an EWS client using the Exchange2010_SP2 schema that authenticates with the given
	 * bearer token and impersonates senderAddr by principal name. The X-AnchorMailbox header names
	 * the same mailbox so the service routes requests to it. Errors are logged, and the partly
	 * configured object is returned, or null if the constructor itself failed.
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
	 * Finds the Graph user id for a mail address. The $filter query with top(1) asks for at most
	 * one user whose mail equals the address. A user whose mail and userPrincipalName both match,
	 * ignoring case, is preferred; otherwise the first user with a matching mail is taken. If none
	 * matches, userFound stays null and the final dereference throws NullPointerException, which
	 * the calling endpoint turns into status 500.
	 */
	private String getUserId(String mailUserName) {
		String emailId =mailUserName;
		com.microsoft.graph.models.User userFound = null;
		List<Option> requestOptions = new ArrayList<>();

		requestOptions.add(new QueryOption("$filter", "mail eq '" + emailId + "'"));
		UserCollectionPage iUserCollectionPage = OneDriveUtil.getGraphClient().users().buildRequest(requestOptions)
				.top(1).get();

		for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
			logger.debug(userObjVal.userPrincipalName + "... user val..." + userObjVal.givenName);
			if (emailId.equalsIgnoreCase(userObjVal.mail)
					&& emailId.equalsIgnoreCase(userObjVal.userPrincipalName)) {
				userFound = userObjVal;
				break;
			}
		}
		if (userFound == null) {
			for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
				if (emailId.equalsIgnoreCase(user.mail)) {
					userFound = user;
					break;
				}
			}

		}
		
		return userFound.id;
	}

	/**
	 * Writes one audit row for a portal view or download, and only when a login user is known. The
	 * object text is filePath + "/" + fileName, with " from device <name> " appended when a device
	 * name exists; for example "docs" and "report.pdf" on device "Laptop" give "docs/report.pdf
	 * from device Laptop ". The action type is the fixed value 4, and the timestamp is epoch
	 * milliseconds at save time.
	 */
	private void saveAuditHistory(DownloadFileTO downloadFileTO, String loginUserName, Cloud cloud, String deviceName,
			boolean isView) {
		if (!StringUtils.isEmpty(loginUserName)) {
			AuditHistory auditHistory = new AuditHistory();
			StringBuilder action = null;
			if (isView) {
				action = new StringBuilder("Viewed file ");
			} else {
				action = new StringBuilder("Downloaded file ");
			}
			auditHistory.setAction(action.toString());
			auditHistory.setActionByUserName(loginUserName);
			if (StringUtils.isEmpty(deviceName)) {
				auditHistory.setActionOnObject(downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName());
			} else {
				auditHistory.setActionOnObject(downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName()
						+ " from device " + (deviceName) + " ");
			}
			auditHistory.setTimestamp(System.currentTimeMillis());
			auditHistory.setActionUsingObject("Portal");
			auditHistory.setActionType(4);
			logger.debug("Action type" + auditHistory.getActionType());
			utilService.saveAudit(cloud.getCloudId(), auditHistory);

		}

	}

	
	/**
	 * Dispatches on the isFolder flag from getRequestParameters, which keeps the TO's default when
	 * the parameter is absent. Single files go to downloadBackupFileForPortal. Folders go to
	 * downloadBackupFolderForPortal with true in the position where downloadFolderAsZip passes the
	 * restoreDeletedFile flag.
	 */
	private DownloadTO backupFileDownloadForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			HttpServletResponse response, String browserType) {

    if(!downloadFileTO.isFolder())
			return downloadService.downloadBackupFileForPortal(downloadFileTO, cloud, cloudName, response, browserType);
		else
			return downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, response, browserType, true);

	}

	/**
	 * Passes an empty string as the service's last argument; the result is returned unchanged to
	 * getPhoto.
	 */
	private byte[] backupFileDownloadPhotoForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName) {

		return downloadService.downloadContactsPhotoForPortal(downloadFileTO, cloud, cloudName, "");

	}

	/**
	 * Collects the common query parameters into a new DownloadFileTO. filePath, fileName and
	 * userName are Base64 UTF-8 decoded when non-empty, while actionType and gatewayName are
	 * copied as sent. isFolder is set only when present, and any value but "true" in any letter
	 * case means false. Missing values are stored as they came, for example null for an absent
	 * fileName.
	 */
	private DownloadFileTO getRequestParameters(HttpServletRequest request, String cloudName) {
		DownloadFileTO downloadFileTO = new DownloadFileTO();
		String actionType = request.getParameter("actionType");
		String filePath = request.getParameter("filePath");
		if (!StringUtils.isEmpty(filePath)) {
			filePath = decodeBase64UTFString(request.getParameter("filePath"));
		}
		String userName = request.getParameter("userName");
		String fileName = request.getParameter("fileName");
		if (!StringUtils.isEmpty(fileName)) {
			fileName = decodeBase64UTFString(request.getParameter("fileName"));
		}
		if (!StringUtils.isEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		String gatewayName = request.getParameter("gatewayName");
		String isFolder = request.getParameter("isFolder");
		if (!StringUtils.isEmpty(isFolder)) {
			downloadFileTO.setFolder(Boolean.parseBoolean(isFolder));
		}

		downloadFileTO.setCloudName(cloudName);
		downloadFileTO.setFileName(fileName);
		downloadFileTO.setFilePath(filePath);
		downloadFileTO.setGatewayName(gatewayName);
		downloadFileTO.setUserName(userName);
		downloadFileTO.setActionType(actionType);
		return downloadFileTO;
	}

	/**
	 * Decodes Base64 with the commons-codec helper and reads the bytes as UTF-8, so text the
	 * client encoded as Base64 of its UTF-8 bytes comes back as the original text. Java requires
	 * UTF-8 support on every platform, so the catch that returns the input unchanged would run
	 * only where that charset is missing. Runtime errors from decoding are not caught here and
	 * reach the endpoint's own handler.
	 */
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

	/**
	 * First call of a zip export. It sets attachment headers, builds the archive through
	 * downloadFolderAsZip, and returns its location in the file-download-path header, the same
	 * name writeFileInResponse reads back as a Base64 parameter. Any exception, including a
	 * request without a user-agent header, ends in status 500.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/download/folderAsZip/", method = RequestMethod.GET)
	public void downloadSyncPortalFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		InputStream inputStream = null;
		String browserType = request.getHeader("user-agent");

		logger.debug(".......download folder as zip....");
		try {

			String fileName = "";
			String syncRevisionId = "";
			String filePath = "";
			String userName = "";
			String gatewayName = "";
			String sourceDeviceUUID = "";
			boolean isFolder = false;
			boolean isSync = false;
			// Keys are matched ignoring case and each value overwrites the previous one, so for a
			// repeated key the last value wins. fileName and filePath taken here stay encoded; the
			// headers and the service use the decoded copies from getRequestParameters.
			Map<String, String[]> parameters = request.getParameterMap();
			for (String key : parameters.keySet()) {
				logger.debug("....key...." + key);
				String[] vals = parameters.get(key);
				for (String val : vals) {
					logger.debug("....val...." + val);
					if ("fileName".equalsIgnoreCase(key)) {
						fileName = val;
					}
					if ("syncRevisionId".equalsIgnoreCase(key)) {
						syncRevisionId = val;
					}
					if ("filePath".equalsIgnoreCase(key)) {
						filePath = val;
					}
					if ("userName".equalsIgnoreCase(key)) {
						userName = val;
						userName = decodeBase64UTFString(userName);
					}
					if ("isFolder".equalsIgnoreCase(key)) {
						isFolder = Boolean.parseBoolean(val);
					}
					if ("isSync".equalsIgnoreCase(key)) {
						isSync = Boolean.parseBoolean(val);
					}
					if ("deviceUUID".equalsIgnoreCase(key)) {
						sourceDeviceUUID = val;
					}

				}

			}

			// userName and the revision id come from the loop above, and the remaining fields come
			// from the decoded parameters in this TO.
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			boolean isrestoreDeletedFile = false;
			String restoreDeletedFileStr = request.getParameter("restoreDeletedFile");
			if (!StringUtils.isEmpty(restoreDeletedFileStr)) {
				isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
				logger.debug("...isrestoreDeletedFile..........." + isrestoreDeletedFile);
			}
			logger.debug("...isrestoreDeletedFile..........." + isrestoreDeletedFile);
			downloadFileTO.setBackupID(syncRevisionId);
			downloadFileTO.setDeviceUUID(sourceDeviceUUID);
			logger.debug(syncRevisionId + " Filename ..." + downloadFileTO.getFileName());
			logger.debug(syncRevisionId + "  DOWNLOAD FILE  STARTED for portal1 ...." + fileName);
			String deviceUUID = "Portal";
			DownloadTO downloadTO = null;
			String saltKey = utilService.getEncryptionKey(1, "sync");
			Cloud cloud = utilService.getCloud(1);
			// Cache headers are added before the body so the browser revalidates instead of
			// serving a cached archive.
			response.addHeader("Pragma", "public");
			response.addHeader("Expires", String.valueOf(200));
			response.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			// Firefox gets the RFC 5987 filename* form, Chrome a bare filename, and other browsers
			// a quoted one. The name is inserted as given, so fileName "photos" gives "attachment;
			// filename*=UTF-8''photos.zip" for Firefox.
			if (browserType.contains("Firefox")) {
				response.setHeader("Content-Disposition",
						"attachment; filename*=UTF-8''" + downloadFileTO.getFileName() + ".zip");
			} else if (browserType.contains("Chrome")) {
				response.setHeader("Content-Disposition",
						"attachment; filename=" + downloadFileTO.getFileName() + ".zip");
			} else {
				response.setHeader("Content-Disposition",
						"attachment; filename=\"" + downloadFileTO.getFileName() + ".zip" + "\"");
			}

			response.addHeader("Content-Transfer-Encoding", "binary");
			response.addHeader("filename", downloadFileTO.getFileName() + ".zip");
			response.addHeader("Content-Transfer-Encodingsdasda", "binary");
			response.setContentType("application/octet-stream");
			downloadTO = downloadFolderAsZip(cloud, userName, downloadFileTO.getFileName(),
					downloadFileTO.getFilePath(), saltKey, deviceUUID, syncRevisionId, response, browserType, isSync,
					downloadFileTO, isrestoreDeletedFile);

			// A null result from the service makes this line throw, which ends the request with
			// status 500 after the headers above were already set.
			response.addHeader("file-download-path", downloadTO.getPath());
			logger.debug("header name....." + response.getHeader("file-download-path"));
			logger.debug("header name....." + response.getHeader("filename"));
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.error("error trying to download folder..." + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		logger.debug(" end of  download file  Completed for portal ....");
	}

	private DownloadTO downloadFolderAsZip(Cloud cloud, String userName, String fileName, String filePath,
			String saltKey, String deviceUUID, String syncRevisionId, HttpServletResponse response, String browserType,
			boolean isSync, DownloadFileTO downloadFileTO, boolean isrestoreDeletedFile) {

		// Sync downloads refresh the TO with the caller's userName, fileName and filePath and go
		// to the sync service with the revision id; backup downloads pass the TO on as it is,
		// together with the restoreDeletedFile flag.
		if (isSync) {
			downloadFileTO.setUserName(userName);
			downloadFileTO.setFileName(fileName);
			downloadFileTO.setFilePath(filePath);
			return syncDownloadService.downloadZipSyncFileForPortal(downloadFileTO, cloud, response, browserType,
					isrestoreDeletedFile, syncRevisionId);
		} else {
			return downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, response, browserType,
					isrestoreDeletedFile);
		}

	}

	/**
	 * Replaces the injected sync service with the given implementation instance.
	 */
	public void setSyncDownloadService(SyncDownloadServiceImpl syncDownloadService) {
		this.syncDownloadService = syncDownloadService;
	}

	/**
	 * Answers 200 when a file exists at the path in the filePath header and 507 when it does not.
	 * A missing header makes new File(null) throw NullPointerException, which gives 500.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/delete/zipFile/", method = RequestMethod.DELETE)
	public void deleteZipFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String filePath = request.getHeader("filePath");
		try {
			logger.debug("filePath...." + filePath);
			File file = new File(filePath);

			if (file.exists()) {
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				logger.debug("File not presnt..." + filePath);
				response.setStatus(507);
			}

		} catch (ParacloudBackupException e) {
			logger.trace("" + e);
			logger.debug(" File not found during download  ...." + e.getMessage());
			response.setStatus(449);
		} catch (Exception e) {
			logger.trace("" + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug(" end of  download file  delete for portal ....");
	}

	/**
	 * Lists folder names in the device owner's mailbox so a restore target can be browsed. Without
	 * a folderpath header it returns the Graph top-level folder names, plus an "In-Place Archive"
	 * entry when the owner's policy enables in-place archive backup. With a folderpath it builds a
	 * path → id map, from EWS when the path starts with "In-Place Archive" and from Graph
	 * otherwise, looks up the id of folderpath, and returns the names of that folder's children.
	 * An unknown device gives 406, other errors give 500, and both return a null view.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/mail/folders/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getMailFolders(@PathVariable("cloudName") String cloudName1,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		
		String cloudName = cloudName1;
		ModelAndView modelAndView = new ModelAndView();

		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");
		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/mail/folders/{deviceUUID}...  to get child folders of "
				+ deviceUUID);
		try {

			Cloud cloud = utilService.getCloud(1);
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				logger.error("...invalid device.....");
				return null;
			}
			User userObj = utilService.getUserInfoByName(1, device.getUserName());
			String userMail = userObj.getEmailId();
			// A set OneDrive login id overrides the email address used for both the Graph lookup
			// and EWS impersonation.
			if (!StringUtils.isEmpty(userObj.getOdbLoginId())) {
				userMail = userObj.getOdbLoginId();
			}
			logger.debug(".... trying to get folders..... " + device.getUserName());
			GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();
			
			String emailId = userMail;

			// Same preference order as getUserId: a user whose mail and principal name both match
			// first, otherwise the first matching mail. A null result fails later at userFound.id
			// and gives 500.
			com.microsoft.graph.models.User userFound = null;
			List<Option> requestOptions = new ArrayList<>();

			requestOptions.add(new QueryOption("$filter", "mail eq '" + emailId + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

			for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObjVal.userPrincipalName + "... vals..." + userObjVal.givenName);
				if (emailId.equalsIgnoreCase(userObjVal.mail)
						&& emailId.equalsIgnoreCase(userObjVal.userPrincipalName)) {
					userFound = userObjVal;
					break;
				}
			}
			if (userFound == null) {
				for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
					if (emailId.equalsIgnoreCase(user.mail)) {
						userFound = user;
						break;
					}
				}

			}
			OfficeBackupPolicy officeBackupPolicy = utilService.getOfficeBackupPolicyForUser(cloudId,device.getUserName());
			boolean isInplaceArchive = false;
			// A missing policy counts as archive disabled.
			if (officeBackupPolicy != null && officeBackupPolicy.isInPlaceMailArchiveEnabled()) {
				isInplaceArchive = true;
			}
			logger.debug("....path ...." + folderpath);
			if (StringUtils.isEmpty(folderpath)) {
				List<String> folders = getParentMailFolders(graphClient, userFound.id);
				if(isInplaceArchive){
					// Appended after the Graph names, so the archive entry is always the list's
					// last element when present.
					folders.add("In-Place Archive");
				}
				modelAndView.addObject(folders);
			} else {
				Map<String, String> exisfolderPathMap = new HashedMap();
				logger.debug("....not emptypath ...." + folderpath+"....");
				ExchangeService service= null;
				// The prefix test is case-sensitive, so a header must start with "In-Place
				// Archive" exactly as addInPlaceArchiveFolders writes its keys.
				if (folderpath.startsWith("In-Place Archive")){
					logger.debug("........inside ews folders.....");
					EWSAppSetting appSetting = utilService.getEwsAppSettingDetail(1);
					String token = getEWSAccesToken(appSetting.getClientId(), appSetting.getClientSecretKey(),
							appSetting.getTenantId());
					service = getAuthenticatedService(token, emailId);
					// Keys look like "In-Place Archive" for the root and "In-Place
					// Archive/Inbox/Q1" below it, each mapped to an EWS unique id.
					Map<String, String> archiveFolderPathMap = addInPlaceArchiveFolders(service, emailId);
					exisfolderPathMap.putAll(archiveFolderPathMap);
				}else{
				
				exisfolderPathMap = getExistingFoldersID(graphClient, userFound.id);
			}
				for (Map.Entry<String, String> entry : exisfolderPathMap.entrySet()) {
					logger.debug(entry.getKey() + "...all-paths....." + entry.getValue());
				}
				// Requires an exact, case-sensitive match with a map key; a path that is not found
				// gives a null id for the child lookup.
				String folderId = exisfolderPathMap.get(folderpath);
				logger.debug(folderpath + "..... folderpathid ..." + folderId);
				List<String> childFolders = new ArrayList<>();
				if (folderpath.startsWith("In-Place Archive")){
					EWSAppSetting appSetting = utilService.getEwsAppSettingDetail(1);
					String token = getEWSAccesToken(appSetting.getClientId(), appSetting.getClientSecretKey(),
							appSetting.getTenantId());
					service = getAuthenticatedService(token, emailId);
					childFolders = getExistingChildFoldersForInPlace(service,folderId, folderpath);
				}else{
				childFolders = getExistingChildFolders(graphClient, userFound.id, folderId);
				}
				modelAndView.addObject(childFolders);
				logger.debug("...size of child.." + childFolders.size());

			}

			
			response.setStatus(HttpServletResponse.SC_OK);
			return modelAndView;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("...error trying to get folders......" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;

		}

	}

	/**
	 * Returns the display names of the direct children of an EWS folder. Blank names and, ignoring
	 * case, the exact names PersonMetadata, Tasks, ExternalContacts, Files and Calendar are
	 * skipped. FolderView(Integer.MAX_VALUE) asks for all children in a single page. On error the
	 * stack trace is printed and the names gathered so far are returned, possibly none.
	 */
	private static List<String> getExistingChildFoldersForInPlace(ExchangeService service, String parentFolderId,
			String parentPath) {
		List<String> childFolders = new ArrayList<String>();
		try {
			FindFoldersResults foundFolders = service.findFolders(new FolderId(parentFolderId),
					new FolderView(Integer.MAX_VALUE));
			for (Folder subFolder : foundFolders) {
				String path = subFolder.getDisplayName();
				if (!StringUtils.isEmpty(subFolder.getDisplayName())
						&& !"PersonMetadata".equalsIgnoreCase(subFolder.getDisplayName())
						&& !"Tasks".equalsIgnoreCase(subFolder.getDisplayName())
						&& !"ExternalContacts".equalsIgnoreCase(subFolder.getDisplayName())
						&& !"Files".equalsIgnoreCase(subFolder.getDisplayName())
						&& !"Calendar".equalsIgnoreCase(subFolder.getDisplayName())) {

					logger.debug(path + ".....folder...." + subFolder.getDisplayName());
					childFolders.add(path);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return childFolders;
	}

	/**
	 * Builds a path → id map of the archive mailbox's folder tree for getMailFolders. The archive
	 * root maps from "In-Place Archive", and each filtered top-level folder maps from "In-Place
	 * Archive/<name>". Deeper levels come from the recursive findAllSubFolders, giving keys such
	 * as "In-Place Archive/Inbox/Q1". The same five system names as in
	 * getExistingChildFoldersForInPlace are skipped at every level, and on error the map built so
	 * far is returned.
	 */
	private static Map<String, String> addInPlaceArchiveFolders(ExchangeService service, String userMail) {
		Map<String, String> existingFolders = new HashedMap();
		Mailbox userMailbox = new Mailbox(userMail);
	    String uniqId= "";
		try {
		      // Folder.bind resolves the archive root of the service's impersonated mailbox, while
		      // the search below names userMail explicitly; getMailFolders passes the same address
		      // to both.
		      Folder archfolder = Folder.bind(service, WellKnownFolderName.ArchiveMsgFolderRoot);
		      uniqId= archfolder.getId().getUniqueId();
		      existingFolders.put("In-Place Archive", uniqId);
		      FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot,userMailbox);
	           FindFoldersResults inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
	           for(Folder folder : inPlaceFolders.getFolders()) {
	           	if(!StringUtils.isEmpty(folder.getDisplayName())
							&&  !"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
							&&  !"Tasks".equalsIgnoreCase(folder.getDisplayName())
							&&  !"ExternalContacts".equalsIgnoreCase(folder.getDisplayName())
							&&  !"Files".equalsIgnoreCase(folder.getDisplayName())
							&& !"Calendar".equalsIgnoreCase(folder.getDisplayName())){
	           	 // Top-level keys get the prefix directly, for example "In-Place Archive/Inbox".
	           	 String folderPath = IN_PLACE_ARCHIVE + folder.getDisplayName();
	           	existingFolders.put(folderPath, folder.getId().getUniqueId());
					// The recursion gets the bare display name as parentPath, which
					// findAllSubFolders prefixes itself.
					findAllSubFolders(service,folder.getId(),folder.getDisplayName(),existingFolders);
	           }
	          }
	          existingFolders.put("In-Place Archive", uniqId);
	      
	       
	    } catch (Exception e2) {
	        e2.printStackTrace();
	    }
		return existingFolders;

	}

	/**
	 * Depth-first walk that adds each filtered subfolder to existingFolders as prefixed path → id.
	 * parentPath is a bare name at the first level and an already prefixed path during recursion,
	 * so the prefix is stripped everywhere and added back once. For example, parentPath "In-Place
	 * Archive/Inbox/Q1" and child "Old" give "In-Place Archive/In-Place Archive/Inbox/Q1/Old",
	 * then "Inbox/Q1/Old", then "In-Place Archive/Inbox/Q1/Old".
	 */
	private static void findAllSubFolders(ExchangeService service, FolderId parentFolderId,String parentPath,Map<String, String> existingFolders) {
	    try {
	    	 
	        FindFoldersResults foundFolders = service.findFolders(parentFolderId,new FolderView(Integer.MAX_VALUE));
	        for (Folder subFolder : foundFolders) {
	            if(!StringUtils.isEmpty(subFolder.getDisplayName())
						&&  !"PersonMetadata".equalsIgnoreCase(subFolder.getDisplayName())
						&&  !"Tasks".equalsIgnoreCase(subFolder.getDisplayName())
						&&  !"ExternalContacts".equalsIgnoreCase(subFolder.getDisplayName())
						&&  !"Files".equalsIgnoreCase(subFolder.getDisplayName())
						&& !"Calendar".equalsIgnoreCase(subFolder.getDisplayName())){
	                String path = IN_PLACE_ARCHIVE+parentPath+ "/" + subFolder.getDisplayName();
	                logger.debug("...before replacepath..." +path);
	                // replaceAll treats the prefix as a regular expression, but none of its
	                // characters are special there, so every literal occurrence is removed,
	                // including one inside a folder name.
	                path=path.replaceAll(IN_PLACE_ARCHIVE, "");
    				
    				// Removes up to 15 leading slashes. An empty parentPath gives "In-Place
    				// Archive//Old", then "/Old", then "Old".
    				for (int i = 0; i < 15; i++) {
    					if(path.startsWith("/")){
    						path=path.replaceFirst("/", "");
    					}
    				}
    				logger.debug("...after replacepath..." +path);
    				path=IN_PLACE_ARCHIVE+path;
	                logger.debug(path + ".....folder...." + subFolder.getDisplayName());
	            	existingFolders.put(path, subFolder.getId().getUniqueId());
					
					// The prefixed path becomes the next parentPath, which is why the strip step
					// above is needed; nesting depth is bounded only by the call stack.
					findAllSubFolders(service,subFolder.getId(),path,existingFolders);
	            }
	           
	              
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Same client-credential flow, 30-second wait and empty-string result on failure as the
	 * EWSAppSetting overload, but with explicit client id, secret and tenant; it shares that
	 * overload's class-level lock.
	 */
	public synchronized static String getEWSAccesToken(String clientId, String secret, String tenantId) {
		String accessToken = "";
		ExecutorService es = Executors.newFixedThreadPool(2);
		try {
			long start = System.currentTimeMillis();
			AuthenticationContext context = new AuthenticationContext(AUTHORITY + tenantId, false, es);
			AuthenticationCallback callback = new AuthenticationCallback() {

				@Override
				public void onSuccess(Object result) {
					logger.debug("received token");
				}

				@Override
				public void onFailure(Throwable exc) {
					throw new RuntimeException(exc);
				}
			};

			logger.debug(tenantId + ".... requesting token ...." + clientId);
			Future<AuthenticationResult> future = context.acquireToken(RESOURCE,
					new ClientCredential(clientId, secret), callback);
			AuthenticationResult result = future.get(30, TimeUnit.SECONDS);
			accessToken = result.getAccessToken();
			logger.debug("...ews access token received....");
		} catch (Exception e) {
			logger.error("...error trying ...." + e.getMessage());
		} finally {
			es.shutdown();
		}
		return accessToken;
	}

	/**
	 * Variant of the archive walk that appends the Folder objects to archivelistFolderItems
	 * depth-first and maps id → prefixed path, the reverse of the other overload's map. No system
	 * folder names are filtered out, and it returns the same list it was given.
	 */
	private static List<Folder> findAllSubFolders(ExchangeService service, FolderId parentFolderId, String parentPath,
			List<Folder> archivelistFolderItems, Map<String, String> folderPathMap) {
		try {
			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));
			for (Folder subFolder : foundFolders) {
				String path = IN_PLACE_ARCHIVE + parentPath + "/" + subFolder.getDisplayName();
				logger.debug("...before replacepath..." + path);
				path = path.replaceAll(IN_PLACE_ARCHIVE, "");

				for (int i = 0; i < 15; i++) {
					if (path.startsWith("/")) {
						path = path.replaceFirst("/", "");
					}
				}
				logger.debug("...after replacepath..." + path);
				path = IN_PLACE_ARCHIVE + path;
				logger.debug(path + ".....folder...." + subFolder.getDisplayName());
				archivelistFolderItems.add(subFolder);
				// Keyed by unique id, so a folder seen twice would overwrite its own entry instead
				// of adding a second one.
				folderPathMap.put(subFolder.getId().getUniqueId(), path);
				findAllSubFolders(service, subFolder.getId(), path, archivelistFolderItems, folderPathMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return archivelistFolderItems;
	}

	/**
	 * Returns the display names of the child folders of one Graph mail folder, read page by page
	 * through the childFolders delta query. A name is dropped if it contains any of the listed
	 * words anywhere, so a substring match also hides a name such as "My Files Archive". All other
	 * names are kept in page order.
	 */
	private static List<String> getExistingChildFolders(GraphServiceClient<Request> graphClient, String userId,
			String folderId) {

		List<String> childFolderName = new ArrayList<>();
		UserRequestBuilder users = graphClient.users(userId);
		MailFolderRequestBuilder mailFolders = users.mailFolders(folderId);
		String deltaLink = "";
		MailFolderDeltaCollectionPage deltaPage = mailFolders.childFolders().delta().buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> currentPage = null;
		List<MailFolder> listItems = new ArrayList<>();
		 int i=0;
		 // Pages are followed through getNextPage until none remains or a page arrives empty; in
		 // Graph delta paging the last page carries a deltaLink instead of a next link.
		 do {
				currentPage = deltaPage.getCurrentPage();
				listItems.addAll(currentPage);
				// If nextpage exists, save deltalink or nextlink from current page
				deltaLink = deltaPage.deltaLink();
				if(deltaLink==null){
					deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(graphClient.getServiceRoot(), "");
				}
				if(deltaPage.getNextPage()==null){
					break;
				}
				deltaPage = deltaPage.getNextPage().buildRequest().get();
				i++;
				if (currentPage.size() <=0) {
					break;
				}
				isNextPageExists = true;
		   } while (isNextPageExists);
		for (MailFolder fol : listItems) {
			String folderName = fol.displayName;
			System.out.println("...all name... " + folderName);
			// The empty branch is how excluded names are skipped; only the else branch collects.
			if (folderName.contains("Contacts") || folderName.contains("Calendar") || folderName.contains("Yammer Root")
					|| folderName.contains("Outbox") || folderName.contains("Journal")
					|| folderName.contains("Team Chat") || folderName.contains("Files")
					|| folderName.contains("Companies") || folderName.contains("PersonMetadata")
					|| folderName.contains("Feeds") || folderName.contains("Inbound")
					|| folderName.contains("Outbound") || folderName.contains("Recipient Cache")
					|| folderName.contains("Conversation History")) {

			}else{
				childFolderName.add(fol.displayName);
			}

		}
		System.out.println("...total folders.. " + childFolderName.size());
		return childFolderName;

	}

	/**
	 * Walks the whole folder tree under the mailbox's message root with a deep EWS FindFolders
	 * search, 100 folders per request, and maps each folder id to a slash path. A folder's path is
	 * its parent's path plus its own name when the parent is already mapped, otherwise just its
	 * own name; if Inbox was seen before its child Projects, Projects maps to "Inbox/Projects".
	 * Direct children of the root have no mapped parent and keep their bare names. Errors are
	 * logged and the map gathered so far is returned.
	 */
	private static Map<String, String> getExistingFolders(ExchangeService service, String userMail) {
		Map<String, String> folderMap = new HashMap<String, String>();

		try {
			FolderView folderView = new FolderView(100);
			FolderId rootFolderId = new FolderId(WellKnownFolderName.MsgFolderRoot, new Mailbox(userMail));
			folderView.setTraversal(FolderTraversal.Deep);
			FindFoldersResults findFolders;
			do {
				findFolders = service.findFolders(rootFolderId, folderView);

				for (Folder folder : findFolders.getFolders()) {
					String folderName = folder.getDisplayName();
					// The result depends on order: a child returned before its parent keeps its
					// bare name, because the parent lookup finds nothing yet.
					if (folder.getParentFolderId() != null) {
						String parentName = folderMap.get(folder.getParentFolderId().getUniqueId());
						if(!StringUtils.isEmpty(parentName)){
							folderName= parentName + "/" + folderName;
						}
					}
					folderMap.put(folder.getId().getUniqueId(), folderName);
				}
				// The offset advances by the number of folders just returned, and the loop repeats
				// while the server reports more available.
				folderView.setOffset(folderView.getOffset() + findFolders.getFolders().size());
			} while (findFolders.isMoreAvailable());

		} catch (Exception e) {
			logger.error("... ERRORR...... " + e.getMessage());
		}
		return folderMap;
	}

	/**
	 * Builds a path → id map of a Graph mailbox for getMailFolders. It reads every page of the
	 * mailFolders delta query and then fetches each folder's parent. Folders directly under "Top
	 * of Information Store" map from their display name, and folders with children are expanded by
	 * addChildFolders into "Parent/Child" keys. One extra Graph request is made per listed folder
	 * and one per expanded folder.
	 */
	static Map<String, String> getExistingFoldersID(GraphServiceClient<Request> graphClient, String userId) {

		UserRequestBuilder users = graphClient.users(userId);
		MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
		String deltaLink = "";
		MailFolderDeltaCollectionPage deltaPage = mailFolders.delta().buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> currentPage = null;
		List<MailFolder> listItems = new ArrayList<>();
		 int i=0;
		 do {
				currentPage = deltaPage.getCurrentPage();
				listItems.addAll(currentPage);
				// If nextpage exists, save deltalink or nextlink from current
				// page
				deltaLink = deltaPage.deltaLink();
				if (deltaLink == null) {
					deltaLink = deltaPage.getNextPage().getRequestUrl()
							.replaceFirst(graphClient.getServiceRoot(), "");
				}
				if(deltaPage.getNextPage()==null){
					break;
				}

				deltaPage = deltaPage.getNextPage().buildRequest().get();
				i++;
				if (currentPage.size() <=0) {
					break;
				 }
				isNextPageExists = true;
				} while (isNextPageExists);

				Map<String, String> folderPathMap = new HashMap<>();
				List<MailFolder> sublistItems = new ArrayList<>();

				listItems.forEach((fol) -> {
					// One request per listed folder to learn its parent's display name, which
					// decides whether the folder counts as top level.
					MailFolder parentFolder = mailFolders.byId(fol.parentFolderId).buildRequest().get();
					if(parentFolder.displayName.equalsIgnoreCase("Top of Information Store")){
						folderPathMap.put(fol.displayName, fol.id);
				}
					// Expansion starts from any folder with children, whether or not it is top
					// level; addChildFolders registers it under its bare name when no path is
					// known.
					if (fol.childFolderCount > 0) {
						addChildFolders(mailFolders, sublistItems, folderPathMap, fol);
					}
				});
				logger.debug("...total folders.. " + folderPathMap.size());
		return folderPathMap;
	}

	/**
	 * Adds fol's children to folderPathMap keyed by path and recurses into children that have
	 * children of their own. fol's path is found by reverse lookup of its id, and fol is
	 * registered under its bare name when it has no entry yet. Only the first page returned by the
	 * childFolders request is read. sublistItems collects the child folder objects that were
	 * visited.
	 */
	private static void addChildFolders(MailFolderCollectionRequestBuilder mailFolders, List<MailFolder> sublistItems,
			Map<String, String> folderPathMap, MailFolder fol) {
		MailFolderCollectionPage childFolderPage = mailFolders.byId(fol.id).childFolders().buildRequest()
				.get();
		List<MailFolder> childFolders = childFolderPage.getCurrentPage();
		String parentPath1 = getKeyFromValue(folderPathMap, fol.id);
		if (StringUtils.isEmpty(parentPath1)) {
			String pathva = fol.displayName;
			if (!StringUtils.isEmpty(parentPath1)) {
				pathva = parentPath1 + "/" + fol.displayName;
			}
			folderPathMap.put(pathva, fol.id);
		}
		childFolders.forEach((MailFolder chfol) -> {
			// Each child's parent is fol, so the lookup finds fol's path. With "Inbox" mapped,
			// child "Projects" becomes "Inbox/Projects" and its child "Alpha" becomes
			// "Inbox/Projects/Alpha".
			String parentPath = getKeyFromValue(folderPathMap, chfol.parentFolderId);
			String path = getPath(fol, chfol, parentPath);

			folderPathMap.put(path, chfol.id);
			if (chfol.childFolderCount > 0) {
				addChildFolders(mailFolders, sublistItems, folderPathMap, chfol);
				sublistItems.addAll(childFolders);
			}
		});

		sublistItems.addAll(childFolders);

	}

	/**
	 * Prefers the known parent path and otherwise uses fol's name. A null parentPath with fol
	 * "Inbox" and child "Projects" gives "Inbox/Projects", while parentPath "Inbox/Projects" with
	 * child "Alpha" gives "Inbox/Projects/Alpha".
	 */
	private static String getPath(MailFolder fol, MailFolder chfol, String parentPath) {
		String path = fol.displayName + "/" + chfol.displayName;
		if (!StringUtils.isEmpty(parentPath)) {
			path = parentPath + "/" + chfol.displayName;
		}
		return path;
	}

	/**
	 * Returns the names of the mailbox's top-level folders: every folder from the delta listing
	 * whose parent is named "Top of Information Store", minus names containing any of the excluded
	 * words. As in getExistingFoldersID, the parent of each listed folder is fetched with one
	 * Graph request before the name filter applies.
	 */
	private static List<String> getParentMailFolders(GraphServiceClient<Request> graphClient, String userId) {

		List<String> folderNames = new ArrayList<>();

		UserRequestBuilder users = graphClient.users(userId);
		MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
		String deltaLink = "";
		MailFolderDeltaCollectionPage deltaPage = mailFolders.delta().buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> currentPage = null;
		List<MailFolder> listItems = new ArrayList<>();
		 int i=0;
		 // Same paging rule as getExistingChildFolders: stop when there is no next page or a page
		 // is empty.
		 do {
				currentPage = deltaPage.getCurrentPage();
				listItems.addAll(currentPage);
				deltaLink = deltaPage.deltaLink();
				if (deltaLink == null) {
					deltaLink = deltaPage.getNextPage().getRequestUrl()
							.replaceFirst(graphClient.getServiceRoot(), "");
				}
				if(deltaPage.getNextPage()==null){
					break;
				}

				deltaPage = deltaPage.getNextPage().buildRequest().get();
				i++;
				if (currentPage.size() <=0) {
					break;
				}
				isNextPageExists = true;
			} while (isNextPageExists);

		Map<String, String> folderPathMap = new HashMap<>();

		for (MailFolder fol : listItems) {
			MailFolder parentFolder = mailFolders.byId(fol.parentFolderId).buildRequest().get();
			
			String folderName = fol.displayName;
			// Excluded names are matched as substrings anywhere in the name, and only names that
			// pass that filter reach the parent-name test.
			if (folderName.contains("Contacts") || folderName.contains("Calendar") || folderName.contains("Yammer Root")
					|| folderName.contains("Outbox") || folderName.contains("Journal")
					|| folderName.contains("Team Chat") || folderName.contains("Files")
					|| folderName.contains("Companies") || folderName.contains("PersonMetadata")
					|| folderName.contains("Feeds") || folderName.contains("Inbound")
					|| folderName.contains("Outbound") || folderName.contains("Recipient Cache")
					|| folderName.contains("Conversation History")) {

			}else if(parentFolder.displayName.equalsIgnoreCase("Top of Information Store")){
				folderNames.add(fol.displayName);
			}

		}
		logger.debug("...total folders.. " + folderPathMap.size());
		for (String entry : folderNames) {
			logger.debug("...all paths....." + entry);
		}
		return folderNames;
	}

	/**
	 * Lists OneDrive subfolder names in the device owner's drive at the path given in the
	 * folderpath header, by way of getFoldersForOneDrivePath. An unknown device gives 406. Errors
	 * other than Graph service errors, which the helper absorbs, give 500. Both cases return a
	 * null view.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getOneDriveFolders(@PathVariable("cloudName") String cloudName1,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();

		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");
		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}...  to get child folders of "
				+ deviceUUID);
		try {

			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				logger.error("...invalid device.....");
				return null;
			}

			GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();
			User user = utilService.getUserInfoByName(cloudId, device.getUserName());
			String emailId = user.getEmailId();
			List<String> folders = getFoldersForOneDrivePath(cloudId, emailId, folderpath, graphClient);
			modelAndView.addObject(folders);
			response.setStatus(HttpServletResponse.SC_OK);
			return modelAndView;
		} catch (Exception e) {

			logger.error("...unable to get folders...." + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;

		}

	}

	/**
	 * Finds the user by mail with a top(1) filter and takes the first result without further
	 * checks. It then lists the children of the drive root when path is empty or "/", or otherwise
	 * of the item addressed with the "root:/<path>" syntax, for example "Documents/Reports". Only
	 * items with a folder facet are kept, and only the first page of children is read. A user who
	 * is not found gives an empty list, and a GraphServiceException returns the list as it stands.
	 */
	private List<String> getFoldersForOneDrivePath(int cloudId, String userMail, String path,
			GraphServiceClient<Request> graphClient) {
		List<String> folders = new ArrayList<>();
		try {
			com.microsoft.graph.models.User userFound = null;
			List<Option> requestOptions = new ArrayList<>();

			requestOptions.add(new QueryOption("$filter", "mail eq '" + userMail + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userFound = userObj;
				break;
			}
			if (userFound == null) {
				logger.error("... user not found ...");
				return new ArrayList<>();

			}
			Drive drive = graphClient.users(userFound.id).drive()
					.buildRequest().get();
			String driveId = drive.id;
			DriveItemCollectionPage iDriveItemCollectionPage = null;
			DriveItem item = null;
			if (StringUtils.isEmpty(path) || path.equalsIgnoreCase("/")) {
				iDriveItemCollectionPage = graphClient.drives(driveId).root().children().buildRequest().get();
			} else {
				// The path is appended as given, so nested folders use "/" separators relative to
				// the drive root.
				item = graphClient.customRequest("/drives/" + driveId + "/root:/" + path, DriveItem.class)
						.buildRequest().get();
				iDriveItemCollectionPage = graphClient.users(userFound.id).drive()
						.items(item.id).children()
						.buildRequest().get();
			}

			if (iDriveItemCollectionPage != null) {
				List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
				for (DriveItem driveItem : currentPage) {
					// Files have no folder facet, so this check keeps folders only.
					if (driveItem.folder != null) {
						logger.debug("..... items... " + driveItem.name);
						folders.add(driveItem.name);
					}
				}
			}

		} catch (GraphServiceException e) {
			logger.error(".... error trying to get folders... " + e.getMessage());

		}
		return folders;
	}

	/**
	 * Second call of a zip or PST export. It streams the file named by the Base64-encoded
	 * file-download-path parameter and deletes it after a complete write. Nothing is written when
	 * the parameter is missing, the file is absent, or its canonical path lies outside the
	 * download directory. The browser comes from the browser-type parameter; a missing one makes
	 * contains throw, which gives 500.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/get/fileAsStream/", method = RequestMethod.GET)
	public void writeFileInResponse(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String fullyQualifiedPath = request.getParameter("file-download-path");
		String browserType = "";
		browserType = request.getParameter("browser-type");
		try {
			if (StringUtils.isEmpty(fullyQualifiedPath)) {
				return;
			}

			fullyQualifiedPath = decodeBase64UTFString(fullyQualifiedPath);
			logger.debug("calling the api.....get/fileAsStream dwonload path:" + fullyQualifiedPath);
			// In the check below, appending File.separator stops a sibling directory such as
			// downloads2 from passing a prefix test against downloads, and canonical paths resolve
			// ".." and symbolic links before the comparison.
			File file = new File(fullyQualifiedPath);
			// only the zip and PST files made under the download folder are served (and then deleted)
			if (!file.exists() || !file.getCanonicalPath()
					.startsWith(new File(PCHelperConstant.getDownloadPath()).getCanonicalPath() + File.separator)) {
				return;
			}
			if (browserType.contains("Firefox")) {
				response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + file.getName());
			} else if (browserType.contains("Chrome")) {
				response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
			} else {
				response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
			}
			response.addHeader("Content-Transfer-Encoding", "binary");
			// The length is taken before streaming, since the file is deleted once the copy
			// finishes.
			response.addHeader("Content-Length", String.valueOf(file.length()));
			// The status is set before any body bytes go out, because the status can no longer
			// change once the response is committed.
			response.setStatus(HttpServletResponse.SC_OK);
			try {
				logger.debug("beofre writng  the file.." + file.getAbsolutePath());
				writeDataToStream(file, response);
			} catch (IOException e) {

				logger.error("could not wrote file.. ", e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (Exception e) {
			logger.error("exception writinr the file", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Copies the file to the response in 4096-byte chunks and flushes after each so the client
	 * receives data as it is read. The file is deleted only after the whole copy succeeds; on an
	 * exception it stays in place, and the exception is rethrown to the caller's 500 handling.
	 */
	private void writeDataToStream(File file, HttpServletResponse response) throws IOException {
		InputStream inputStream = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			inputStream = new BufferedInputStream(fis);

			int bytesRead;
			byte[] buffer = new byte[4096];
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				response.getOutputStream().write(buffer, 0, bytesRead);
				response.getOutputStream().flush();
			}
			// The stream is closed before the delete so that platforms that refuse to delete open
			// files can remove it; the later closeQuietly on the already closed stream has no
			// further effect.
			inputStream.close();
			logger.debug("finished writing to stream file...." + file.getName());
			file.delete();
			logger.debug("deleting  file  under path ....." + file.getPath());
		} catch (Exception e) {
			logger.debug("Exception   " + e);
			logger.error("Exception   " + e.getMessage());
			throw e;
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * First call of a PST export. It resolves the PST file name, sets attachment headers, asks the
	 * download service to build the PST, and returns its location in file-download-path. With a
	 * batchId, the source device comes from the stored PstBatch. Status 200 is set up front and
	 * replaced with 500 on any exception.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/download/folderAsPst/", method = RequestMethod.GET)
	public void downloadPst(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		InputStream inputStream = null;
		String browserType = request.getHeader("user-agent");

		logger.debug(".......download as pst...." + request.getHeader("pstName"));

		logger.debug(".......download as pst responseset...." + request.getHeader("pstName"));

		response.setStatus(HttpServletResponse.SC_OK);
		try {

			String fileName = "";
			String syncRevisionId = "";
			String userName = "";
			String sourceDeviceUUID = "";
			boolean isFolder = false;
			
			boolean isrestoreDeletedFile = false;
			String restoreDeletedFileStr = request.getParameter("restoreDeletedFile");
			if (!StringUtils.isEmpty(restoreDeletedFileStr)) {
				isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
				logger.debug("...isrestoreDeletedFile..........." + isrestoreDeletedFile);
			}
			logger.debug("...isrestoreDeletedFile..........." + isrestoreDeletedFile);
			
			
			boolean isSync = false;
			Map<String, String[]> parameters = request.getParameterMap();
			String batchId = "";
			// pstName and syncRevisionId are read from headers first; query parameters of the same
			// names, matched ignoring case, replace them in the loop below.
			String pstName =request.getHeader("pstName");
			syncRevisionId = request.getHeader("syncRevisionId");
			for (String key : parameters.keySet()) {
				logger.debug("....key...." + key);
				String[] vals = parameters.get(key);
				for (String val : vals) {
					logger.debug("....val...." + val);
					if ("fileName".equalsIgnoreCase(key)) {
						fileName = val;
					}
					if ("syncRevisionId".equalsIgnoreCase(key)) {
						syncRevisionId = val;
					}
					
					if ("userName".equalsIgnoreCase(key)) {
						userName = val;
						userName = decodeBase64UTFString(userName);
					}
					if ("isFolder".equalsIgnoreCase(key)) {
						isFolder = Boolean.parseBoolean(val);
					}
					if ("isSync".equalsIgnoreCase(key)) {
						isSync = Boolean.parseBoolean(val);
					}
					if ("deviceUUID".equalsIgnoreCase(key)) {
						sourceDeviceUUID = val;
					}
					if ("batchId".equalsIgnoreCase(key)) {
						batchId = val;
					}
					if ("pstName".equalsIgnoreCase(key)) {
						pstName = val;
					}

				}

			}
			
			// The cloud id is fixed at 1 for the device and image lookups here.
			int cloudId = 1;
			String backupId = syncRevisionId;
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			downloadFileTO.setBackupID(backupId);
			downloadFileTO.setDeviceUUID(sourceDeviceUUID);
			logger.debug(backupId + " Filename ..." + downloadFileTO.getFileName());
			logger.debug(batchId + "  DOWNLOAD FILE  STARTED for portal1 ...." + pstName);
			String deviceUUID = "Portal";
			DownloadTO downloadTO = null;
			// For a batch, the download is named after pstName, or after userName +
			// "_search_results" when pstName is empty, for example "user1_search_results".
			if(!StringUtils.isEmpty(batchId)){
			PstBatch pstBatch = utilService.getPstBatch(batchId);
			sourceDeviceUUID = pstBatch.getDeviceUUID();
			downloadFileTO.setDeviceUUID(sourceDeviceUUID);
			if(!StringUtils.isEmpty(pstName)){
				downloadFileTO.setFileName(pstName);
			}else{
				downloadFileTO.setFileName(userName+"_search_results");
			}
			
			logger.debug(pstName + "..pstbatch...." + pstBatch.getDeviceUUID());
			}
			// The key is read from the "backup" entry, while the zip export reads "sync".
			String saltKey = utilService.getEncryptionKey(1, "backup");
			Cloud cloud = utilService.getCloud(1);
			response.addHeader("Pragma", "public");
			response.addHeader("Expires", String.valueOf(200));
			response.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			Device device = utilService.getDeviceForUUID(cloudId, sourceDeviceUUID);
			BackUpImage backUpImage = null;
			String dowloadFile =downloadFileTO.getFileName() + ".pst";

			// Name resolution, where later steps override earlier ones. A single backup id with an
			// existing image supplies the image's file name when the name so far is empty, that is
			// when dowloadFile equals ".pst". A comma-separated id list uses the device owner's
			// name, and a non-folder image supplies its own name. A non-empty pstName overrides
			// all of these. For example, fileName "" with a non-folder image "Inbox" gives
			// "Inbox.pst", and adding pstName "export" gives "export.pst".
			if (!StringUtils.isEmpty(backupId)) {
				if (!backupId.contains(",")) {
					backUpImage = utilService.getBackupImageFile(cloudId, backupId, device);
					if(backUpImage!=null){
						if(dowloadFile.equalsIgnoreCase(".pst")){
							downloadFileTO.setFileName(backUpImage.getFileName());
							dowloadFile = backUpImage.getFileName() + ".pst";
						}
						
				}
				}else{
					backUpImage = null;
					downloadFileTO.setFileName(device.getUserName());
					dowloadFile = device.getUserName() + ".pst";
				}
			}
			if(backUpImage!=null){
			if (!backUpImage.isFolder()) {
				dowloadFile = backUpImage.getFileName() + ".pst";
				downloadFileTO.setFileName(backUpImage.getFileName());
			}
			}
			if(!StringUtils.isEmpty(pstName)){
				downloadFileTO.setFileName(pstName);
				dowloadFile = pstName + ".pst";
			}
			
			// Same per-browser Content-Disposition rule as the zip export, applied to the resolved
			// .pst name.
			if (browserType.contains("Firefox")) {
				response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + dowloadFile);
			} else if (browserType.contains("Chrome")) {
				response.setHeader("Content-Disposition", "attachment; filename=" + dowloadFile);
			} else {
				response.setHeader("Content-Disposition", "attachment; filename=\"" + dowloadFile + "\"");
			}

			response.addHeader("Content-Transfer-Encoding", "binary");
			response.addHeader("filename", dowloadFile);
			response.addHeader("Content-Transfer-Encodingsdasda", "binary");
			response.setContentType("application/octet-stream");
			downloadTO = downloadFolderAsPst(cloud, userName, downloadFileTO.getFileName(),
					downloadFileTO.getFilePath(), saltKey, deviceUUID,  response,
					browserType, downloadFileTO, batchId,isrestoreDeletedFile);

			// A null result from the service throws here, which turns the preset 200 into 500.
			response.addHeader("file-download-path", downloadTO.getPath());
			logger.debug("header name....." + response.getHeader("file-download-path"));
			logger.debug("header name....." + response.getHeader("filename"));

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("error trying to download folder..." + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		logger.debug(" end of  download file  Completed for portal ....");
	}

	/**
	 * Hands the TO, cloud, response, browser, PST batch id and restoreDeletedFile flag to the
	 * download service's PST build.
	 */
	private DownloadTO downloadFolderAsPst(Cloud cloud, String userName, String fileName, String filePath,
			String saltKey, String deviceUUID, HttpServletResponse response, String browserType,
			DownloadFileTO downloadFileTO, String pstBatchId,boolean isrestoreDeletedFile) {

		return downloadService.downloadPstBackupFolderForPortal(downloadFileTO, cloud, response, browserType,
				pstBatchId, isrestoreDeletedFile);

	}
	

	/**
	 * Restores one backed-up OneDrive item into the device owner's drive. It applies the same
	 * isSync (400) and backup-file (507) checks as the mail variant, copies the image's OneDrive
	 * item id onto the backup file, and derives the target path from the backup file's path. An
	 * image with an empty storage place is restored through getFileFromPG and
	 * inPlaceRestoreForOndriveFromPg; every other case, including a missing image, goes through
	 * inPlaceRestoreForOndriveFromCloud.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/restore/od/", method = RequestMethod.GET)
	public void inPlaceRestoreForOnedrive(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug(" ... start of/cloud/{cloudName}/restore/od/  ....");
		try {

			boolean isSync = false;
			String isSyncFlag = request.getParameter("isSync");

			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName = request.getParameter("loginUserName");
			String attachName = request.getParameter("attachName");
			if (!StringUtils.isEmpty(loginUserName)) {
				loginUserName = decodeBase64UTFString(loginUserName);
			}
			String userName = downloadFileTO.getUserName();
			logger.debug(attachName + "...loginUserName..." + loginUserName + "...." + userName);

			String backupId = request.getParameter("backupID");

			logger.debug(userName + "...backupID....." + backupId);
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			String deviceUUID = request.getParameter("deviceUUID");
			if (StringUtils.isEmpty(deviceUUID)) {
				deviceUUID = request.getHeader("deviceUUID");
			}

			Cloud cloud = utilService.getCloud(1);
			User user = utilService.getUserInfoByName(1, userName);
			logger.debug("....user..... " + user.getUserName());
			int cloudId = cloud.getCloudId();
			BackupFile backupFile = downloadService.getBackupFileForId(cloudId, userName, backupId);

			if (backupFile == null) {
				logger.error(".... mail does not exists.... ");
				response.setStatus(507);
				return;
			}

			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			
			BackUpImage bkpImage = utilService.getBackupImageFile(cloudId, backupId, device);
			// Without an image the backup file keeps whatever item id it already had.
			if (bkpImage != null) {
				backupFile.setOdItemId(bkpImage.getOdItemId());
			}
			String drivUserName=device.getUserName();
			// replaceFirst removes the first regular-expression match anywhere in the path, so
			// "Files/Docs/a.txt" becomes "/Docs/a.txt" with the leading slash kept.
			String path =backupFile.getFilePath();
			// strip the leading "Files" segment from the backup path
			path=path.replaceFirst("Files", "");
			
			
			OfficeBackupPolicy officeBackupPolicy = utilService.getOfficeBackupPolicyForUser(cloudId, device.getUserName());
			
			// A missing image falls to the else branch, so a null image is restored from the cloud
			// path.
			if(bkpImage!=null && StringUtils.isEmpty(bkpImage.getStoragePlace())){
				FileInfo fileInfo = downloadService.getFileFromPG(cloudId, userName, backupFile.getId().toString());
				
				logger.debug("..... file is in pg....." + path);
				syncDownloadService.inPlaceRestoreForOndriveFromPg(cloud, backupFile, fileInfo, path , drivUserName,officeBackupPolicy ,false,true);
			}else{
				logger.debug("..... file is in cloud....." + path);
				syncDownloadService.inPlaceRestoreForOndriveFromCloud(cloud, backupFile, path , drivUserName,officeBackupPolicy ,false,true);
			}
			
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		logger.debug(" ... end of /cloud/{cloudName}/restore/od/   ....");

	}
	
	/**
	 * Streams a ready file from the download directory, named by the Base64 fileName parameter,
	 * directly in this response. Unlike writeFileInResponse, it does not delete the file
	 * afterwards. A missing user-agent header or an unreadable file throws inside the try and
	 * gives 500.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/download/pstFile/", method = RequestMethod.GET)
	public void downloadPstFileForPortal(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		String browserType = request.getHeader("user-agent");
		String fileName = request.getParameter("fileName");
		// Decoded before the try block, so an exception from decoding is not turned into a status
		// here.
		fileName = decodeBase64UTFString(fileName);
		logger.debug(browserType + "...param values..." + fileName);
		InputStream inputStream = null;
		try {
			response.addHeader("Pragma", "public");
			response.addHeader("Expires", String.valueOf(200));
			response.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			if (browserType.contains("Firefox")) {
				response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
			} else if (browserType.contains("Chrome")) {
				response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
			} else {
				response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			}

			response.addHeader("Content-Transfer-Encoding", "binary");
			response.addHeader("filename", fileName);
			response.addHeader("Content-Transfer-Encodingsdasda", "binary");

			response.setContentType("application/octet-stream");
			// Headers are set before streaming; status 200 is set after the copy succeeds.
			writeDataToStreamForPg(response,fileName);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (ParacloudBackupException e) {
			logger.trace("" + e);
			logger.debug(" File not found during download  ...." + e.getMessage());
			response.setStatus(449);
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("" + e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");
	}

	private void writeDataToStreamForPg(HttpServletResponse response,String fileName) throws IOException {

		logger.debug("....sending file....." + fileName);

		File downloadDir = new File(PCHelperConstant.getDownloadPath());
		// The name is appended to the download path string, so the path must already end in a
		// separator. Otherwise "/data/downloads" + "a.pst" would give "/data/downloadsa.pst"
		// beside the directory, and the check below would reject it.
		File pstFile = new File(PCHelperConstant.getDownloadPath() + fileName);
		// reject names that resolve outside the download directory
		if (!pstFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
			// A name such as "../x.pst" resolves to the parent directory, fails the check and
			// raises IOException, which the endpoint turns into 500.
			throw new IOException("invalid file name " + fileName);
		}
		InputStream inputStream = new FileInputStream(pstFile);
		try {
			int bytesRead;
			byte[] buffer = new byte[4096];
			// Same 4096-byte chunked copy as writeDataToStream; the stream is closed in finally,
			// whether or not the copy succeeds.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				response.getOutputStream().write(buffer, 0, bytesRead);
				response.getOutputStream().flush();
			}
		} finally {
			inputStream.close();
		}

		logger.debug("...finished file" + fileName);

	}

}
