/*
 * Mutable carrier for the metadata of one backed-up item, covering plain files with chunk lists as
 * well as mail and contact items with subject, body, recipients and postal address fields.
 * Recipients appear in two shapes: as strings and as untyped lists, while the sender also has a
 * typed OutlookEmailAddress. Every member is a field with a plain getter and setter. Nothing keeps
 * the string and list forms in step, so a caller that fills one must fill the other itself if both
 * are read later.
 */
package com.pg.domain;

import com.zallavia.pcbd.domain.OutlookEmailAddress;
import java.util.ArrayList;
import java.util.List;

public class FileInfo {

	/**
	 * Held as a String rather than an ObjectId, unlike the ids of BackupFile, DriveFileInfo and
	 * OfficeRestoreFileInfo.
	 */
	private String id;

	/**
	 * Id of an earlier backup, also a String; it stays null when no earlier backup was recorded.
	 */
	private String prevBackupId;

	private String fileName;

	private String filePath;

	private String deviceUUID;

	private String osType;

	private String userName;

	private String batchId;

	private String gatewayName;

	private String serverBackupJobId;

	private String subject;

	private String from;

	private String bodyContent;

	/**
	 * The cc, bcc and to recipients are each a single string; the class defines no separator, so
	 * joining and splitting addresses is left to whoever sets and reads them.
	 */
	private String ccRecipients;

	private String bccRecipients;

	private String toRecipients;

	/**
	 * The fromAddr and *RecipientsAddr strings form a second set of sender and recipient fields
	 * beside the plain ones; no setter copies one set into the other.
	 */
	private String fromAddr;

	private String ccRecipientsAddr;

	private String bccRecipientsAddr;

	private String toRecipientsAddr;

	private String contactMobile;

	private String contactAddrStreet;

	private String contactAddrCity;

	private String contactAddrState;

	private String contactAddrCountry;

	private String contactAddrPostalCode;

	/**
	 * Primitive long, so an unset size reads 0.
	 */
	private long size;

	/**
	 * Boxed Long, unlike size, so an absent received time stays null rather than 0; sentDateTime
	 * follows the same rule.
	 */
	private Long receivedDateTime;

	private Long sentDateTime;

	private boolean hasAttachments;

	/**
	 * Boxed Boolean with three states, null until set, then true or false; using isCompressed()
	 * directly in an if or assigning it to a boolean throws NullPointerException while it is still
	 * null.
	 */
	private Boolean compressed;

	/**
	 * Primitive flag, false unless set.
	 */
	private boolean reducePGSize;

	/**
	 * Declared as ArrayList rather than List, so the setter accepts only an ArrayList, and the
	 * getter hands back the stored list itself, so changes the caller makes show up here.
	 */
	private ArrayList<String> chunkFiles;

	/**
	 * Raw List with no element type, so the compiler checks nothing about what is stored; the
	 * three recipient address lists below are raw in the same way and readers must cast each
	 * element.
	 */
	private List attachments;

	/**
	 * Sender as the typed OutlookEmailAddress from the com.zallavia package, whereas the recipient
	 * lists are untyped.
	 */
	private OutlookEmailAddress fromEmailAddress;

	private List toRecipientsAddress;

	private List ccRecipientsAddress;

	private List bccRecipientsAddress;

	/**
	 * Primitive flag, false unless set, so an item built without it reads as not a folder.
	 */
	private boolean folder;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrevBackupId() {
		return prevBackupId;
	}

	public void setPrevBackupId(String prevBackupId) {
		this.prevBackupId = prevBackupId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getServerBackupJobId() {
		return serverBackupJobId;
	}

	public void setServerBackupJobId(String serverBackupJobId) {
		this.serverBackupJobId = serverBackupJobId;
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

	public String getFromAddr() {
		return fromAddr;
	}

	public void setFromAddr(String fromAddr) {
		this.fromAddr = fromAddr;
	}

	public String getCcRecipientsAddr() {
		return ccRecipientsAddr;
	}

	public void setCcRecipientsAddr(String ccRecipientsAddr) {
		this.ccRecipientsAddr = ccRecipientsAddr;
	}

	public String getBccRecipientsAddr() {
		return bccRecipientsAddr;
	}

	public void setBccRecipientsAddr(String bccRecipientsAddr) {
		this.bccRecipientsAddr = bccRecipientsAddr;
	}

	public String getToRecipientsAddr() {
		return toRecipientsAddr;
	}

	public void setToRecipientsAddr(String toRecipientsAddr) {
		this.toRecipientsAddr = toRecipientsAddr;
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

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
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

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public Boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(Boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isReducePGSize() {
		return reducePGSize;
	}

	public void setReducePGSize(boolean reducePGSize) {
		this.reducePGSize = reducePGSize;
	}

	public ArrayList<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(ArrayList<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public List getAttachments() {
		return attachments;
	}

	public void setAttachments(List attachments) {
		this.attachments = attachments;
	}

	public OutlookEmailAddress getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(OutlookEmailAddress fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public List getToRecipientsAddress() {
		return toRecipientsAddress;
	}

	public void setToRecipientsAddress(List toRecipientsAddress) {
		this.toRecipientsAddress = toRecipientsAddress;
	}

	public List getCcRecipientsAddress() {
		return ccRecipientsAddress;
	}

	public void setCcRecipientsAddress(List ccRecipientsAddress) {
		this.ccRecipientsAddress = ccRecipientsAddress;
	}

	public List getBccRecipientsAddress() {
		return bccRecipientsAddress;
	}

	public void setBccRecipientsAddress(List bccRecipientsAddress) {
		this.bccRecipientsAddress = bccRecipientsAddress;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}
}
