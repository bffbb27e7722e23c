/*
 * Each method first picks the device's collection through collection(). Reads also pass through
 * newestFirst(), so list lookups return versions in descending lastServerModifiedTime order.
 * Single-result lookups therefore return the newest match.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Backup images live in the collection that their device names; the newest version comes first.
 */
@Repository
public class BackUpImageDaoImpl implements BackUpImageDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/** The collection holding a device's backup images. */
	public static String collection(Device device) {
		// A null device or a device with an empty destCollection falls back to the shared
		// "backUpImage" collection, so such images are stored together.
		return device == null || StringUtils.isEmpty(device.getDestCollection()) ? "backUpImage"
				: device.getDestCollection();
	}

	private static Query newestFirst(Criteria criteria) {
		// Sorting descending on lastServerModifiedTime makes findOne return the newest of several
		// matches.
		return new Query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
	}

	@Override
	public List<BackUpImage> getVersionsBeforeInsert(int cloudId, String cloudName, String fileName,
			String devicePath, Device device) {
		// Both fileName and devicePath must match exactly, so one file name at two paths gives two
		// separate version histories.
		return mongoTemplate.find(
				newestFirst(Criteria.where("fileName").is(fileName).and("devicePath").is(devicePath)),
				BackUpImage.class, collection(device));
	}

	@Override
	public List<BackUpImage> getVersionsEwsId(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, String ewsId) {
		return mongoTemplate.find(newestFirst(
				Criteria.where("fileName").is(fileName).and("devicePath").is(devicePath).and("ewsId").is(ewsId)),
				BackUpImage.class, collection(device));
	}

	@Override
	public BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String cloudName, String fileName,
			Device device) {
		// In MongoDB, is(null) matches documents whose devicePath is null or missing altogether.
		return mongoTemplate.findOne(newestFirst(Criteria.where("fileName").is(fileName).and("devicePath").is(null)),
				BackUpImage.class, collection(device));
	}

	@Override
	public BackUpImage getBackUpImageFolder(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, boolean readPreferenceSecondary, boolean folder) {
		// The folder flag must match too, which keeps a file and a folder with the same name and
		// path apart.
		return mongoTemplate.findOne(newestFirst(Criteria.where("fileName").is(fileName).and("devicePath")
				.is(devicePath).and("folder").is(folder)), BackUpImage.class, collection(device));
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
		// MongoTemplate.save inserts a document that has no id and replaces the stored document
		// that has the same id.
		mongoTemplate.save(backUpImage, collection(device));
	}

	@Override
	public void saveImageToBackUpDao(int cloudId, String cloudName, BackUpImage backUpImage, Device device) {
		// This writes the same way as saveImageToBackUp.
		mongoTemplate.save(backUpImage, collection(device));
	}

	@Override
	public void deleteRevision(int cloudId, String cloudName, BackUpImage backUpImage, Device device) {
		// Removes only the one version whose _id matches, not the file's other versions.
		mongoTemplate.remove(new Query(Criteria.where("_id").is(backUpImage.getId())), collection(device));
	}
}
