/*
 * Contract for reading and writing a device's backup image versions. Versions are found by file
 * name and device path, optionally narrowed by EWS id, a null path or a folder flag. Images can be
 * saved, and single revisions deleted.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

import java.util.List;

public interface BackUpImageDao {

	public List<BackUpImage> getVersionsBeforeInsert(int cloudId, String cloudName, String fileName, String devicePath,
			Device device);

	public List<BackUpImage> getVersionsEwsId(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, String ewsId);

	/**
	 * Matches only versions stored without a device path, and returns a single image rather than a
	 * list.
	 */
	public BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String cloudName, String fileName, Device device);

	public BackUpImage getBackUpImageFolder(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, boolean readPreferenceSecondary, boolean folder);

	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device);

	public void saveImageToBackUpDao(int cloudId, String cloudName, BackUpImage backUpImage, Device device);

	public void deleteRevision(int cloudId, String cloudName, BackUpImage backUpImage, Device device);
}
