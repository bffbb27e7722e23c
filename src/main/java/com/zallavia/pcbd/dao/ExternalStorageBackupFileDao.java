package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.ChunkDetail;

/**
 * Contract for persisting one chunk's details under a cloud id.
 */
public interface ExternalStorageBackupFileDao {

	public void saveChunkDetail(int cloudId, ChunkDetail chunkDetail);
}
