/*
 * Holds one named policy for mail and file backup: a mail size limit, a filter type with an
 * inclusion-filter list, version and purge limits, a threshold and five on-off switches. Every
 * accessor reads or writes its field directly with no range checks, so values stay null, 0, 0.0 or
 * false until a caller sets them.
 */
package com.zallavia.pcbd.domain;

import java.util.List;
import org.bson.types.ObjectId;

public class OfficeBackupPolicy {

	private ObjectId id;

	private String policyName;

	/**
	 * A String, not a number, so the size limit is stored unparsed and its unit is not fixed by
	 * this class.
	 */
	private String mailMaxFileSize;

	private String mailFilterType;

	/**
	 * Starts null; the getter hands back the stored list itself, so edits through it change the
	 * policy.
	 */
	private List<InclusionFilter> mailInclusionFilter;

	/**
	 * An int separate from BackupPolicy.maxVersions; this class does not link the two.
	 */
	private int odMaxVersions;

	/**
	 * purgeFilesOlderThan is an int and purgeFilesSizeGTThan a long, so only the size limit can go
	 * beyond Integer.MAX_VALUE; neither unit is fixed here.
	 */
	private int purgeFilesOlderThan;

	private long purgeFilesSizeGTThan;

	/**
	 * A double, so fractional limits such as 0.75 can be stored; no range is enforced.
	 */
	private double threshholdLimit;

	private boolean contentIndexEnabled;

	private boolean createLinkEnabled;

	private boolean createMailLinkEnabled;

	private boolean legalHoldEnabled;

	private boolean inPlaceMailArchiveEnabled;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getMailMaxFileSize() {
		return mailMaxFileSize;
	}

	public void setMailMaxFileSize(String mailMaxFileSize) {
		this.mailMaxFileSize = mailMaxFileSize;
	}

	public String getMailFilterType() {
		return mailFilterType;
	}

	public void setMailFilterType(String mailFilterType) {
		this.mailFilterType = mailFilterType;
	}

	public List<InclusionFilter> getMailInclusionFilter() {
		return mailInclusionFilter;
	}

	public void setMailInclusionFilter(List<InclusionFilter> mailInclusionFilter) {
		this.mailInclusionFilter = mailInclusionFilter;
	}

	public int getOdMaxVersions() {
		return odMaxVersions;
	}

	public void setOdMaxVersions(int odMaxVersions) {
		this.odMaxVersions = odMaxVersions;
	}

	public int getPurgeFilesOlderThan() {
		return purgeFilesOlderThan;
	}

	public void setPurgeFilesOlderThan(int purgeFilesOlderThan) {
		this.purgeFilesOlderThan = purgeFilesOlderThan;
	}

	public long getPurgeFilesSizeGTThan() {
		return purgeFilesSizeGTThan;
	}

	public void setPurgeFilesSizeGTThan(long purgeFilesSizeGTThan) {
		this.purgeFilesSizeGTThan = purgeFilesSizeGTThan;
	}

	public double getThreshholdLimit() {
		return threshholdLimit;
	}

	public void setThreshholdLimit(double threshholdLimit) {
		this.threshholdLimit = threshholdLimit;
	}

	public boolean isContentIndexEnabled() {
		return contentIndexEnabled;
	}

	public void setContentIndexEnabled(boolean contentIndexEnabled) {
		this.contentIndexEnabled = contentIndexEnabled;
	}

	public boolean isCreateLinkEnabled() {
		return createLinkEnabled;
	}

	public void setCreateLinkEnabled(boolean createLinkEnabled) {
		this.createLinkEnabled = createLinkEnabled;
	}

	public boolean isCreateMailLinkEnabled() {
		return createMailLinkEnabled;
	}

	public void setCreateMailLinkEnabled(boolean createMailLinkEnabled) {
		this.createMailLinkEnabled = createMailLinkEnabled;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}

	public boolean isInPlaceMailArchiveEnabled() {
		return inPlaceMailArchiveEnabled;
	}

	public void setInPlaceMailArchiveEnabled(boolean inPlaceMailArchiveEnabled) {
		this.inPlaceMailArchiveEnabled = inPlaceMailArchiveEnabled;
	}
}
