/*
 * Splits a slash-separated path at its last slash into parent path and name. It then looks up the
 * device's matching work item in the "oneDriveFileInfo" collection.
 */
package com.zallavia.pcbd.dao.impl;

import com.pg.domain.DriveFileInfo;
import com.zallavia.pcbd.dao.MSUtilDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class MSUtilDaoImpl implements MSUtilDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/** The OneDrive item id of a folder path, as the device's backup work items hold it. */
	@Override
	public String getFolderItemId(String path, String deviceUUID) {
		// For "Docs/Reports/q1", lastSlash is 12, which gives filePath "Docs/Reports" and fileName
		// "q1". With no slash, lastSlash is -1: Math.max keeps the substring end at 0 and the
		// whole path becomes fileName.
		int lastSlash = path.lastIndexOf('/');
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("filePath")
				.is(path.substring(0, Math.max(lastSlash, 0))).and("fileName").is(path.substring(lastSlash + 1)));
		DriveFileInfo item = mongoTemplate.findOne(query, DriveFileInfo.class, "oneDriveFileInfo");
		// With no matching item, the result is null rather than an exception.
		return item == null ? null : item.getItemId();
	}
}
