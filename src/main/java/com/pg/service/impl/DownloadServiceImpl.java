/*
 * Serves portal downloads from MongoDB-stored backup metadata. Single files and attachments are
 * handed, together with the HTTP response, to the sync download service, and contact photos come
 * back as bytes. Folders and mail folders are first written to disk under the download path as a
 * zip or PST file, whose path is returned in the DownloadTO rather than sent in the response.
 * Folder contents come from filesBelow, which walks descendant folder images and collects their
 * file images, and latest collapses versions to the newest present image per path. Write failures
 * surface as UncheckedIOException.
 */
package com.pg.service.impl;

import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.pg.sync.service.impl.SyncDownloadServiceImpl;
import com.pg.util.PstWriterStandIn;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.RestoreBackUpImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.ContentDisposition;
import org.springframework.stereotype.Service;

/**
 * Reads what the backups stored: the backup images of a device by folder, and the stored files,
 * which it serves as downloads, zips and PST exports.
 */
@Service
public class DownloadServiceImpl implements DownloadService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private UtilService utilService;

	// lazy: the sync service uses this service too
	@Lazy
	@Autowired
	private SyncDownloadService syncDownloadService;

	/** The newest present image of each folder path and name. */
	private static List<RestoreBackUpImage> latest(List<RestoreBackUpImage> images) {
		// LinkedHashMap keeps each key where it was first seen, so the result follows the query's
		// order rather than a hash order.
		Map<String, RestoreBackUpImage> newest = new LinkedHashMap<>();
		for (RestoreBackUpImage image : images) {
			// Key example: devicePath "Docs/Work" and fileName "a.txt" give "Docs/Work/a.txt".
			String key = image.getDevicePath() + "/" + image.getFileName();
			RestoreBackUpImage kept = newest.get(key);
			// Only present images compete. For present versions at times 100 and 200 the one at
			// 200 stays; at equal times the first seen stays; an absent newer version neither wins
			// nor removes the older present one.
			if (image.isPresent() && (kept == null || kept.getLastServerModifiedTime() < image.getLastServerModifiedTime())) {
				newest.put(key, image);
			}
		}
		return new ArrayList<>(newest.values());
	}

	@Override
	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			HttpServletResponse response, String browserType) {
		int cloudId = cloud.getCloudId();
		BackupFile backupFile = getBackupFileForId(cloudId, downloadFileTO.getUserName(), downloadFileTO.getBackupID());
		// No backup file record for the id means nothing is written to the response and null is
		// returned.
		if (backupFile == null) {
			return null;
		}
		// The same backup id keys the FileInfo, which carries the size and the device UUID used
		// below.
		FileInfo fileInfo = getFileFromPG(cloudId, downloadFileTO.getUserName(), downloadFileTO.getBackupID());
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setFilePath(backupFile.getFilePath());
		// Without an attachment id the whole stored file is served; otherwise only the named mail
		// attachment is.
		if (StringUtils.isEmpty(downloadFileTO.getAttachmentId())) {
			// Headers are set before the response goes to the sync service, since servlet headers
			// set after the body is committed are ignored.
			setDownloadHeaders(response, backupFile.getFileName());
			syncDownloadService.downloadFileFromPGForPortal(cloud, response, fileInfo, browserType, null, null, backupFile);
			downloadTO.setFileName(backupFile.getFileName());
			downloadTO.setSize(fileInfo.getSize());
			return downloadTO;
		}
		BackUpImage backUpImage = imageOf(cloudId, fileInfo);
		MailAttachment attachment = attachmentOf(backUpImage, downloadFileTO.getAttachmentId());
		// An id that matches no attachment, or an image without attachments, ends here with null
		// and no headers set.
		if (attachment == null) {
			return null;
		}
		setDownloadHeaders(response, attachment.getName());
		syncDownloadService.downloadFileFromCloudForPortalForAttachment(cloud, downloadFileTO.getUserName(), browserType,
				backUpImage, null, null, response, false, attachment, null, null);
		downloadTO.setFileName(attachment.getName());
		downloadTO.setSize(attachment.getSize());
		return downloadTO;
	}

	@Override
	public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
			HttpServletResponse response, String browserType, boolean isRestoreDeletedFile) {
		int cloudId = cloud.getCloudId();
		Device device = utilService.getDeviceForUUID(cloudId, downloadFileTO.getDeviceUUID());
		BackUpImage folder = getBackupImageForId(cloudId, device, downloadFileTO.getBackupID());
		if (folder == null) {
			return null;
		}
		// one folder per backup id, so that the zip keeps the folder's name
		Path zip = Paths.get(PCHelperConstant.getDownloadPath(), downloadFileTO.getBackupID(), folder.getFileName() + ".zip")
				.toAbsolutePath();
		try {
			// The per-backup-id folder may not exist yet; createDirectories also succeeds when it
			// does.
			Files.createDirectories(zip.getParent());
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
				// filesBelow returns every version, and latest collapses them to one present image
				// per path; without that, two versions would repeat an entry name and
				// ZipOutputStream would throw ZipException.
				for (RestoreBackUpImage file : latest(filesBelow(cloudId, device, folder))) {
					// Example: for folder "Work" under devicePath "Docs" and file "a.txt" in
					// "Docs/Work/Sub", the path is "Docs/Work/Sub/a.txt" and the entry drops
					// "Docs/" to become "Work/Sub/a.txt"; a top-level folder keeps the path whole.
					String path = file.getDevicePath() + "/" + file.getFileName();
					// entries start at the folder's own name
					out.putNextEntry(new ZipEntry(folder.getDevicePath() == null ? path
							: path.substring(folder.getDevicePath().length() + 1)));
					// The image's id serves as the FileInfo id, looked up without a user name, and
					// what readBackup returns is written as the entry's content in one call.
					out.write(SyncDownloadServiceImpl.readBackup(cloud,
							getFileFromPG(cloudId, null, file.getId().toString())));
					out.closeEntry();
				}
			}
			DownloadTO downloadTO = new DownloadTO();
			downloadTO.setFilePath(folder.getDevicePath());
			downloadTO.setFileName(folder.getFileName());
			downloadTO.setPath(zip.toString());
			// Size is read after the try-with-resources has closed the stream, so it includes the
			// zip's final central directory.
			downloadTO.setSize(Files.size(zip));
			return downloadTO;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public DownloadTO downloadPstBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
			HttpServletResponse response, String browserType, String pstBatchId, boolean isRestoreDeletedFile) {
		int cloudId = cloud.getCloudId();
		Device device = utilService.getDeviceForUUID(cloudId, downloadFileTO.getDeviceUUID());
		List<RestoreBackUpImage> mails = new ArrayList<>();
		String folderPath = null;
		// Only an id string containing a comma is taken as a list of mails; a single id goes to
		// the folder branch.
		if (downloadFileTO.getBackupID().contains(",")) {
			// the mails that a search found, by their backup ids
			List<ObjectId> ids = new ArrayList<>();
			for (String id : downloadFileTO.getBackupID().split(",")) {
				// Invalid ids are skipped silently; if none is valid, the in() over an empty list
				// matches nothing and the PST is written with no messages.
				if (ObjectId.isValid(id.trim())) {
					ids.add(new ObjectId(id.trim()));
				}
			}
			// This branch keeps every listed image, present or not, while the folder branch below
			// keeps only present ones.
			mails.addAll(mongoTemplate.find(new Query(Criteria.where("_id").in(ids)), RestoreBackUpImage.class,
					BackUpImageDaoImpl.collection(device)));
		} else {
			BackUpImage folder = getBackupImageForId(cloudId, device, downloadFileTO.getBackupID());
			if (folder == null) {
				return null;
			}
			folderPath = folder.getDevicePath();
			// filesBelow yields every version and latest is not applied here, so each present
			// version of a mail is written as its own message.
			for (RestoreBackUpImage mail : filesBelow(cloudId, device, folder)) {
				if (mail.isPresent()) {
					mails.add(mail);
				}
			}
		}
		// the name that GET download/pstFile/ reads back
		Path pst = Paths.get(PCHelperConstant.getDownloadPath(), downloadFileTO.getFileName() + ".pst").toAbsolutePath();
		try {
			Files.createDirectories(pst.getParent());
			try (PstWriterStandIn writer = new PstWriterStandIn(pst)) {
				for (RestoreBackUpImage mail : mails) {
					// Each message is added with its image's devicePath as the folder argument.
					writer.addMessage(mail.getDevicePath(),
							SyncDownloadServiceImpl.readBackup(cloud, getFileFromPG(cloudId, null, mail.getId().toString())));
				}
			}
			DownloadTO downloadTO = new DownloadTO();
			downloadTO.setFilePath(folderPath);
			// The returned name already includes ".pst".
			downloadTO.setFileName(pst.getFileName().toString());
			downloadTO.setPath(pst.toString());
			// Size is taken after the writer has been closed.
			downloadTO.setSize(Files.size(pst));
			return downloadTO;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			String browserType) {
		FileInfo fileInfo = getFileFromPG(cloud.getCloudId(), downloadFileTO.getUserName(), downloadFileTO.getBackupID());
		// An unknown id returns null rather than throwing.
		if (fileInfo == null) {
			return null;
		}
		BackUpImage backUpImage = imageOf(cloud.getCloudId(), fileInfo);
		// Whatever attachmentOf finds, possibly null, is handed to the sync service along with the
		// image.
		return syncDownloadService.downloadFromCloudContactsPhotoForPortal(cloud, downloadFileTO.getUserName(), browserType,
				backUpImage, null, null, false, attachmentOf(backUpImage, downloadFileTO.getAttachmentId()), null, null);
	}

	@Override
	public BackupFile getBackupFileForId(int cloudId, String userName, String backupId) {
		return utilService.getBackupFileForId(cloudId, userName, backupId);
	}

	@Override
	public FileInfo getFileFromPG(int cloudId, String userName, String backupId) {
		// Finds by document id alone in FileInfo's mapped collection; cloudId and userName play no
		// part, which is why callers can pass null for the user.
		return mongoTemplate.findById(backupId, FileInfo.class);
	}

	@Override
	public BackUpImage getBackupImageForId(int cloudId, Device device, String backupId) {
		// The parameter order is swapped when delegating, because UtilService takes the backup id
		// before the device.
		return utilService.getBackupImageFile(cloudId, backupId, device);
	}

	@Override
	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int cloudId, Device device) {
		// Top-level folders are the folder images with a null devicePath, reduced by latest to one
		// per name.
		return latest(mongoTemplate.find(new Query(Criteria.where("folder").is(true).and("devicePath").is(null)),
				RestoreBackUpImage.class, BackUpImageDaoImpl.collection(device)));
	}

	@Override
	public List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int cloudId, String cloudName, String userName,
			Device device, String basePath) {
		// Only file images directly in basePath are matched, and every version of each is
		// returned.
		return mongoTemplate.find(new Query(Criteria.where("folder").is(false).and("devicePath").is(basePath)),
				RestoreBackUpImage.class, BackUpImageDaoImpl.collection(device));
	}

	@Override
	public void getAllFolderChildrenByDevicePathLatest(String cloudName, String userName, String devicePath,
			Device device, int cloudId, List<RestoreBackUpImage> children) {
		// Matches folders directly in devicePath and at any depth below it, and Pattern.quote
		// makes characters such as '.' or '(' in names literal. For "Docs/Work" it matches
		// "Docs/Work" and "Docs/Work/Sub" but not "Docs/Workshop".
		Criteria below = new Criteria().orOperator(Criteria.where("devicePath").is(devicePath),
				Criteria.where("devicePath").regex("^" + Pattern.quote(devicePath + "/")));
		// Results are appended to the caller's list, which is how filesBelow collects them.
		children.addAll(latest(mongoTemplate.find(new Query(Criteria.where("folder").is(true).andOperator(below)),
				RestoreBackUpImage.class, BackUpImageDaoImpl.collection(device))));
	}

	/** The backup image of a stored file, from its device's collection. */
	private BackUpImage imageOf(int cloudId, FileInfo fileInfo) {
		// A stored file's FileInfo id also serves as its backup image id, and its device UUID
		// picks the device collection.
		return getBackupImageForId(cloudId, utilService.getDeviceForUUID(cloudId, fileInfo.getDeviceUUID()),
				fileInfo.getId());
	}

	/** The attachment of the given id; without an id, the first (a contact's photo). */
	private static MailAttachment attachmentOf(BackUpImage backUpImage, String attachmentId) {
		if (backUpImage.getAttachments() != null) {
			for (MailAttachment attachment : backUpImage.getAttachments()) {
				// Among several attachments, an empty id returns the first in list order.
				if (StringUtils.isEmpty(attachmentId) || attachmentId.equals(attachment.getId())) {
					return attachment;
				}
			}
		}
		return null;
	}

	/** Headers that have the browser save the content under its name. */
	private static void setDownloadHeaders(HttpServletResponse response, String fileName) {
		response.setContentType("application/octet-stream");
		// Spring's ContentDisposition encodes the name with UTF-8 in the filename* form, so
		// non-ASCII names reach the browser intact.
		response.setHeader("Content-Disposition",
				ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString());
	}

	/** The file images, every version, in a folder image's folder and the folders below it. */
	private List<RestoreBackUpImage> filesBelow(int cloudId, Device device, BackUpImage folder) {
		// Example: folder "Work" with devicePath "Docs" gives "Docs/Work"; a top-level folder
		// gives its bare name "Work".
		String folderPath = folder.getDevicePath() == null ? folder.getFileName()
				: folder.getDevicePath() + "/" + folder.getFileName();
		List<RestoreBackUpImage> folders = new ArrayList<>();
		getAllFolderChildrenByDevicePathLatest(null, null, folderPath, device, cloudId, folders);
		// Files directly in the folder itself come first, then those of each descendant folder in
		// query order.
		List<RestoreBackUpImage> files = new ArrayList<>(
				getBackupFilesForBasePathLatest(cloudId, null, null, device, folderPath));
		// Each descendant folder's own path is rebuilt from its devicePath and name, since its
		// devicePath alone names its parent.
		for (RestoreBackUpImage child : folders) {
			files.addAll(getBackupFilesForBasePathLatest(cloudId, null, null, device,
					child.getDevicePath() + "/" + child.getFileName()));
		}
		return files;
	}
}
