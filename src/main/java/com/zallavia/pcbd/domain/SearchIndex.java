/*
 * Describes one searchable item as mutable properties covering both files and mail: location and
 * device fields, size and status, flags for its kind, and mail fields for sender, recipients,
 * body, dates and attachments. Each recipient kind comes as two strings, one plain and one ending
 * in Addr, set separately so they can disagree. Setters store arguments as given, and getters
 * return the same references, including the attachments list.
 */
package com.zallavia.pcbd.domain;

import java.util.List;
import org.bson.types.ObjectId;

public class SearchIndex {

	private ObjectId id;

	/**
	 * Primitive int, so an unset cloud id reads 0 and cannot be told apart from a real 0.
	 */
	private int cloudId;

	private String cloudName;

	private String deviceUUID;

	/**
	 * deviceId is an ObjectId while deviceUUID is text; both are stored independently and nothing
	 * here checks that they refer to the same device.
	 */
	private ObjectId deviceId;

	private ObjectId consolidatedImageId;

	private String fsPath;

	private String fileName;

	private String abstractFolderUrl;

	/**
	 * size and lastModifiedTime are strings, so comparing two values orders them as text: "9"
	 * sorts after "10". Parse them before any numeric ordering.
	 */
	private String size;

	private String lastModifiedTime;

	private String status;

	private String userName;

	/**
	 * These five flags are primitive booleans that read false until set; nothing stops mail and
	 * folder, or backup and present, from being true together.
	 */
	private boolean backup;

	private boolean present;

	private boolean folder;

	private boolean miniCloud;

	private boolean oneDrive;

	private boolean mail;

	/**
	 * Raw List with no element type, so any objects can be stored and callers must cast what they
	 * read out. The getter hands back the stored list itself, so changes made through it change
	 * this record.
	 */
	private List attachments;

	private String bccRecipients;

	private String bccRecipientsAddr;

	private String bodyContent;

	private String ccRecipients;

	private String ccRecipientsAddr;

	private String deviceName;

	private String deviceType;

	private String from;

	private String fromAddr;

	/**
	 * Long wrappers, unlike the primitive fields, so they read null until set, and unboxing a null
	 * into a long throws NullPointerException.
	 */
	private Long receivedDateTime;

	private Long sentDateTime;

	private String subject;

	private String toRecipients;

	private String toRecipientsAddr;

	/**
	 * A Boolean wrapper that can be null as well as true or false; it is set on its own and is not
	 * derived from whether attachments is empty.
	 */
	private Boolean hasAttachments;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public ObjectId getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(ObjectId deviceId) {
		this.deviceId = deviceId;
	}

	public ObjectId getConsolidatedImageId() {
		return consolidatedImageId;
	}

	public void setConsolidatedImageId(ObjectId consolidatedImageId) {
		this.consolidatedImageId = consolidatedImageId;
	}

	public String getFsPath() {
		return fsPath;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getAbstractFolderUrl() {
		return abstractFolderUrl;
	}

	public void setAbstractFolderUrl(String abstractFolderUrl) {
		this.abstractFolderUrl = abstractFolderUrl;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isBackup() {
		return backup;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public boolean isOneDrive() {
		return oneDrive;
	}

	public void setOneDrive(boolean oneDrive) {
		this.oneDrive = oneDrive;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public List getAttachments() {
		return attachments;
	}

	public void setAttachments(List attachments) {
		this.attachments = attachments;
	}

	public String getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(String bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public String getBccRecipientsAddr() {
		return bccRecipientsAddr;
	}

	public void setBccRecipientsAddr(String bccRecipientsAddr) {
		this.bccRecipientsAddr = bccRecipientsAddr;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public String getCcRecipientsAddr() {
		return ccRecipientsAddr;
	}

	public void setCcRecipientsAddr(String ccRecipientsAddr) {
		this.ccRecipientsAddr = ccRecipientsAddr;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromAddr() {
		return fromAddr;
	}

	public void setFromAddr(String fromAddr) {
		this.fromAddr = fromAddr;
	}

	public Long getReceivedDateTime() {
		return receivedDateTime;
	}

	public void setReceivedDateTime(Long receivedDateTime) {
		this.receivedDateTime = receivedDateTime;
	}

	public Long getSentDateTime() {
		return sentDateTime;
	}

	public void setSentDateTime(Long sentDateTime) {
		this.sentDateTime = sentDateTime;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getToRecipients() {
		return toRecipients;
	}

	public void setToRecipients(String toRecipients) {
		this.toRecipients = toRecipients;
	}

	public String getToRecipientsAddr() {
		return toRecipientsAddr;
	}

	public void setToRecipientsAddr(String toRecipientsAddr) {
		this.toRecipientsAddr = toRecipientsAddr;
	}

	/**
	 * Returns the wrapper unchanged, so a null reaches the caller; using it directly in an if
	 * condition would throw NullPointerException on unboxing.
	 */
	public Boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(Boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}
}
