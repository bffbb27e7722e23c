/*
 * Carries three policy settings as a mutable bean with plain accessors and no validation.
 */
package com.zallavia.pcbd.domain;

public class BackupPolicy {

	/**
	 * An int that defaults to 0; the setter accepts any value, negatives included.
	 */
	private int maxVersions;

	private String dedup;

	private boolean legalHoldEnabled;

	public int getMaxVersions() {
		return maxVersions;
	}

	public void setMaxVersions(int maxVersions) {
		this.maxVersions = maxVersions;
	}

	public String getDedup() {
		return dedup;
	}

	public void setDedup(String dedup) {
		this.dedup = dedup;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}
}
