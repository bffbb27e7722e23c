package com.zallavia.pcbd.dao;

/**
 * Contract that resolves a folder path on a device to its item id.
 */
public interface MSUtilDao {

	public String getFolderItemId(String path, String deviceUUID);
}
