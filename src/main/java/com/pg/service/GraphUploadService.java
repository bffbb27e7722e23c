/*
 * Contract for uploads and deletes through the Microsoft Graph SDK, each reporting through a
 * FileStatusElement. The first two methods take the GraphServiceClient and OkHttpClient as
 * arguments, so the caller supplies and manages them; uploadToOneDriveUsingGraph takes only a
 * token element and identifies the user by email and name.
 */
package com.pg.service;

import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface GraphUploadService {

	public FileStatusElement uploadFileToODB(PciAuthorizationTokenElement pciTokenElement, File file,
			String userStoragePath, String deviceUUID, String gatewayName, String uploadingFileName,
			FileStatusElement fileStatusElement, String driveId, GraphServiceClient<Request> graphClient,
			OkHttpClient okHttpClient);

	public FileStatusElement uploadFileToSP(String driveId, File file, String userStoragePath, String deviceUUID,
			String gatewayName, String uploadingFileName, FileStatusElement fileStatusElement,
			GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient, String storagePoolDestination,
			String actualUserName);

	public FileStatusElement uploadToOneDriveUsingGraph(PciAuthorizationTokenElement pciTokenElement, File file,
			String uploadingFileName, String emailId, String userName, String storagePath);

	public FileStatusElement deleteFileFromODB(String fileName, String cloudStoragePath, String deviceUUID,
			String driveId);
}
