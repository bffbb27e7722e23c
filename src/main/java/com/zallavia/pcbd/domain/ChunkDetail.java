package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class ChunkDetail {

	private ObjectId id;

	private String md5;

	private int refCount;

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

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}
}
