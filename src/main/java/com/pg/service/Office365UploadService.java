/*
 * Contract for file operations under a cloud storage path and device UUID, each given a
 * PciAuthorizationTokenElement: uploading a file (also with a raw access token and a chunk-delete
 * flag), counting files in a folder, and deleting a file.
 */
package com.pg.service;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;

public interface Office365UploadService {

	public FileStatusElement uploadFileToODB(String accessToken, PciAuthorizationTokenElement pciTokenElement,
			File file, String userStoragePath, String deviceUUID, String gatewayName, String uploadingFileName,
			FileStatusElement fileStatusElement, boolean isChunkDeleteProcessStarted);

	public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath,
			String deviceUUID);

	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement pciTokenElement, String fileName,
			String cloudStoragePath, String deviceUUID);
}
