/*
 * Restores backed-up items by reading their chunk files from local disk and sending the joined
 * bytes to a target. Each restore first loads the item's FileInfo through DownloadService, which
 * supplies the device UUID, batch id and chunk names; readChunks turns these into a chunk folder
 * and joins the files in list order. The bytes go to the HTTP response for portal downloads, into
 * a mailbox as MIME through EWS, or into a drive path through the Graph client. Contacts and tasks
 * are instead parsed from stored JSON and created anew. Attachments and contact photos are read
 * from the same folder as their item, under their own chunk names.
 */
package com.pg.sync.service.impl;

import com.microsoft.graph.models.Contact;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.controller.CloudBackupController;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.odb.util.OneDriveUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.pg.util.PathGenerator;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.MimeContent;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Puts backed-up items back: a OneDrive file into its owner's drive, a mail into its mailbox
 * folder through EWS, a contact and a task through Graph. The content comes from the chunk files
 * that the backup stored.
 */
@Service
public class SyncDownloadServiceImpl implements SyncDownloadService {

	private static final Logger logger = LogManager.getLogger(SyncDownloadServiceImpl.class);

	@Autowired
	private UtilService utilService;

	@Autowired
	private DownloadService downloadService;

	@Override
	public DownloadTO restoreFile(Cloud mainCloud, String deviceId, String userName, String restoreSource,
			String restoreDestination, String password, String panelType, String cloudFilePath,
			String restoreFileName, boolean isAllDevicesRestore) {
		throw new UnsupportedOperationException("restoreFile");
	}

	@Override
	public DownloadTO restoreFileForPortal(Cloud cloud, String deviceId, String archivePath, String userName,
			String originalFilePath, String domainName, String password, String cloudPanelType,
			String restoreFormat, boolean overwriteFlag, HttpServletResponse response, String resStartTime,
			String resEndTime) {
		throw new UnsupportedOperationException("restoreFileForPortal");
	}

