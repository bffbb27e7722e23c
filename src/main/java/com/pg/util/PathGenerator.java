package com.pg.util;

import com.pg.controller.CloudBackupController;

public class PathGenerator {

	/**
	 * The storage path of a backed-up file: the same rule as the upload paths use.
	 */
	public static String getFsPath(String md5) {
		return CloudBackupController.getFsPath(md5);
	}
}
