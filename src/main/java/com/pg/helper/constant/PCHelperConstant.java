/*
 * Loads application.properties from the classpath root once, when the class is first initialized,
 * and serves each setting through a static getter that goes through getValue on every call, so a
 * system property set at runtime wins from the next call on. Numeric getters parse through
 * getIntValue and flag getters through Boolean.parseBoolean, so a missing key reads as an empty
 * string, 0 or false.
 */
package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The program's settings, read from application.properties; a system property of the same name
 * overrides the file.
 */
public class PCHelperConstant {

	private static final Logger logger = LogManager.getLogger(PCHelperConstant.class);

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream inputStream = PCHelperConstant.class.getResourceAsStream("/application.properties")) {
			// A missing resource leaves PROPERTIES empty, so every getter then falls back to
			// system properties or its empty default.
			if (inputStream != null) {
				PROPERTIES.load(inputStream);
			}
		} catch (IOException e) {
			// The failure is only logged, so class initialization still succeeds rather than
			// throwing.
			logger.error("Failed to read application.properties", e);
		}
	}

	public enum REVISION_STATUS {
		ADDED, MODIFIED, DELETED
	}

	public enum EVENTHUB_ACTION_STATUS {
		RESTORE_CREATED
	}

	private static String getValue(String key) {
		// Both sources are trimmed, so a value of " 8080 " reads as "8080"; an absent key gives
		// the empty string.
		return System.getProperty(key, PROPERTIES.getProperty(key, "")).trim();
	}

	private static int getIntValue(String key) {
		String value = getValue(key);
		// A non-numeric value such as "abc" throws NumberFormatException.
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	public static String getComponentName() {
		return getValue("pg.component.name");
	}

	public static String getMSClientId() {
		return getValue("ms.client.id");
	}

	public static String getMSClientSecret() {
		return getValue("ms.client.secret");
	}

	public static String getMSTenantId() {
		return getValue("ms.tenant.id");
	}

	public static String getMSSharePointUrl() {
		return getValue("ms.sharepoint.url");
	}

	public static String getProxyHost() {
		return getValue("proxy.host");
	}

	public static int getProxyPort() {
		return getIntValue("proxy.port");
	}

	public static String getProxyUserName() {
		return getValue("proxy.username");
	}

	public static String getProxyPassword() {
		return getValue("proxy.password");
	}

	public static String getPropertyFileValueForParacloudUrl() {
		return getValue("paracloud.url");
	}

	/** The mount root, ending with a separator. */
	public static String getPropertyFileValueParacloudMountPoint() {
		return getValue("paracloud.mount.point");
	}

	/** The temp chunk root, ending with a separator. */
	public static String getMntTempChunkPath() {
		return getValue("mnt.temp.chunk.path");
	}

	/** The cloud's upload root, ending with a separator. */
	public static String getPropertyFileValueDefaultUploadPath(String cloudName) {
		// The trailing separator holds only if default.upload.path itself ends with one:
		// "/data/upload/" and cloud "c1" give "/data/upload/c1/".
		return getValue("default.upload.path") + cloudName + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	}

	/** The folder of the zip and PST files made for download, ending with a separator. */
	public static String getDownloadPath() {
		return getValue("download.path");
	}

	public static int getThreadLimit() {
		return getIntValue("thread.limit");
	}

	public static int getMaxRetryForChunkUpdate() {
		return getIntValue("max.retry.chunk.update");
	}

	public static int getODBCallFrequency() {
		return getIntValue("odb.call.frequency");
	}

	public static boolean isBrevityLogging() {
		// Only "true" in any letter case yields true; "yes" or "1" yield false.
		return Boolean.parseBoolean(getValue("brevity.logging"));
	}

	public static boolean isMuxedEnabled() {
		return Boolean.parseBoolean(getValue("muxed.enabled"));
	}

	public static boolean isReadPreferenceFromSecondary() {
		return Boolean.parseBoolean(getValue("read.preference.secondary"));
	}
}
