/*
 * Persists chunk details to MongoDB through MongoTemplate. Unlike the backup images, they go to
 * the collection mapped for ChunkDetail, not one chosen per device.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.ChunkDetail;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ExternalStorageBackupFileDaoImpl implements ExternalStorageBackupFileDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/** ChunkDetail is versioned, so saving a stale copy throws OptimisticLockingFailureException. */
	@Override
	public void saveChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		// save inserts a chunk that has no id and otherwise replaces the stored one.
		mongoTemplate.save(chunkDetail);
	}
}
