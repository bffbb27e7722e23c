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
package com.pg.controller;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.ConvertIdResult;
import com.microsoft.graph.models.ExchangeIdFormat;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserTranslateExchangeIdsParameterSet;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.DriveItemContentStreamRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserTranslateExchangeIdsCollectionPage;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.cloudbackup.UploadStatus;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.OutlookEmailAddress;
import com.zallavia.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import okhttp3.Request;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.jvnet.hk2.annotations.Service;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
@Service
public class CloudBackupController extends BaseController implements DisposableBean, ApplicationContextAware, Runnable, CloudBackupStorageBridge{

    private static final Logger logger = LogManager.getLogger(CloudBackupController.class);
    /**
     * Supplies the per-user OfficeBackupPolicy, which sets the attachment size limit and the
     * extension filter used in the mail branches.
     */
    @Autowired
    private UploadService uploadService;
    /**
     * Supplies the cloud record and the user lookup that the drive branch uses to find a drive id.
     */
    @Autowired
    private UtilService utilService;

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
        String currentUploadIPToUse = PCHelperConstant.getComponentName();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("gatewayName", currentUploadIPToUse);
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

        parameters.put("prevGatewayName", currentUploadIPToUse);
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

        // Set by whichever branch runs. Only the drive branch and the Graph mail branch delete it
        // after uploading.
        File tempFilePath = null;
        logger.debug("....deviceUUID available... " + deviceUUID);

        String accessToken = "";

        isContact=false;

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
            // a plain Apache HttpClient request rather than the Graph SDK client.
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
                // A new HttpClient is built for every task upload.
                HttpClient client = HttpClientBuilder.create().build();

                HttpGet httpGet = new HttpGet(downloadurl);
                httpGet.addHeader("Accept", "application/json");
                httpGet.addHeader("Authorization", "Bearer "+accessToken);
                // The Prefer header asks the service for pages of at most 20 items. This request
                // reads a single task.
                httpGet.addHeader("Prefer", "odata.maxpagesize=" + 20);
                HttpResponse response = client.execute(httpGet);
                int statusCode = response.getStatusLine().getStatusCode();
                logger.debug(" tasks Response Code : " + statusCode);
                // Only a 200 response is parsed. For any other status, taskObject stays an empty
                // JSONObject, so the uploaded body is "{}" and the subject stays empty.
                if (statusCode == 200) {
                    String json = EntityUtils.toString(response.getEntity());
                    // The JSONObject is built before the emptiness check. An empty body therefore
                    // throws here, and the catch below logs it while the defaults are kept.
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

            }catch(Exception e){
                logger.error("....error trying to get tasks....." + e.getMessage());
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
            }
            // The JSON text is turned into bytes with the platform default charset.
            InputStream inputStream = new ByteArrayInputStream(taskObject.toString().getBytes());


            logger.debug(tempFilePath.getAbsolutePath() + "................." + inputStream);

            Path target = Paths.get(tempFilePath.getAbsolutePath());

