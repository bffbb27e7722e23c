package com.pg.util;

import com.pg.controller.CloudBackupController;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;

public class PathGenerator {

	/**
	 * The storage path of a backed-up file: the same rule as the upload paths use.
	 */
	public static String getFsPath(String md5) {
		return CloudBackupController.getFsPath(md5);
	}

	/**
	 * The folder where a backup batch's chunk files are kept: the rule of the upload paths
	 * (CloudBackupController.getUploadFilePath).
	 */
	public static String getChunkFolder(String cloudName, String deviceUUID, String batchId) {
		return PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
	}
}
