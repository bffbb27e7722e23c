package com.zallavia.cloudbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.MongoTestSupport;
import com.pg.domain.FileInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * The backup engine takes work items from MongoDB through CloudBackupController to the
 * Microsoft 365 stand-in, and stores what it reads there.
 */
class StorageServiceTest extends MongoTestSupport {

	static final String ALICE_ID = "ac591d35-dff7-51d7-a178-e4695aa0d3c2";

	static final String ALICE_DRIVE = "b!eC4OiWZso7kUgRW81_8FjmWO5dtcSwfABRsXantMheg";

	@Autowired
	private MongoTemplate mongoTemplate;

	private Document item(String collection, String batchId, String deviceUUID, String itemId, String path,
			String name) {
		Document item = new Document("_id", new ObjectId()).append("batchId", batchId)
				.append("policyName", "Default").append("userName", "alice").append("deviceUUID", deviceUUID)
				.append("itemId", itemId).append("filePath", path).append("fileName", name)
				.append("graphUserId", ALICE_ID).append("userMailId", "alice@contoso.onmicrosoft.com")
				.append("o365LastModifiedTime", 1700000000000L);
		mongoTemplate.insert(item, collection);
		return item;
	}

	private String batch(String deviceUUID) {
		ObjectId id = new ObjectId();
		mongoTemplate.insert(new Document("_id", id).append("policyName", "Default").append("deviceUUID", deviceUUID)
				.append("userName", "alice"), "oDBBackupBatch");
		return id.toString();
	}

	private static byte[] stored(FileInfo fileInfo) throws Exception {
		Path chunk = Paths.get("target/data/upload/acme", fileInfo.getDeviceUUID(), fileInfo.getBatchId(), "chunk",
				fileInfo.getChunkFiles().get(0));
		return Files.readAllBytes(chunk);
	}

	private FileInfo fileInfoOf(String deviceUUID, String name) {
		return mongoTemplate.findOne(
				new Query(Criteria.where("deviceUUID").is(deviceUUID).and("fileName").is(name)), FileInfo.class);
	}

	@Test
	void backsUpAOneDriveFile() throws Exception {
		String batchId = batch("dev-od-alice");
		Document item = item("oneDriveFileInfo", batchId, "dev-od-alice", "01PV3ARA47HTBZS4WY4RLTCZ3ZPD3MZMUA",
				"Files/Documents", "report.txt");
		item.append("driveId", ALICE_DRIVE);
		mongoTemplate.save(item, "oneDriveFileInfo");

		StorageService.GETINST.backUpPendingWork();

		FileInfo fileInfo = fileInfoOf("dev-od-alice", "report.txt");
		assertNotNull(fileInfo);
		assertEquals(new String(Files.readAllBytes(
				Paths.get("stubs/tenant/users/alice@contoso.onmicrosoft.com/onedrive/Documents/report.txt"))),
				new String(stored(fileInfo)));
		Document image = mongoTemplate.findById(new ObjectId(fileInfo.getId()), Document.class,
				"backUpImage_od_alice");
		assertEquals("Files/Documents", image.getString("devicePath"));
		assertEquals(1, image.getList("chunkFiles", Document.class).size());
		assertTrue(mongoTemplate.exists(new Query(Criteria.where("consolidatedImageId").is(image.getObjectId("_id"))),
				"searchIndex"));
		assertTrue(mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is("dev-od-alice")), Document.class,
				"deviceBackupOverView").get("storageUtilized") != null);
		assertEquals(0, mongoTemplate.count(new Query(), "oneDriveFileInfo"));
		assertEquals(0, mongoTemplate.count(new Query(Criteria.where("_id").is(new ObjectId(batchId))),
				"oDBBackupBatch"));
	}
}
