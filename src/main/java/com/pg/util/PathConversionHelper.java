package com.pg.util;

/**
 * Turns client paths into the form the server stores.
 */
public class PathConversionHelper {

	/**
	 * Server paths use forward slashes whatever the client's OS; mail folder paths already do.
	 */
	public static String getServerCompatiblePath(String path, boolean isAndroidOrUnknownOs, boolean isMail) {
		if (path == null || isAndroidOrUnknownOs || isMail) {
			return path;
		}
		return path.replace('\\', '/');
	}

	public static String getLowercaseConvertedPath(String path) {
		return path == null ? null : path.toLowerCase();
	}
}
