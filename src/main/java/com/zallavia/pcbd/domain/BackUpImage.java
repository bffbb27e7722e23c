/*
 * Describes one backed-up item as a mutable bean covering file location, device and user identity,
 * storage placement, sizes and times, status flags, chunk references, and mail, contact and task
 * details. Every accessor reads or writes its field directly, with no validation and no copying.
 * Lists passed to a setter or returned by a getter are therefore shared with the caller, and a
 * change on either side shows up in both. Only chunkFiles starts non-null; every other object
 * field starts null, and every primitive starts at zero or false until set.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.bson.types.ObjectId;

public class BackUpImage {

	/**
	 * Set on its own, apart from attachments; no code here ties this flag to whether that list is
	 * null, empty or filled.
	 */
	private boolean hasAttachments;

	/**
	 * BSON ObjectId; null on a freshly constructed instance until setId supplies one.
	 */
	private ObjectId id;

	private String fileName;

	private String devicePath;

	private String deviceUUID;

	private String userName;

	private String odItemId;

	private String odParentItemId;

	private String ewsId;

	private String md5Checksum;

	/**
	 * Its accessors keep the lower-case f, as getfSPath and setfSPath, so renaming the field or
	 * its accessors changes the property name seen by anything that matches by name.
	 */
	private String fSPath;

	/**
	 * Free text; this class enforces no set of allowed status values.
	 */
	private String status;

	private String storagePlace;

	private String containerName;

	private String containerType;

	/**
	 * size and sizeInBytes are separate longs with no link between them here; setting one leaves
	 * the other unchanged.
	 */
	private long size;

	private long sizeInBytes;

	/**
	 * These modification times are raw long values with no unit or zone fixed in this class,
	 * unlike sentDate and the task dates, which use java.util.Date.
	 */
	private long lastServerModifiedTime;

	private long o365LastModifiedTime;

	/**
	 * java.util.Date is mutable and the setter stores the reference it receives, so changing that
	 * Date afterwards changes this field too.
	 */
	private Date sentDate;

	/**
	 * The six boolean flags from here on are independent and default to false; nothing here stops
	 * combinations such as folder and mail both being true.
	 */
	private boolean folder;

	private boolean present;

	private boolean busy;

	private boolean mail;

	private boolean baseBackup;

	private boolean externalStorage;

	/**
	 * The only field initialised at construction, to an empty ArrayList, so getChunkFiles returns
	 * a non-null list until setChunkFiles is given null.
	 */
	private List<ChunkFile> chunkFiles = new ArrayList<>();

	/**
	 * Starts null, unlike chunkFiles, so callers must check for null before iterating it.
	 */
	private List<MailAttachment> attachments;

	/**
	 * The structured addresses sit alongside the plain-text from, toRecipients, ccRecipients and
	 * bccRecipients strings, and no code here keeps the two forms in step.
	 */
	private OutlookEmailAddress fromEmailAddress;

	private List<OutlookEmailAddress> toRecipientsAddress;

	private List<OutlookEmailAddress> ccRecipientsAddress;

	private List<OutlookEmailAddress> bccRecipientsAddress;

	/**
	 * Another raw long time value that reads 0 until set.
	 */
	private long accessTime;

	private String bccRecipients;

	/**
	 * The whole body is kept as one in-memory String carried with the rest of the object.
	 */
	private String bodyContent;

	private String ccRecipients;

	/**
	 * The contact address is split into five separate strings, each nullable on its own.
	 */
	private String contactAddrCity;

	private String contactAddrCountry;

	private String contactAddrPostalCode;

	private String contactAddrState;

	private String contactAddrStreet;

	private String contactMobile;

	private String from;

	private String gatewayName;

	/**
	 * A third long modification time beside lastServerModifiedTime and o365LastModifiedTime; this
	 * class never compares or orders them.
	 */
	private long lastClientModifiedTime;

	private String subject;

	/**
	 * The three task dates are mutable java.util.Date objects stored by reference, null until set.
	 */
	private Date taskDueDate;

	private Date taskReminderTime;

	private Date taskStartDate;

	private String taskSubject;

	private String toRecipients;

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getOdParentItemId() {
		return odParentItemId;
	}

	public void setOdParentItemId(String odParentItemId) {
		this.odParentItemId = odParentItemId;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public boolean isExternalStorage() {
		return externalStorage;
	}

	public void setExternalStorage(boolean externalStorage) {
		this.externalStorage = externalStorage;
	}

	/**
	 * Returns the stored list itself, so adding to the result changes this object's chunk list
	 * directly.
	 */
	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	/**
	 * Replaces the list reference, including the initial empty list; passing null makes
	 * getChunkFiles return null afterwards.
	 */
	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	/**
	 * Returns the stored reference, which is null unless setAttachments has been given a list.
	 */
	public List<MailAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MailAttachment> attachments) {
		this.attachments = attachments;
	}

	public OutlookEmailAddress getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(OutlookEmailAddress fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public List<OutlookEmailAddress> getToRecipientsAddress() {
		return toRecipientsAddress;
	}

	public void setToRecipientsAddress(List<OutlookEmailAddress> toRecipientsAddress) {
		this.toRecipientsAddress = toRecipientsAddress;
	}

	public List<OutlookEmailAddress> getCcRecipientsAddress() {
		return ccRecipientsAddress;
	}

	public void setCcRecipientsAddress(List<OutlookEmailAddress> ccRecipientsAddress) {
		this.ccRecipientsAddress = ccRecipientsAddress;
	}

	public List<OutlookEmailAddress> getBccRecipientsAddress() {
		return bccRecipientsAddress;
	}

	public void setBccRecipientsAddress(List<OutlookEmailAddress> bccRecipientsAddress) {
		this.bccRecipientsAddress = bccRecipientsAddress;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public String getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(String bccRecipients) {
		this.bccRecipients = bccRecipients;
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

	public String getContactAddrCity() {
		return contactAddrCity;
	}

	public void setContactAddrCity(String contactAddrCity) {
		this.contactAddrCity = contactAddrCity;
	}

	public String getContactAddrCountry() {
		return contactAddrCountry;
	}

	public void setContactAddrCountry(String contactAddrCountry) {
		this.contactAddrCountry = contactAddrCountry;
	}

	public String getContactAddrPostalCode() {
		return contactAddrPostalCode;
	}

	public void setContactAddrPostalCode(String contactAddrPostalCode) {
		this.contactAddrPostalCode = contactAddrPostalCode;
	}

	public String getContactAddrState() {
		return contactAddrState;
	}

	public void setContactAddrState(String contactAddrState) {
		this.contactAddrState = contactAddrState;
	}

	public String getContactAddrStreet() {
		return contactAddrStreet;
	}

	public void setContactAddrStreet(String contactAddrStreet) {
		this.contactAddrStreet = contactAddrStreet;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Date getTaskDueDate() {
		return taskDueDate;
	}

	public void setTaskDueDate(Date taskDueDate) {
		this.taskDueDate = taskDueDate;
	}

	public Date getTaskReminderTime() {
		return taskReminderTime;
	}

	public void setTaskReminderTime(Date taskReminderTime) {
		this.taskReminderTime = taskReminderTime;
	}

	public Date getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(Date taskStartDate) {
		this.taskStartDate = taskStartDate;
	}

	public String getTaskSubject() {
		return taskSubject;
	}

	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	public String getToRecipients() {
		return toRecipients;
	}

	public void setToRecipients(String toRecipients) {
		this.toRecipients = toRecipients;
	}
}
