/*
 * Backs up one mail message. It stores the message stream through the throttled upload path,
 * records a backup entry, fills a FileInfo from the message fields carried in headerMap, moves the
 * chunk files into place and saves the record. If the policy allows, it then rewrites the live
 * mailbox message through Microsoft Graph and adds a search-index entry. Everything uploadMail
 * needs arrives in headerMap under fixed keys, as String, Long, Boolean, List or
 * OutlookEmailAddress values. Outcomes are returned as HTTP-style status codes instead of
 * exceptions, and the input stream is closed on every path.
 */
package com.pg.controller;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.InferenceClassificationType;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.AttachmentCollectionRequest;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.OutlookEmailAddress;
import com.zallavia.pcbd.domain.SearchIndex;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.collections.map.HashedMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.jvnet.hk2.annotations.Service;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring component whose injected services uploadMail uses for device lookup, saving the FileInfo
 * record and inserting search-index entries.
 */
@Component
@Service
public class CloudBackupController extends BaseController  implements 
				DisposableBean, ApplicationContextAware, Runnable, CloudBackupStorageBridge {
	private static final Logger logger = LogManager.getLogger(CloudBackupController.class);

	/**
	 * Used only to persist the finished FileInfo through saveFileInfoForODB.
	 */
	@Autowired
	private  UploadService uploadService;

	/**
	 * Resolves the Device for a cloud and UUID, and stores SearchIndex entries.
	 */
	@Autowired
	private UtilService utilService;
	
	 

	/**
	 * Returns 507 when checkMachineStorage reports the limit reached, 200 on success or on an
	 * ALREADY_EXISTS or LARGE_MONGO_ENTRY backup id, 409 when no backup id comes back, and 500 for
	 * any exception. chunkMd5s is an out-parameter: the uploaded chunk's MD5 is appended to it. A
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
			logger.debug("##batch id >>>>"+batchId);
			// MD5 list handed to createChunkFileElement; it later becomes the FileInfo chunk list
			// and the list of files moved from the temp path.
			List<String> list = new ArrayList<>();
			// Storage is checked before anything is uploaded, so a full machine leaves no partial
			// data behind.
			boolean isMachineStorageReached=CloudBackupController.checkMachineStorage(fileSizeInString);
			if(isMachineStorageReached){
					logger.error(bluKryptElement.getUserName()+" User Storage limit reached ..... ");
					return 507;
			}
			
			cloudName = bluKryptElement.getCloudName();

			// The device is used later for the backup entry, the search-index device id and the
			// index's device type and name.
			Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
			logger.debug("!!!Obtained the device " + device.getDeviceUUID());


			ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement,
					chunkFilechecksum, chunkFileName, checkSum, list);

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
			if (StringUtils.isEmpty(backupId) || "ALREADY_EXISTS".equalsIgnoreCase(backupId) || "LARGE_MONGO_ENTRY".equalsIgnoreCase(backupId) ) {
					logger.debug(" Already exists!"+backupId);
					removeDriveItem(driveFileInfoId,true);
					
					if(!StringUtils.isEmpty(indexPath)){
						File file = new File(indexPath);
						if(file.exists()){
							file.delete();
						}
					}
					
					if("LARGE_MONGO_ENTRY".equalsIgnoreCase(backupId)){
						return 200;
					}
					if("ALREADY_EXISTS".equalsIgnoreCase(backupId)){
						return 200;
					}
			
					return 409;
			}

			// If nothing filled the list, the chunk checksum becomes its only entry, so the
			// FileInfo always has at least one chunk.
			if (CollectionUtils.isEmpty(list)) {
				logger.info("##batch id >>>>"+batchId+" List is empty sooo adding md5checksum" +checkSum);
				list.add(checkSum);
			}
		
			logger.debug("backupid ---> " + backupId + "("+StringUtils.isEmpty(backupId)+")");

			FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, prevBackupId, list);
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
			List<String> orgChunks = list;
			fileInfo.setSize(fileSize);

			if (!StringUtils.isEmpty(headerMap.get("JobId"))) {
				fileInfo.setServerBackupJobId((String) headerMap.get("JobId"));
			}

			if (!StringUtils.isEmpty(isCompressed)) {
				fileInfo.setCompressed(Boolean.valueOf(isCompressed));
			}

			// The rewrite runs only when a chunk-file checksum header was sent. It clears and
			// refills FileInfo's own list and leaves orgChunks untouched.
			if (!StringUtils.isEmpty(chunkFilechecksum)) {
				List<String> resChunkList = this.getBackupIdAppendedToChunks(list, backupId);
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
			// The save result is only logged; a false value does not change the returned status.
			boolean isLocalSaveSuccess = uploadService.saveFileInfoForODB(cloudName, bluKryptElement.getUserName(),
					fileInfo,driveFileInfoId,true);
			logger.debug("...savelocalsuccess..."+isLocalSaveSuccess);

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
							.buildRequest(new Option[0]).get();
					if("HTML".equals(message.body.contentType.name())){
						// Only the first page of attachments is read with getCurrentPage, so
						// attachments on later pages are not examined.
						AttachmentCollectionPage attachmentCollectionPage = ((AttachmentCollectionRequest) graphClient.users(userId).messages(odItemId).attachments()
								.buildRequest(new Option[0])).get();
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


							// Each collected attachment is deleted with a 3-second pause after
							// each call, so four attachments add about 12 seconds.
							for (Map.Entry<String, String> entry : attachMap.entrySet()) {
								String attachId = entry.getKey();
								logger.debug("....attachments...." + entry.getKey() + "...name..." + entry.getValue());
								graphClient.users(userId).messages(odItemId).attachments(attachId).buildRequest(new Option[0]).delete();
								Thread.sleep(3000);
							}
							logger.debug(odItemId +"...body preview...."+(userId + "/messages/" + odItemId));

							// Username, device UUID and item id are Base64-encoded for use as URL
							// path segments. deviceUUID is overwritten here with its encoded form.
							String userNameVal = this.encodeBase64UTFString(fileInfo.getUserName());
							deviceUUID = this.encodeBase64UTFString(fileInfo.getDeviceUUID());
							String odItemIdVal = this.encodeBase64UTFString(odItemId);

							// Re-add each removed attachment as a reference link to the portal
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
									// The response is read only for logging. Its status code is
									// not checked, and an IOException is printed before the loop
									// moves to the next attachment.
									String resStr = response.body().string();
									logger.debug(response.code() + "....attachresponse......" + resStr);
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
									.buildRequest(new Option[0]).get();
							String content = messageVal.body.content;
				
							newBody.content =content;
					
							newMsg.body = newBody;
							newMsg.inferenceClassification = InferenceClassificationType.OTHER;

							graphClient.users(userId).messages(odItemId)
									.buildRequest(new Option[0])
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
						// checkFileSize does not flag, delete them, add portal reference links,
						// then patch the body.
						AttachmentCollectionPage attachmentCollectionPage = ((AttachmentCollectionRequest) graphClient.users(userId).messages(odItemId).attachments()
								.buildRequest(new Option[0])).get();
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

							for (Map.Entry<String, String> entry : attachMap.entrySet()) {
								String attachId = entry.getKey();
								logger.debug("....attachments...." + entry.getKey() + "...name..." + entry.getValue());
								// Deletes each attachment with a 3-second pause between calls, as
								// in the other branch.
								graphClient.users(userId).messages(odItemId).attachments(attachId).buildRequest(new Option[0]).delete();
								Thread.sleep(3000);
							}
							logger.debug(odItemId +"...body preview...."+(userId + "/messages/" + odItemId));

							String userNameVal = this.encodeBase64UTFString(fileInfo.getUserName());
							deviceUUID = this.encodeBase64UTFString(fileInfo.getDeviceUUID());
							String odItemIdVal = this.encodeBase64UTFString(odItemId);

							// Re-add each removed attachment as a reference link to the portal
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
									.buildRequest(new Option[0]).get();
							String content = messageVal.body.content;
							newBody.content =content;
							newMsg.body = newBody;
							newMsg.inferenceClassification = InferenceClassificationType.OTHER;

							graphClient.users(userId).messages(odItemId)
									.buildRequest(new Option[0])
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

			
			logger.debug("##batch id >>>>"+batchId+" End of uploading multi part file...........");

		} catch (Exception e) {
			logger.error("##batch id >>>>"+batchId+" Exception While Uploading", e);
			return 500;

		} finally {
			// Passes null for the temp-file argument, so only the stream is closed.
			closeInputStreamAndDelTempFile(null, inputStream);
			

		}
  // Reached after a full run, including when the Graph rewrite only logged errors.
  return 200;
	}
	 
}
