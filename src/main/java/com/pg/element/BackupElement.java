/*
 * Mutable transfer object for one backup item, holding file fields, mail fields, contact address
 * fields and task dates side by side. Unlike FileInfo, its attachment and recipient lists are
 * typed with MailAttachmentElement and OutlookEmailAddressElement, and it also carries task dates,
 * a checksum and container details. Each member is a private field whose getter and setter store
 * and return the value as given, with no checks or copies, so lists and Date objects are shared
 * with the caller.
 */
package com.pg.element;

import java.util.Date;
import java.util.List;

public class BackupElement {

	private String fileName;

	private String fileCompletePath;

	/**
	 * Checksum string as supplied by a caller; the class neither computes nor verifies it.
	 */
	private String md5Checksum;

	private String gatewayName;

	private String odItemId;

	private String ewsId;

	/**
	 * Parent item id as a plain String; nothing here checks it against odItemId or ewsId.
	 */
	private String parentItemId;

	private String subject;

	private String from;

	/**
	 * bodyContent and displayContent are two separate strings, and no code here derives one from
	 * the other.
	 */
	private String bodyContent;

	private String displayContent;

	private String ccRecipients;

	private String bccRecipients;

	private String toRecipients;

	/**
	 * The sent date exists twice, as this String and as the boxed Long sentDateTime; the setters
	 * never keep the two consistent, so a reader must choose one.
	 */
	private String sentDate;

	/**
	 * containerName and containerType are free-form strings, and no set of allowed values is
	 * enforced.
	 */
	private String containerName;

	private String containerType;

	private String taskSubject;

	private String contactMobile;

	private String contactAddrStreet;

	private String contactAddrCity;

	private String contactAddrState;

	private String contactAddrCountry;

	private String contactAddrPostalCode;

	/**
	 * present, folder, baseBackup and hasAttachments all default to false, so an element built
	 * without setting them reads as absent, not a folder, not a base backup and without
	 * attachments.
	 */
	private boolean present;

	private boolean folder;

	private boolean baseBackup;

	private boolean hasAttachments;

	/**
	 * size and the three time fields after it are primitive longs that read 0 when unset, while
	 * receivedDateTime and sentDateTime are boxed and read null.
	 */
	private long size;

	private long lastClientModifiedTime;

	private long accessTime;

	private long o365LastModifiedTime;

	private Long receivedDateTime;

	private Long sentDateTime;

	/**
	 * The task dates are mutable java.util.Date objects kept by reference, so changing a Date
	 * after passing it to a setter, or one returned by a getter, also changes this element.
	 */
	private Date taskStartDate;

	private Date taskDueDate;

	private Date taskReminderTime;

	/**
	 * Typed list stored by reference and null until set, so callers must check it before
	 * iterating.
	 */
	private List<MailAttachmentElement> attachments;

	/**
	 * Sender and recipients here are OutlookEmailAddressElement values, so each entry carries an
	 * address and a name; the plain string fields from, toRecipients, ccRecipients and
	 * bccRecipients sit alongside them, and neither form fills the other.
	 */
	private OutlookEmailAddressElement fromEmailAddress;

	private List<OutlookEmailAddressElement> toRecipientsAddress;

	private List<OutlookEmailAddressElement> ccRecipientsAddress;

	private List<OutlookEmailAddressElement> bccRecipientsAddress;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public String getParentItemId() {
		return parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public String getDisplayContent() {
		return displayContent;
	}

	public void setDisplayContent(String displayContent) {
		this.displayContent = displayContent;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public String getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(String bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public String getToRecipients() {
		return toRecipients;
	}

	public void setToRecipients(String toRecipients) {
		this.toRecipients = toRecipients;
	}

	public String getSentDate() {
		return sentDate;
	}

	public void setSentDate(String sentDate) {
		this.sentDate = sentDate;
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

	public String getTaskSubject() {
		return taskSubject;
	}

	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}

	public String getContactAddrStreet() {
		return contactAddrStreet;
	}

	public void setContactAddrStreet(String contactAddrStreet) {
		this.contactAddrStreet = contactAddrStreet;
	}

	public String getContactAddrCity() {
		return contactAddrCity;
	}

	public void setContactAddrCity(String contactAddrCity) {
		this.contactAddrCity = contactAddrCity;
	}

	public String getContactAddrState() {
		return contactAddrState;
	}

	public void setContactAddrState(String contactAddrState) {
		this.contactAddrState = contactAddrState;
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

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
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

	public Date getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(Date taskStartDate) {
		this.taskStartDate = taskStartDate;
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

	public List<MailAttachmentElement> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MailAttachmentElement> attachments) {
		this.attachments = attachments;
	}

	public OutlookEmailAddressElement getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(OutlookEmailAddressElement fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public List<OutlookEmailAddressElement> getToRecipientsAddress() {
		return toRecipientsAddress;
	}

	public void setToRecipientsAddress(List<OutlookEmailAddressElement> toRecipientsAddress) {
		this.toRecipientsAddress = toRecipientsAddress;
	}

	public List<OutlookEmailAddressElement> getCcRecipientsAddress() {
		return ccRecipientsAddress;
	}

	public void setCcRecipientsAddress(List<OutlookEmailAddressElement> ccRecipientsAddress) {
		this.ccRecipientsAddress = ccRecipientsAddress;
	}

	public List<OutlookEmailAddressElement> getBccRecipientsAddress() {
		return bccRecipientsAddress;
	}

	public void setBccRecipientsAddress(List<OutlookEmailAddressElement> bccRecipientsAddress) {
		this.bccRecipientsAddress = bccRecipientsAddress;
	}
}
