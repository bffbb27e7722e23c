/*
 * Takes one uploaded item stream plus a header map of strings and flags, and turns it into a
 * stored backup. It checks machine storage, finds the device, sends the stream through the
 * throttled upload, and inserts a backup entry whose id decides whether work continues. It then
 * moves the chunk files from the mount temp folder into the per-device upload folder and saves the
 * FileInfo. For OneDrive devices over their policy threshold, it can replace the original file
 * with a ".url" shortcut to the portal copy, and it can add a search index entry. Steps run in
 * that order, and the result is returned as an HTTP-style status code.
 */
package com.pg.controller;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.apache.commons.io.IOUtils;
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
public class CloudBackupController extends BaseController implements DisposableBean, ApplicationContextAware, Runnable,
		CloudBackupStorageBridge {

	/**
	 * Shared class-wide logger used for debug traces keyed by batch id and for error reporting.
	 */
	private static final Logger logger = LogManager.getLogger(CloudBackupController.class);

	/**
	 * Supplies the per-user office backup policy and saves or updates the FileInfo records built
	 * here.
	 */
	@Autowired
	private UploadService uploadService;

	/**
	 * Supplies device, user, backup image and policy lookups, and stores audit entries and search
	 * index rows.
	 */
	@Autowired
	private UtilService utilService;

	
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
		deviceTempPath+=GeneralHelperConstant.CLOUD_PATH_SEPARATOR+"chunk";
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
				throw new Exception("File Not exists");// file not exists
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
		
		logger.debug("##batch id >>>>"+batchId);
		List<String> chunkList = new ArrayList<String>();
		
		// The storage check runs before anything is uploaded or recorded, so a 507 leaves no
		// partial state.
		boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
		if(isMachineStorageReached) {
			logger.error(bluKryptElement.getUserName()+" User Storage limit reached ..... ");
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
		if (StringUtils.isEmpty(backupId) || "ALREADY_EXISTS".equalsIgnoreCase(backupId) 
				|| "LARGE_MONGO_ENTRY".equalsIgnoreCase(backupId)) {
			                 logger.debug(" Already exists!"+backupId);
			                 removeDriveItem(driveFileInfoId,false);
			                 if(!StringUtils.isEmpty(indexPath)) {
			                	 File file = new File(indexPath);
			                	 if(file.exists()) {
			                		 file.delete();
			                	 }
			                 }
			                 if("LARGE_MONGO_ENTRY".equalsIgnoreCase(backupId)){
			                	 return 200;
			                 }
			                 if("ALREADY_EXISTS".equalsIgnoreCase(backupId)) {
			                	 return 200; // return already exists
			                 }
			                 return 409;
		}

		                        // When no chunk names were collected, the uploaded checksum
		                        // becomes the single chunk name, so the move step below always has
		                        // at least one entry.
		                        if(CollectionUtils.isEmpty(chunkList)) {
		                        	logger.info("##batch id >>>>"+batchId+" List is empty sooo adding md5checksum"+checkSum );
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
				if(!StringUtils.isEmpty(headerMap.get("JobId")))
				{
					fileInfo.setServerBackupJobId((String)headerMap.get("JobId"));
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
			List<String> moveFilesFromTmpPath = moveFilesFromTmpPath(deviceUUID, orgChunks, chunkPath, fileInfo.getBatchId());
			fileInfo.getChunkFiles().clear();
			fileInfo.getChunkFiles().addAll(moveFilesFromTmpPath);
			if(!StringUtils.isEmpty(chunkFilechecksum)) {
				List<String> resChunkList = getBackupIdAppendedToChunks(moveFilesFromTmpPath, fileInfo.getId());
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
					
					uploadService.saveFileInfoForODB(cloudName, bluKryptElement.getUserName(), fileInfo,driveFileInfoId,false);
								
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
						logger.debug("check for create links..."+officeBackupPolicy.isCreateLinkEnabled());
						// Links are created only when the policy enables them and sets a threshold
						// above zero. Drive usage must then exceed that threshold.
						if(officeBackupPolicy!=null && officeBackupPolicy.isCreateLinkEnabled()&& officeBackupPolicy.getThreshholdLimit()>0) {
							 Drive drive  =  getDriveIdForUser(emailId);
							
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
									filesExpiredDate = System.currentTimeMillis()-noOfDays*86400000L;
								}
								long sizeBasedFiles = officeBackupPolicy.getPurgeFilesSizeGTThan()*1024;
								logger.debug("......noofdayscheck...."+backUpImage.getO365LastModifiedTime()+"....policy date..."+filesExpiredDate);
								logger.debug("....sizecheck ..... "+backUpImage.getSize()+"..."+sizeBasedFiles);
								
								logger.debug("......."+(backUpImage.getO365LastModifiedTime()<filesExpiredDate)+"...size..."+(backUpImage.getSize()>sizeBasedFiles));
								if((noOfDays>0 && backUpImage.getO365LastModifiedTime()<filesExpiredDate && backUpImage.getSize()>sizeBasedFiles) 
										||(noOfDays==0 &&  backUpImage.getSize()>sizeBasedFiles)) {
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
								// name.
								if(backUpImage.getDevicePath().equalsIgnoreCase("Files")) {
								    path = backUpImage.getFileName();
									fileUrl="https://graph.microsoft.com/v1.0/drives/"+driveId+"/root/children/"+path+".url/content";
								}else {
									String folderPath = backUpImage.getDevicePath().replaceAll("Files/", "");
									 path = folderPath+"/"+backUpImage.getFileName();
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
										// An audit entry is written only for a 201 response. The
										// original OneDrive item is then deleted whatever the code
										// was, unless an exception was thrown first.
										if(responseCode==201) {
											AuditHistory audit = new AuditHistory();
											audit.setAction("Purged onedrive file and created url for  File name:");
											audit.setActionByUserName("");
											audit.setActionOnObject(backUpImage.getDevicePath()+"/"+backUpImage.getFileName());
											audit.setTimestamp(System.currentTimeMillis());
											audit.setActionUsingObject("");
											audit.setActionType(210);
											utilService.saveAudit(cloudId, audit);
										}
										deleteFile(driveId,backUpImage.getOdItemId());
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
		
		
		logger.debug("##batch id >>>>"+batchId+" End of uploading multi part file...........");
	} catch (Exception e) {
		logger.debug(e.getMessage());
		logger.error("##batch id >>>>"+batchId+" Exception While Uploading", e);
		return 500; // internal server error
	} finally {

		// Only the input stream is closed; no temp file is passed for deletion.
		closeInputStreamAndDelTempFile(null, inputStream);

	}
	// Reached only when no earlier return or exception occurred.
	return 200;
	}
	
}
