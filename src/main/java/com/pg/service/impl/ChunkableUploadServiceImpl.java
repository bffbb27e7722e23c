package com.pg.service.impl;

import com.pg.element.ChunkFileElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ChunkableUploadService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Writes an item's stream as its chunk file in the device's temp chunk folder of the batch, named
 * as the chunk element names it (the content's MD5), from where the upload moves it into place.
 */
@Service("ChunkableUploadService")
public class ChunkableUploadServiceImpl implements ChunkableUploadService {

	@Override
	public void uploadChunkableFileToBackUp(String cloudName, InputStream inputStream,
			ChunkFileElement chunkFileElement, String osType, boolean isSync, String indexPath, String batchId) {
		File folder = new File(PCHelperConstant.getMntTempChunkPath() + chunkFileElement.getDeviceUUID()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId);
		File chunk = new File(folder, chunkFileElement.getFileName());
		try {
			Files.createDirectories(folder.toPath());
			Files.copy(inputStream, chunk.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (StringUtils.isNotEmpty(indexPath)) {
				File index = new File(indexPath);
				Files.createDirectories(index.getParentFile().toPath());
				Files.copy(chunk.toPath(), index.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
