/*
 * Records one stored chunk keyed by an MD5 string, with its owner, upload time and a reference
 * count, and carries a Spring Data version field for optimistic locking.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Version;

public class ChunkDetail {

	private ObjectId id;

	private String md5;

	private String userName;

	private long uploadedTime;

	/**
	 * The setter accepts any int, negatives included; conflicting concurrent saves are caught
	 * through the version field below rather than here.
	 */
	private int refCount;

	/** Guards refCount: a save over a stale copy fails with OptimisticLockingFailureException. */
	@Version
	private Long version;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getUploadedTime() {
		return uploadedTime;
	}

	public void setUploadedTime(long uploadedTime) {
		this.uploadedTime = uploadedTime;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}
}
