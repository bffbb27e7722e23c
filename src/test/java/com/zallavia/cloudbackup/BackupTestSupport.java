/*
 * Shared helpers for tests that run the backup engine. They seed work items and batches straight
 * into MongoDB, run one pass of the engine, and read back the stored metadata and chunk files. A
 * test calls item, optionally forBob, then backUpPendingWork, then fileInfoOf, stored or
 * attachmentChunk. Expected content comes from the tenant's source files under stubs/tenant.
 */
package com.zallavia.cloudbackup;

import com.pg.MongoTestSupport;
import com.pg.domain.FileInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Backs items of the Microsoft 365 stand-in's tenant up through the program's own engine, and
 * reads what the backups stored.
 */
public abstract class BackupTestSupport extends MongoTestSupport {

	/**
	 * Graph user and drive ids of the tenant's two users, used both in seeded work items and in
	 * direct Graph checks.
	 */
	protected static final String ALICE_ID = "ac591d35-dff7-51d7-a178-e4695aa0d3c2";

	protected static final String ALICE_DRIVE = "b!eC4OiWZso7kUgRW81_8FjmWO5dtcSwfABRsXantMheg";

	protected static final String BOB_ID = "ae1faa5e-1822-567c-b439-0b3b1548ddf2";

	protected static final String BOB_DRIVE = "b!5U_fXjflrxcuCV4jqXjUUWqpDxLSdxCqN_lsz2lNQT4";

	@Autowired
	protected MongoTemplate mongoTemplate;

	/** A work item of a new batch, with the given type flags set. */
	protected Document item(String collection, String deviceUUID, String itemId, String path, String name,
			String... flags) {
		// Each item gets its own ObjectId and a fresh batch under the Default policy. User, Graph
		// ids, mail id, modification time and drive are fixed to the first user. Callers read _id,
		// batchId and itemId from the returned document.
		Document item = new Document("_id", new ObjectId()).append("batchId", batch(deviceUUID, "Default"))
				.append("policyName", "Default").append("userName", "alice").append("deviceUUID", deviceUUID)
				.append("itemId", itemId).append("filePath", path).append("fileName", name)
				.append("graphUserId", ALICE_ID).append("userMailId", "alice@contoso.onmicrosoft.com")
				.append("o365LastModifiedTime", 1700000000000L).append("driveId", ALICE_DRIVE);
		// Each flag becomes a boolean field set to true; for example, passing "mail" and
		// "inPlaceArchive" adds mail: true and inPlaceArchive: true.
		for (String flag : flags) {
			item.append(flag, true);
		}
		mongoTemplate.insert(item, collection);
		return item;
	}

	protected String batch(String deviceUUID, String policyName) {
		ObjectId id = new ObjectId();
		mongoTemplate.insert(new Document("_id", id).append("policyName", policyName).append("deviceUUID", deviceUUID),
				"oDBBackupBatch");
		return id.toString();
	}

	/** Makes a work item bob's, under his policy "Links". */
	protected void forBob(Document item) {
		// The collection is chosen by the mail flag, so an item created without "mail" is looked
		// up in oneDriveFileInfo. A new batch under "Links" replaces the item's batchId.
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(item.get("_id"))),
				Update.update("userName", "bob").set("graphUserId", BOB_ID).set("driveId", BOB_DRIVE)
						.set("batchId", batch(item.getString("deviceUUID"), "Links")),
				item.getBoolean("mail", false) ? "driveFileInfo" : "oneDriveFileInfo");
	}

	protected static byte[] stored(FileInfo fileInfo) throws Exception {
		// Reads only the first listed chunk file, from
		// target/data/upload/acme/<device>/<batch>/chunk.
		Path chunk = Paths.get("target/data/upload/acme", fileInfo.getDeviceUUID(), fileInfo.getBatchId(), "chunk",
				fileInfo.getChunkFiles().get(0));
		return Files.readAllBytes(chunk);
	}

	protected FileInfo fileInfoOf(String deviceUUID, String name) {
		return mongoTemplate.findOne(
				new Query(Criteria.where("deviceUUID").is(deviceUUID).and("fileName").is(name)), FileInfo.class);
	}

	protected byte[] tenantFile(String path) throws Exception {
		return Files.readAllBytes(Paths.get("stubs/tenant/users/alice@contoso.onmicrosoft.com", path));
	}

	protected static byte[] attachmentChunk(FileInfo fileInfo, Document attachment) throws Exception {
		return Files.readAllBytes(Paths.get("target/data/upload/acme", fileInfo.getDeviceUUID(), fileInfo.getBatchId(),
				"chunk", attachment.getList("chunkFiles", String.class).get(0)));
	}

	protected Document fileInfoDocument(FileInfo fileInfo) {
		// Returns the raw document, so fields such as attachments can be read without mapping
		// through FileInfo.
		return mongoTemplate.findById(new ObjectId(fileInfo.getId()), Document.class, "fileInfo");
	}

	/** One pass of the backup engine over the pending batches. */
	protected static void backUpPendingWork() {
		// Called on the StorageService singleton; callers assert right after it returns.
		StorageService.GETINST.backUpPendingWork();
	}
}
