/*
 * Turns uploaded cloud files and mail items into search-index records, records the storage they
 * use, and starts the storage and restore services on a background thread. It acts as the callback
 * bridge for StorageService and OfficeRestoreService: run() passes this object and the injected
 * services to both singletons, starts them in order, and they call back into removeDriveItem.
 * initialize() can be called first to fill any service fields that injection left null by looking
 * up named beans. Paths, sizes and quota figures come from the static helpers and private methods
 * below.
 */
package com.pg.controller;

import com.microsoft.graph.models.Drive;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.cloudbackup.OfficeRestoreService;
import com.zallavia.cloudbackup.StorageService;
import com.zallavia.pcbd.domain.SearchIndex;
import com.pg.element.BluKryptElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.ComponentSettingService;
import com.pg.service.DownloadService;
import com.pg.service.JobConfigService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.jvnet.hk2.annotations.Service;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Service
public class CloudBackupController extends BaseController  implements DisposableBean, ApplicationContextAware, Runnable, CloudBackupStorageBridge {
	private static final Logger logger = LogManager.getLogger(CloudBackupController.class);
	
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

	@Autowired
	private SyncDownloadService syncDownloadService;

	@Autowired
	private DownloadService downloadService;

	@Autowired
	private UtilService utilService;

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
			String deviceUUID, List<String> list, FileUploadDetailsElement fileUploadDetailsElement) {
		// Stays 0 when the chunk list is null or empty, so only the file sizes are reported.
		long pgChunkSize = 0;
		if (!CollectionUtils.isEmpty(list)) {
			String chunkFolderPath = getUploadFilePath(deviceUUID, cloudName, batchId);
			chunkFolderPath = chunkFolderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			for (String chunkName : list) {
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
		String fileName = md5;
		return baseFolder + fileName;
	}

	@Override
	public void removeDriveItem(String driveFileInfoId, boolean isMail) {
		uploadService.removeFileInfoForAlreadyExists(driveFileInfoId, isMail);
		
	}
	
	// Guards the start of the storage and restore services in run()
	private static final Semaphore sem = new Semaphore(1);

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
		double percentage = ((double) remaining / total) * 100;
		// the used share is what is left after the remaining share
		double usedPercent = 100 - percentage;
		return usedPercent;
	}

	

}