            try {
                // REPLACE_EXISTING overwrites the file created above. A copy failure is ignored,
                // and the upload below uses whatever the file holds.
                Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {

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
                UploadStatus uploadStatus = new UploadStatus(messageId, isSuccess, statusval, fileSize);
                return uploadStatus;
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
                            int statusval = 401;
                            UploadStatus uploadStatus = new UploadStatus(messageId, false, statusval, 0);
                            return uploadStatus;
                        }
                        logger.debug("...wait and retry failed mails..." + fileProperties.get("file-path") + "...subj..." + fileProperties.get("file-name"));
                        // Waits 60 seconds and binds once more. A second failure returns 234 with
                        // size 0.
                        Thread.sleep(60000);
                        ItemId itemId = new ItemId(messageId);
                        item = EmailMessage.bind(service, itemId);
                    } catch (Exception ee) {
                        logger.error("...unable to get mail.... " + e.getMessage());
                        int statusval = 234;
                        UploadStatus uploadStatus = new UploadStatus(messageId, false, statusval, 0);
                        return uploadStatus;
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
                    int statusval = 234;
                    UploadStatus uploadStatus = new UploadStatus(messageId, false, statusval, 0);
                    return uploadStatus;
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
                    // Copy failures are ignored, as in the task branch.
                    Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e2) {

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
                    try {
                        // The EWS service is closed only on this path, after the upload has
                        // returned. A failure to close is only logged.
                        if (service != null)
                            service.close();
                    } catch (Exception es) {
                        logger.debug("...unable to close connection....");
                    }
                    UploadStatus uploadStatus = new UploadStatus(messageId, isSuccess, statusval, fileSize);
                    return uploadStatus;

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
                // Any copy failure, including a null stream after a 429 or 401 wait, returns -1.
                Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                inputStream.close();
            } catch (Exception e) {
                logger.error("....unable to download file....");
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
                UploadStatus uploadStatus = new UploadStatus(messageId, isSuccess, statusval, fileSize);
                return uploadStatus;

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
                        UploadStatus uploadStatus = new UploadStatus(messageId, false, 555, 0);
                        return uploadStatus;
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
                    int statusval = 234;
                    UploadStatus uploadStatus = new UploadStatus(messageId, false, statusval, 0);
                    return uploadStatus;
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

            UserTranslateExchangeIdsCollectionPage post = graphClient.users(graphuserId).translateExchangeIds(exchangeIdsParameterSet).buildRequest().post();
            List<ConvertIdResult> convertedIdPages = post.getCurrentPage();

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
            // and is passed to downloadAttachment.
            String chunkPath = getUploadFilePath(deviceUUID,cloudName,batchId);

            boolean fileAllowed = true;
            List<MailAttachment> updatedAttachments = new ArrayList<>();
            if (message.hasAttachments != null && message.hasAttachments) {
                // Only the current page of the attachment collection is read.
                AttachmentCollectionPage AttachmentCollectionPage1 = graphClient.users(graphuserId).messages(messageId).attachments().buildRequest().get();
                if (AttachmentCollectionPage1 != null) {

                    List<Attachment> listAttachments = AttachmentCollectionPage1.getCurrentPage();
                    if (!CollectionUtils.isEmpty(listAttachments)) {
                        // create MailAttachment objects with new file name details.
                        for (Attachment attachment
                                : listAttachments) {
                            try {

                                Attachment attachmentObj=null;
                                // Retries every 5 seconds on ClientException with no limit until
                                // the attachment object is returned. Other exceptions skip this
                                // attachment through the catch below.
                                do {
                                    try {
                                        attachmentObj = graphClient.users(graphuserId).messages(messageId).attachments(attachment.id).buildRequest().get();
                                    } catch (ClientException ee) {
                                        logger.error("..error trying to  get attachment obj wait for 5 secs....");
                                        Thread.sleep(5000);
                                        attachmentObj = null;
                                    }
                                } while (attachmentObj == null);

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
                                // downloadAttachment, so "a/b.pdf" is saved as "a-b.pdf".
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
                                // Retries every 5 seconds, without limit, while downloadAttachment
                                // throws a ClientException or returns an empty result.
                                do {
                                    try {
                                        downloadedNameobj = downloadAttachment(accessToken, attachId, attachname, graphuserId, messageId,chunkPath,cloudName);

                                    } catch (ClientException ee) {
                                            logger.error("..error trying to  get downloadedNameobj obj wait for 5 secs....");
                                            Thread.sleep(5000);
                                            downloadedNameobj = null;
                                        }
                                } while (StringUtils.isEmpty(downloadedNameobj));
                                logger.debug(downloadedNameobj + "........attachu1.........");

                                // The result has the form name~~path; for example, "x1~~p1" splits
                                // into "x1" and "p1". A result without "~~" throws on arrObj[1],
                                // and the catch skips this attachment.
                                String[] arrObj = downloadedNameobj.split("~~");
                                String downloadedName = arrObj[0];
                                String fsPath = arrObj[1];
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
                int statusval = 234;
                UploadStatus uploadStatus = new UploadStatus(messageId, false, statusval, 0);
                return uploadStatus;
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
            // it, and copy failures are ignored.
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                logger.error("....unable to download file....");
                return new UploadStatus(messageId, false, -1, 0);
            } else {

                try {
                    Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {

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
                UploadStatus uploadStatus = new UploadStatus(messageId, isSuccess, statusval, fileSize);
                return uploadStatus;

            } catch (Exception e) {
                // A failure while hashing or uploading falls through to return the caller's
                // status.
                logger.error("Failed to get the file in right path!", e);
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
}
