/*
 * Contract for writing an item's stream as a chunk file of a backup batch for a cloud.
 */
package com.pg.service;

import com.pg.element.ChunkFileElement;

import java.io.InputStream;

public interface ChunkableUploadService {

	public void uploadChunkableFileToBackUp(String cloudName, InputStream inputStream, ChunkFileElement chunkFileElement,
			String osType, boolean isSync, String indexPath, String batchId);
}