	@Override
	public void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String fileRestorePass,
			HttpServletResponse response, int randomNo, long startTime, long endTime, Map<String,
			Long> cloudFileSizeMap, List<FileElement> lstRestoreRequestedFiles) {
		throw new UnsupportedOperationException("restoreFilesFromCloud");
	}

	/**
	 * The whole item is read into memory, then written in one piece with its length.
	 */
	@Override
	public void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response, FileInfo fileInfo,
			String fileRestorePass, String archivePath, String cloudFilePath, BackupFile backupFile) {
		// the caller has set the headers
		writeDownload(response, readBackup(cloud, fileInfo));
	}

	@Override
	public boolean downloadFileFromCloudForPortal(Cloud cloud, String userName, String fileRestorePass,
			BackupFile backupFile, List<String> filePathList, String archivePath, HttpServletResponse response,
			boolean isRecoveryFile, boolean isDecrypt, String cloudPanelType) {
		throw new UnsupportedOperationException("downloadFileFromCloudForPortal");
	}

	@Override
	public void downloadFolderFromCloudForPortal(Cloud cloud, String userName, String fileRestorePass,
			HttpServletResponse response, boolean isDecrypt, DownloadFileTO downloadFileTO, DownloadTO downloadTO) {
		throw new UnsupportedOperationException("downloadFolderFromCloudForPortal");
	}

	@Override
	public DownloadTO restoreFolderForPortal(Cloud cloud, String deviceId, String archivePath, String userName,
			String originalFolderPath, String domainName, String password, String cloudPanelType,
			String restoreFormat, boolean overwriteFlag, HttpServletResponse response, String resStartTime,
			String resEndTime) {
		throw new UnsupportedOperationException("restoreFolderForPortal");
	}

	/**
	 * The attachment's chunks are read from the chunk folder of the backup whose id is the image's
	 * id.
	 */
	@Override
	public void downloadFileFromCloudForPortalForAttachment(Cloud cloud, String userName, String fileRestorePass,
			BackUpImage backUpImage, List<String> filePathList, String archivePath, HttpServletResponse response,
			boolean isDecrypt, MailAttachment mailAttachment, GraphServiceClient<Request> graphClient,
			OkHttpClient httpClient) {
		// the caller has set the headers
		writeDownload(response, storedAttachment(cloud, backUpImage, mailAttachment));
	}

	/**
	 * The EWS token comes from the cloud's EWS app settings. The service, opened for the mailbox,
	 * is closed by the try block even when the save fails.
	 */
	@Override
	public void inPlaceRestoreForExchangeFromCloud(Cloud cloud, String userName, String mailUserName,
			BackupFile backupFile, String folderId, String originalFilePath, boolean activeStatus,
			String archivePath, boolean emailOrder, OfficeBackupPolicy officeBackupPolicy, String deviceId,
			boolean isDecrypt, boolean isDirectRestore) {
		// mailUserName is the mailbox, folderId the EWS id of its folder (none: the inbox)
		FileInfo fileInfo = downloadService.getFileFromPG(cloud.getCloudId(), userName, backupFile.getId().toString());
		try (ExchangeService service = CloudBackupController.getAuthenticatedService(
				CloudBackupController.getEWSAccesToken12(utilService.getEwsAppSettingDetail(cloud.getCloudId())),
				mailUserName)) {
			EmailMessage message = new EmailMessage(service);
			// The stored bytes are the message's MIME content as backed up, so headers and body
			// come back together.
			message.setMimeContent(new MimeContent("UTF-8", readBackup(cloud, fileInfo)));
			if (StringUtils.isEmpty(folderId)) {
				message.save(WellKnownFolderName.Inbox);
			} else {
				message.save(new FolderId(folderId));
			}
		} catch (Exception e) {
			throw new IllegalStateException("restore of mail " + backupFile.getId() + " failed", e);
		}
	}

	/**
	 * The FileInfo is fetched for the drive owner's user name. isDirectRestoreEnabled is passed on
	 * in the isFtpMode position.
	 */
	@Override
	public void inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile, String folderPath,
			String driveUserName, OfficeBackupPolicy officeBackupPolicy, boolean isDirectRestoreEnabled,
			boolean isDecrypt) {
		inPlaceRestoreForOndriveFromPg(cloud, backupFile,
				downloadService.getFileFromPG(cloud.getCloudId(), driveUserName, backupFile.getId().toString()), folderPath,
				driveUserName, officeBackupPolicy, isDirectRestoreEnabled, isDecrypt);
	}

	/**
	 * Returns the attachment's raw bytes instead of writing them to a response.
	 */
	@Override
	public byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String userName, String fileRestorePass,
			BackUpImage backUpImage, List<String> filePathList, String archivePath, boolean isDecrypt,
			MailAttachment mailAttachment, GraphServiceClient<Request> graphClient, OkHttpClient httpClient) {
		return storedAttachment(cloud, backUpImage, mailAttachment);
	}

	@Override
	public DownloadTO downloadZipSyncFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
			HttpServletResponse response, String browserType, boolean isRestoreDeletedFile, String userName) {
		// one store: a synced folder is zipped from its backup, as the download service zips a backed-up folder
		return downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, response, browserType, isRestoreDeletedFile);
	}

	@Override
	public boolean downloadMailFromPG(Cloud cloud, String userName, String fileRestorePass, BackupFile backupFile,
			HttpServletResponse response, boolean isDecrypt, boolean decryptionFlag, String serverDataPath,
			FileInfo fileInfo) {
		throw new UnsupportedOperationException("downloadMailFromPG");
	}

	/**
	 * The item path has folderPath's slashes stripped from both ends before the file name is
	 * added. For example, "/Docs/Reports/" with "a.txt" gives "Docs/Reports/a.txt", and "/" gives
	 * "a.txt".
	 */
	@Override
	public void inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileInfo,
			String folderPath, String driveUserName, OfficeBackupPolicy officeBackupPolicy, boolean isFtpMode,
			boolean isDecrypt) {
		// folderPath is the folder path in the drive, driveUserName the drive owner's user name
		User owner = utilService.getUserInfoByName(cloud.getCloudId(), driveUserName);
		String itemPath = StringUtils.strip(folderPath, "/");
		itemPath = (itemPath.isEmpty() ? "" : itemPath + "/") + backupFile.getFileName();
		// The drive is addressed by the owner's email id, not the user name, and the whole content
		// is sent in one PUT to the item's content.
		OneDriveUtil.getGraphClient().users(owner.getEmailId()).drive().root().itemWithPath(itemPath).content()
				.buildRequest().put(readBackup(cloud, fileInfo));
		logger.debug("restored " + itemPath + " to the drive of " + owner.getEmailId());
	}

	@Override
	public void inPlaceRestoreForContactFromCloud(Cloud cloud, String userName, String mailUserName,
			BackupFile backupFile, String cloudPanelType, String originalFilePath) {
		// mailUserName is the mailbox; the contact is created again, with its photo
		FileInfo fileInfo = downloadService.getFileFromPG(cloud.getCloudId(), userName, backupFile.getId().toString());
		GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();
		// The stored bytes are the contact's Graph JSON, decoded as UTF-8.
		Contact contact = graphClient.getSerializer()
				.deserializeObject(new String(readBackup(cloud, fileInfo), StandardCharsets.UTF_8), Contact.class);
		// The old id is cleared so that the POST creates a new contact rather than carrying the
		// backed-up id.
		contact.id = null;
		Contact created = graphClient.users(mailUserName).contacts().buildRequest().post(contact);
		if (fileInfo.isHasAttachments()) {
			// The photo is taken as the first attachment, and its chunks are PUT as the photo of
			// the newly created contact, using its new id.
			MailAttachment photo = (MailAttachment) fileInfo.getAttachments().get(0);
			graphClient.users(mailUserName).contacts(created.id).photo().content().buildRequest()
					.put(readChunks(cloud, fileInfo, photo.getChunkFiles()));
		}
	}

	@Override
	public void inPlaceRestoreForTasksFromCloud(Cloud cloudPojo, String userName, String mailUserName,
			BackupFile backupFile, String cloudPanelType, String originalFilePath, boolean activeStatus) {
		// mailUserName is the mailbox; the task is created again from its stored JSON
		FileInfo fileInfo = downloadService.getFileFromPG(cloudPojo.getCloudId(), userName, backupFile.getId().toString());
		// The stored bytes are the task's JSON, decoded as UTF-8.
		JSONObject task = new JSONObject(new String(readBackup(cloudPojo, fileInfo), StandardCharsets.UTF_8));
		// Drops the OData annotations and the fields the server sets itself before the task is
		// created again.
		for (String readOnly : new String[] { "@odata.context", "@odata.etag", "id", "changeKey", "createdDateTime",
				"lastModifiedDateTime", "parentFolderId" }) {
			task.remove(readOnly);
		}
		// Sent with the shared OkHttpClient to the Graph beta tasks endpoint for the mailbox.
		Request request = new Request.Builder()
				.url("https://graph.microsoft.com/beta/users/" + mailUserName + "/outlook/tasks")
				.post(RequestBody.create(task.toString(), MediaType.parse("application/json"))).build();
		try (Response response = CloudBackupController.getOkHttpClient().newCall(request).execute()) {
			// Any status outside 2xx ends the restore with IllegalStateException carrying the
			// code; the try block closes the response on every path.
			if (!response.isSuccessful()) {
				throw new IllegalStateException("restore of task " + backupFile.getId() + ": " + response.code());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The backed-up content of an item: its chunk files, in order. */
	public static byte[] readBackup(Cloud cloud, FileInfo fileInfo) {
		// The whole content is held in memory; an empty chunk list gives an empty array.
		return readChunks(cloud, fileInfo, fileInfo.getChunkFiles());
	}

	/** Chunk files of a backup, from the folder where the backup moved them. */
	private static byte[] readChunks(Cloud cloud, FileInfo fileInfo, List<String> chunkNames) {
		// The folder is derived from the cloud name, device UUID and batch id of the FileInfo, not
		// of the attachment.
		String chunkFolder = PathGenerator.getChunkFolder(cloud.getCloudName(), fileInfo.getDeviceUUID(),
				fileInfo.getBatchId());
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			// Chunks are joined in list order, so the list's order is the content's order. If any
			// chunk is unreadable, the whole read fails with UncheckedIOException and no partial
			// content is returned.
			for (String chunkName : chunkNames) {
				content.write(Files.readAllBytes(Paths.get(chunkFolder, chunkName)));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return content.toByteArray();
	}

	/** An attachment of a backed-up item: its chunk is kept beside the item's own. */
	private byte[] storedAttachment(Cloud cloud, BackUpImage backUpImage, MailAttachment attachment) {
		// The FileInfo is looked up by the image's owner and id.
		FileInfo fileInfo = downloadService.getFileFromPG(cloud.getCloudId(), backUpImage.getUserName(),
				backUpImage.getId().toString());
		return readChunks(cloud, fileInfo, attachment.getChunkFiles());
	}

	/** Writes a download's content, with its length, to the response. */
	private static void writeDownload(HttpServletResponse response, byte[] content) {
		// The length is set before any byte is written, while the response can still take headers.
		response.setContentLength(content.length);
		try {
			response.getOutputStream().write(content);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
