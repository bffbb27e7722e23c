package com.pg.service.impl;

import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.RestoreBackUpImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Reads what the backups stored: the backup images of a device by folder, and the stored files.
 */
@Service
public class DownloadServiceImpl implements DownloadService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private UtilService utilService;

	/** The newest present image of each folder path and name. */
	private static List<RestoreBackUpImage> latest(List<RestoreBackUpImage> images) {
		Map<String, RestoreBackUpImage> newest = new LinkedHashMap<>();
		for (RestoreBackUpImage image : images) {
			String key = image.getDevicePath() + "/" + image.getFileName();
			RestoreBackUpImage kept = newest.get(key);
			if (image.isPresent() && (kept == null || kept.getLastServerModifiedTime() < image.getLastServerModifiedTime())) {
				newest.put(key, image);
			}
		}
		return new ArrayList<>(newest.values());
	}

	@Override
	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName, HttpServletResponse response, String browserType) {
		throw new UnsupportedOperationException("downloadBackupFileForPortal");
	}

	@Override
	public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud, HttpServletResponse response, String browserType, boolean isRestoreDeletedFile) {
		throw new UnsupportedOperationException("downloadBackupFolderForPortal");
	}

	@Override
	public DownloadTO downloadPstBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud, HttpServletResponse response, String browserType, String pstBatchId, boolean isRestoreDeletedFile) {
		throw new UnsupportedOperationException("downloadPstBackupFolderForPortal");
	}

	@Override
	public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName, String browserType) {
		throw new UnsupportedOperationException("downloadContactsPhotoForPortal");
	}

	@Override
	public BackupFile getBackupFileForId(int cloudId, String userName, String backupId) {
		return utilService.getBackupFileForId(cloudId, userName, backupId);
	}

	@Override
	public FileInfo getFileFromPG(int cloudId, String userName, String backupId) {
		return mongoTemplate.findById(backupId, FileInfo.class);
	}

	@Override
	public BackUpImage getBackupImageForId(int cloudId, Device device, String backupId) {
		return utilService.getBackupImageFile(cloudId, backupId, device);
	}

	@Override
	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int cloudId, Device device) {
		return latest(mongoTemplate.find(new Query(Criteria.where("folder").is(true).and("devicePath").is(null)),
				RestoreBackUpImage.class, BackUpImageDaoImpl.collection(device)));
	}

	@Override
	public List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int cloudId, String cloudName, String userName, Device device, String basePath) {
		return mongoTemplate.find(new Query(Criteria.where("folder").is(false).and("devicePath").is(basePath)),
				RestoreBackUpImage.class, BackUpImageDaoImpl.collection(device));
	}

	@Override
	public void getAllFolderChildrenByDevicePathLatest(String cloudName, String userName, String devicePath, Device device, int cloudId, List<RestoreBackUpImage> children) {
		Criteria below = new Criteria().orOperator(Criteria.where("devicePath").is(devicePath),
				Criteria.where("devicePath").regex("^" + Pattern.quote(devicePath + "/")));
		children.addAll(latest(mongoTemplate.find(new Query(Criteria.where("folder").is(true).andOperator(below)),
				RestoreBackUpImage.class, BackUpImageDaoImpl.collection(device))));
	}
}
