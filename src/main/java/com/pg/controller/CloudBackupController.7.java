/*
 * Backs up Microsoft 365 items for a cloud account: it reads a contact and its photo through the
 * Graph client, writes a payload to a temporary file, hashes it and passes it to uploadContacts,
 * then reports the outcome as an UploadStatus. Attachments are streamed over OkHttp into a chunk
 * folder, renamed to their MD5 and reduced to a "name~~fsPath" string that callers split on "~~".
 * The parameters map is shared mutable state: each step adds keys such as fileMD5, file-size and
 * attachments that the upload reads later. Helpers filter files by extension and size, parse Graph
 * date objects, and record failed files and blacklisted users through UtilService.
 */
package com.pg.controller;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Contact;
import com.microsoft.graph.models.ProfilePhoto;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.cloudbackup.UploadStatus;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.jvnet.hk2.annotations.Service;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring component bridging cloud backup storage and the Graph API; the methods here are private
 * helpers that build upload parameters and local files.
 */
@Component
@Service
public  class CloudBackupController extends BaseController implements DisposableBean, ApplicationContextAware, Runnable, CloudBackupStorageBridge{

	/**
	 * Supplies the per-user OfficeBackupPolicy that downloadContacts hands to uploadContacts.
	 */
	@Autowired
	private UploadService uploadService; 
	
	private static final Logger logger = LogManager.getLogger(CloudBackupController.class);
	
	

	/**
	 * Persists failed-file reasons and blacklisted users for a given cloud id.
	 */
	@Autowired
	private UtilService utilService; 
	
	/**
	 * Builds the upload for one contact, where messageId is the contact id. It returns a fresh
	 * UploadStatus when the upload runs, or the passed-in status if the temp file cannot be read
	 * or uploaded.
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
				.contacts(messageId).buildRequest(new Option[0]).get();
		try {
		
			// A missing photo ends this block early; the catches below log it and the contact is
			// still uploaded without attachments.
			ProfilePhoto profilePhoto = graphClient.users(graphuserId)
					.contacts(messageId).photo().buildRequest(new Option[0]).get();
			List<MailAttachment> updatedAttachments = new ArrayList<>();

			if (profilePhoto != null) {
				String chunkPath = getUploadFilePath(deviceUUID, cloudName, batchId);
				logger.debug("... profilePhoto available... " + profilePhoto.id);
				
				String attachId=profilePhoto.id;
				String attachname = "photo";
				String downloadedNameobj = downloadPhoto(accessToken, attachId,
						attachname, graphuserId, messageId, chunkPath, cloudName);
				logger.debug(downloadedNameobj + "........attachu1.........");
				// downloadPhoto returns "name~~fsPath"; a result without "~~" makes arrObj[1]
				// throw, which the generic Exception catch logs.
				String arrObj[] = downloadedNameobj.split("~~");
				String downloadedName = arrObj[0];
				String fsPath = arrObj[1];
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
		}

		logger.debug("...json-string ... " + contact.oDataType);
		// The payload written is the contact's oDataType string, encoded with the platform default
		// charset because getBytes takes no argument.
		InputStream inputStream = new ByteArrayInputStream(contact.oDataType.getBytes());
		logger.debug(tempFilePath.getAbsolutePath() + "................."
				+ inputStream);
		Path target = Paths.get(tempFilePath.getAbsolutePath());
		try {
			// A failed copy is ignored, leaving the empty file created above to be hashed and
			// uploaded.
			Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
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
			 UploadStatus uploadStatus = new UploadStatus(messageId,
			 isSuccess, statusval, fileSize);
			return uploadStatus;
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
	 * "md5~~fsPath", or "" when the request or file handling throws an IOException.
	 */
	private String downloadAttachment1(String accessToken, String attachId,
			String attachname, String userId, String msgId,
			String filePath, String cloudName) {
		String downloadurl = "https://graph.microsoft.com/v1.0/users/"
				+ userId + "/messages/" + msgId + "/attachments/" + attachId
				+ "/$value";

		String downloadedName = "";
		try {
			logger.debug("...start download attachment .....");
			int responseCode = 0;
			OkHttpClient okHttpClient = getOkHttpClient();
			HttpUrl.Builder httpBuilder = HttpUrl.parse(downloadurl)
					.newBuilder();

			Request request = new Request.Builder().url(httpBuilder.build())
					.build();
			// The response is closed below only after its body has been fully copied to disk.
			Response response = okHttpClient.newCall(request).execute();
			InputStream inputStream = response.body().byteStream();
			responseCode = response.code();
			logger.debug("...attachment download responsecode...."
					+ responseCode);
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
				int buff = -1;
				while ((buff = inputStream.read(b)) != -1) {
					outstream.write(b, 0, buff);
					md.update(b, 0, buff);
				}
				logger.error(file.getAbsolutePath()
						+ "  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ "
						+ getSizeinMb(file.length()));

			} catch (FileNotFoundException e) {
				logger.error("Exception", e);
			} catch (IOException e) {
				logger.error("Exception", e);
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
						

						// Both the original and the renamed file are removed, so only the hash
						// name and its fsPath leave this method.
						try {
							if (file.exists()) {
								file.delete();
							}
							if (chunkFile.exists()) {
								chunkFile.delete();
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
		}
		return downloadedName;
	}	

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; the folder itself does not
	 * count as inside. Example: folder /tmp/a with file /tmp/a/../b resolves to /tmp/b and returns
	 * false.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		Path base = folder.getCanonicalFile().toPath();
		Path target = file.getCanonicalFile().toPath();
		return target.startsWith(base) && !target.equals(base);
	}

}
