/*
 * Holds what the handlers share: a static logger whose level depends on a brevity flag, and a
 * reader that turns an upload header map into a BluKryptElement.
 */
package com.pg.controller;

import com.pg.element.BluKryptElement;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BaseController {

	private static final Logger logger = LogManager.getLogger(BaseController.class);

	/**
	 * Logs the message at debug level, or at trace level when brevity logging is on.
	 */
	public static void printLogs(String message, boolean brevityLogging) {
		if (brevityLogging) {
			logger.trace(message);
		} else {
			logger.debug(message);
		}
	}

	/**
	 * Reads the item's identity from the header map that the upload paths fill.
	 */
	protected BluKryptElement getBluKryptElementValues(Map<String, Object> headerMap) {
		BluKryptElement bluKryptElement = new BluKryptElement();
		// Each value is cast to String, so any other type under these keys throws
		// ClassCastException; an absent key leaves the field null.
		bluKryptElement.setCloudName((String) headerMap.get("cloudName"));
		bluKryptElement.setUserName((String) headerMap.get("userName"));
		bluKryptElement.setDeviceUUID((String) headerMap.get("deviceUUID"));
		bluKryptElement.setGatewayName((String) headerMap.get("gatewayName"));
		bluKryptElement.setFileName((String) headerMap.get("file-name"));
		// Both path fields come from the same "file-path" key, so they start out equal.
		bluKryptElement.setFilePath((String) headerMap.get("file-path"));
		bluKryptElement.setFileCompletePath((String) headerMap.get("file-path"));
		bluKryptElement.setOsType((String) headerMap.get("osType"));
		String fileSize = (String) headerMap.get("file-size");
		// An empty or absent size leaves fileSize at 0; "2048" gives 2048, while "12a" throws
		// NumberFormatException.
		if (StringUtils.isNotEmpty(fileSize)) {
			bluKryptElement.setFileSize(Long.parseLong(fileSize));
		}
		return bluKryptElement;
	}
}
