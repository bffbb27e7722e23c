/*
 * Records in MongoDB what an upload produced and moves work items between their queues.
 * saveFileInfoForODB stores the FileInfo and finds the backup image with the same id in its
 * device's collection. It then rewrites that image's chunk list from the FileInfo's chunk names,
 * raises one ChunkDetail reference per chunk and dequeues the work item. Work items sit in one of
 * two queues, picked by queue(isMail), plus one failed collection shared by both kinds.
 * addFailedFiles moves an item into the failed collection, and removeFileInfoForAlreadyExists
 * clears an id from its queue and from the failed collection.
 */
package com.pg.service.impl;

import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Records what an upload stored: the FileInfo of the backup, the chunk files of its backup image
 * and their reference counts, and takes the item off the backup work queue.
 */
@Service("UploadService")
public class UploadServiceImpl implements UploadService {

	private static final Logger logger = LogManager.getLogger(UploadServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private UtilService utilService;

	/**
	 * Picks the queue collection by kind: true gives "driveFileInfo", false gives
	 * UtilServiceImpl.ONEDRIVE_FILE_INFO.
	 */
	private static String queue(boolean isMail) {
		return isMail ? "driveFileInfo" : UtilServiceImpl.ONEDRIVE_FILE_INFO;
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUser(int cloudId, String userName) {
		return utilService.getOfficeBackupPolicyForUser(cloudId, userName);
	}

	/**
	 * The FileInfo is saved before the image lookup, so it is stored even when no matching image
	 * exists. The method returns true on every path that does not throw.
	 */
	@Override
	public boolean saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId,
			boolean isMail) {
		mongoTemplate.save(fileInfo);
		// The image has the FileInfo's own id and is read from the collection of the device found
		// by the FileInfo's device UUID; a backup id that is not a valid ObjectId gives null here.
		BackUpImage backUpImage = utilService.getBackupImageFile(1, fileInfo.getId(),
				utilService.getDeviceForUUID(1, fileInfo.getDeviceUUID()));
		if (backUpImage != null) {
			List<ChunkFile> chunkFiles = new ArrayList<>();
			for (String chunkName : fileInfo.getChunkFiles()) {
				ChunkFile chunkFile = new ChunkFile();
				chunkFile.setFileName(chunkName);
				// The md5 is the part of the chunk name before the first '.' or '_': for example
				// "abc123_0.chunk" gives "abc123".
				chunkFile.setMd5(chunkName.split("[._]")[0]);
				chunkFiles.add(chunkFile);
				// One reference per chunk name, so a chunk name listed twice in one file raises
				// its count twice.
				addChunkReference(backUpImage, chunkFile.getMd5());
			}
			Query query = new Query(Criteria.where("_id").is(backUpImage.getId()));
			// Replaces the image's whole chunkFiles list rather than appending, in the same device
			// collection the image was read from.
			mongoTemplate.updateFirst(query, Update.update("chunkFiles", chunkFiles),
					BackUpImageDaoImpl.collection(utilService.getDeviceForUUID(1, fileInfo.getDeviceUUID())));
		}
		// Runs whether or not an image was found, so the work item leaves its queue in both cases.
		removeFileInfoForAlreadyExists(driveFileInfoId, isMail);
		logger.debug(cloudName + " saved file info " + fileInfo.getId() + " mail " + isMail);
		return true;
	}

	/**
	 * ChunkDetail records are keyed by md5 together with the image owner's user name, so the same
	 * chunk held by two users keeps two separate counts.
	 */
	private void addChunkReference(BackUpImage backUpImage, String md5) {
		ChunkDetail chunkDetail = mongoTemplate.findOne(
				new Query(Criteria.where("md5").is(md5).and("userName").is(backUpImage.getUserName())),
				ChunkDetail.class);
		if (chunkDetail == null) {
			chunkDetail = new ChunkDetail();
			chunkDetail.setMd5(md5);
			chunkDetail.setUserName(backUpImage.getUserName());
			// A new record takes the image's last server-modified time as its upload time, which
			// getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime later compares against with
			// lte.
			chunkDetail.setUploadedTime(backUpImage.getLastServerModifiedTime());
		}
		chunkDetail.setRefCount(chunkDetail.getRefCount() + 1);
		mongoTemplate.save(chunkDetail);
	}

	@Override
	public void updateFileInfo(String cloudName, String userName, FileInfo fileInfo) {
		mongoTemplate.save(fileInfo);
	}

	/** Takes a work item off its queue, and off the failed items when it was a retry. */
	@Override
	public void removeFileInfoForAlreadyExists(String driveFileInfoId, boolean isMail) {
		// An id that is not a valid ObjectId removes nothing, rather than letting the ObjectId
		// constructor throw.
		if (ObjectId.isValid(driveFileInfoId)) {
			Query query = new Query(Criteria.where("_id").is(new ObjectId(driveFileInfoId)));
			mongoTemplate.remove(query, queue(isMail));
			// Also clears the failed collection, so a retried item that succeeds does not stay
			// there.
			mongoTemplate.remove(query, UtilServiceImpl.FAILED_FILE_INFO);
		}
	}

	/** Moves a work item that failed from its queue to the failed items, for a later retry. */
	@Override
	public void addFailedFiles(DriveFileInfo item, String policyName) {
		// The item is written to the failed collection first and only then removed from the
		// queues. Both queues are cleared because the item's kind is not passed in.
		item.setPolicyName(policyName);
		mongoTemplate.save(item, UtilServiceImpl.FAILED_FILE_INFO);
		Query query = new Query(Criteria.where("_id").is(item.getId()));
		mongoTemplate.remove(query, queue(true));
		mongoTemplate.remove(query, queue(false));
	}

	@Override
	public List<DriveFileInfo> getFailedFiles(String deviceUUID) {
		// Returns the failed items of one device, from either kind of queue.
		return mongoTemplate.find(new Query(Criteria.where("deviceUUID").is(deviceUUID)), DriveFileInfo.class,
				UtilServiceImpl.FAILED_FILE_INFO);
	}
}
