/*
 * Declares upload-side sync operations keyed by customer id, license key or user name: removing
 * uploaded files, sizing threads and chunks, recording a file revision, collecting and restoring
 * failed files, and looking up policy and storage by name.
 */
package com.pg.sync.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.pg.domain.FileInfo;
import com.pg.element.SyncFileElement;
import com.pg.exception.BaseException;

import java.util.List;

public interface SyncUploadService {
	public void deleteUploadedFiles(FileInfo fileInfo, String licenseKey, String panelType);

	/**
	 * Returns a long, while insertSyncEntryForFile takes threadSize as an int, so a caller passing
	 * this value along must narrow it.
	 */
	public long getThreadSize(String userName);

	public boolean uploadAllSyncFilesToLocalStorage(String licenseKey, FileInfo fileInfo, String platformType);

	/**
	 * The only method here that declares BaseException, so callers must handle it.
	 */
	public FileRevision insertSyncEntryForFile(int customerId, String licenseKey, Cloud cloud, SyncFileElement syncFileEle, int threadSize, 
			String panelType, boolean isSupported7zType, boolean isPCBR) throws BaseException;
	
	public int[] getChunkSizeForSyncUser(int customerId, String licenseKey, String platFormType);

	public List<FileInfo> getSyncFailFilesForReUpload(String syncPath);

	public boolean restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud);

	public SyncPolicy getSyncPolicyForUser(int customerId, String userName);

	public MiniCloud getMiniCloudByName(int customerId, String miniCloudStorage);
}
