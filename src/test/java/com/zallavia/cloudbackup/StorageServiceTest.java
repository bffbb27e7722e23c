/*
 * Runs one backup pass per test over seeded work items and checks every place the result lands.
 * That covers chunk files on disk, fileInfo and backUpImage documents, search and overview
 * records, failure and blacklist collections, and the live tenant wherever the engine replaces
 * content with links. Mail, contact and task items share driveFileInfo and are told apart by their
 * flags, while OneDrive items sit in oneDriveFileInfo. Assertions compare against the tenant's
 * source files or known subjects.
 */
package com.zallavia.cloudbackup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.controller.CloudBackupController;
import com.pg.domain.FileInfo;
import com.pg.odb.util.OneDriveUtil;
import com.zallavia.pcbd.domain.EWSAppSetting;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * The backup engine takes work items from MongoDB through CloudBackupController to the
 * Microsoft 365 stand-in, and stores what it reads there.
 */
class StorageServiceTest extends BackupTestSupport {

	@Test
	void backsUpAOneDriveFile() throws Exception {
		Document item = item("oneDriveFileInfo", "dev-od-alice", "01PV3ARA47HTBZS4WY4RLTCZ3ZPD3MZMUA",
				"Files/Documents", "report.txt");

		backUpPendingWork();

		FileInfo fileInfo = fileInfoOf("dev-od-alice", "report.txt");
		assertNotNull(fileInfo);
		// The stored chunk must equal the tenant's file, and the drive's backUpImage entry shares
		// the fileInfo's _id.
		assertEquals(new String(tenantFile("onedrive/Documents/report.txt")), new String(stored(fileInfo)));
		Document image = mongoTemplate.findById(new ObjectId(fileInfo.getId()), Document.class,
				"backUpImage_od_alice");
		assertEquals("Files/Documents", image.getString("devicePath"));
		assertEquals(1, image.getList("chunkFiles", Document.class).size());
		// A successful pass also indexes the image for search, records the device's storage use,
		// empties the work collection and deletes the item's batch.
		assertTrue(mongoTemplate.exists(new Query(Criteria.where("consolidatedImageId").is(image.getObjectId("_id"))),
				"searchIndex"));
		assertTrue(mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is("dev-od-alice")), Document.class,
				"deviceBackupOverView").get("storageUtilized") != null);
		assertEquals(0, mongoTemplate.count(new Query(), "oneDriveFileInfo"));
		assertEquals(0, mongoTemplate.count(new Query(Criteria.where("_id").is(new ObjectId(item.getString("batchId")))),
				"oDBBackupBatch"));
	}

	@Test
	void backsUpAMailWithItsAttachment() throws Exception {
		item("driveFileInfo", "dev-mail-alice", "AAMkAGR-_gNbC809hBUL8xTVgNQ3mP-Bva8krLgUgq7O2fXaE8",
				"Inbox/Projects/2024", "plan", "mail");

		backUpPendingWork();

		// The stored name is the mail's subject, not the "plan" given in the work item, and the
		// chunk holds the message as text with a Subject header.
		FileInfo fileInfo = fileInfoOf("dev-mail-alice", "Plan for 2024");
		assertTrue(new String(stored(fileInfo)).contains("Subject: Plan for 2024"));
		// Attachments get chunk files of their own and are listed on the fileInfo document with
		// their names.
		Document attachment = fileInfoDocument(fileInfo).getList("attachments", Document.class).get(0);
		assertEquals("plan.txt", attachment.getString("name"));
		assertEquals("Q1 hire, Q2 build, Q3 ship.\n", new String(attachmentChunk(fileInfo, attachment)));
	}

	@Test
	void backsUpAnInPlaceArchiveMailThroughEws() throws Exception {
		// The inPlaceArchive flag marks a mail of the archive folder tree. Its image is found by
		// devicePath, and the subject is then read from that image.
		item("driveFileInfo", "dev-mail-alice", "AAMkAGETxx6ICKw6G/7UkNPZCFcnLLPM4GDgLEY1kS/TcNWIPE=",
				"In-Place Archive/Old Projects/Reports", "q4", "mail", "inPlaceArchive");

		backUpPendingWork();

		Document image = mongoTemplate.findOne(new Query(Criteria.where("devicePath")
				.is("In-Place Archive/Old Projects/Reports")), Document.class, "backUpImage_mail_alice");
		FileInfo fileInfo = mongoTemplate.findById(image.getObjectId("_id"), FileInfo.class);
		String mime = new String(stored(fileInfo));
		assertTrue(mime.contains("Subject: " + image.getString("subject")));
		assertTrue(mime.contains("q4.csv"));
		assertEquals("q4.csv", image.getList("attachments", Document.class).get(0).getString("name"));
	}

	@Test
	void removesTheTempFilesOfATaskAndAnInPlaceArchiveMail() {
		Document task = item("driveFileInfo", "dev-mail-alice", "AAMkAGTwUiODFx6CU--OO1O90vcvh8Cc68wyrh4-hNbeVPDg6g",
				"Tasks", "task", "tasks");
		Document archived = item("driveFileInfo", "dev-mail-alice", "AAMkAGETxx6ICKw6G/7UkNPZCFcnLLPM4GDgLEY1kS/TcNWIPE=",
				"In-Place Archive/Old Projects/Reports", "q4", "mail", "inPlaceArchive");

		backUpPendingWork();

		for (Document item : List.of(task, archived)) {
			// Each item had its own batch, so each batch's temp directory is checked for leftover
			// .tmp files.
			assertEquals(0, new File("target/data/tmp/dev-mail-alice", item.getString("batchId"))
					.listFiles((folder, name) -> name.endsWith(".tmp")).length);
		}
	}

	@Test
	void backsUpNothingForATaskThatIsGone() {
		// The tenant does not know this item id, so no fileInfo appears for its batch, and the
		// work item is still removed.
		Document item = item("driveFileInfo", "dev-mail-alice", "AAMkAGTaskDeletedSinceItWasListed", "Tasks", "old",
				"tasks");

		backUpPendingWork();

		assertFalse(mongoTemplate.exists(new Query(Criteria.where("batchId").is(item.getString("batchId"))),
				"fileInfo"));
		assertFalse(mongoTemplate.exists(new Query(Criteria.where("_id").is(item.get("_id"))), "driveFileInfo"));
	}

	@Test
	@Timeout(value = 3, unit = TimeUnit.MINUTES)
	void givesUpOnAnEwsTokenAfterFiveRefusedTries() {
		// The token endpoint refuses these credentials. The call is expected to return an empty
		// string rather than throw, and the three-minute timeout bounds how long its retries may
		// take.
		EWSAppSetting setting = new EWSAppSetting();
		setting.setTenantId("6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b");
		setting.setClientId("0b8e7c6d-5a4b-4c3d-9e2f-1a0b9c8d7e6f");
		setting.setClientSecretKey("an-expired-secret");

		assertEquals("", CloudBackupController.getEWSAccesToken12(setting));
	}

	@Test
	void backsUpATaskAndAContactWithItsPhoto() throws Exception {
		item("driveFileInfo", "dev-mail-alice", "AAMkAGTwUiODFx6CU--OO1O90vcvh8Cc68wyrh4-hNbeVPDg6g", "Tasks",
				"task", "tasks");
		item("driveFileInfo", "dev-mail-alice", "AAMkAGCdoC_TkR4Op8AaoxnNn0kj2ktHm_-BGNPvvly-qGBPgU", "Contacts",
				"contact", "contact");
		item("driveFileInfo", "dev-mail-alice", "AAMkAGCEiKrwI1_kdby-4WjM9v1Gdnj9-7R36xaqYFdBFduvf4", "Contacts",
				"dave", "contact");

		backUpPendingWork();

		FileInfo task = fileInfoOf("dev-mail-alice", "Send the 2024 plan");
		assertTrue(new String(stored(task)).contains("Send the plan to Bob."));
		FileInfo contact = fileInfoOf("dev-mail-alice", "Carol Clark");
		assertTrue(new String(stored(contact)).contains("+1 555 0100"));
		// The contact's photo is kept as an attachment whose chunk equals the tenant's picture
		// byte for byte.
		Document photo = fileInfoDocument(contact).getList("attachments", Document.class).get(0);
		assertArrayEquals(tenantFile("contacts/carol.png"), attachmentChunk(contact, photo));
		// a contact without an address or a photo
		FileInfo dave = fileInfoOf("dev-mail-alice", "Dave Diaz");
		assertTrue(new String(stored(dave)).contains("+1 555 0200"));
		assertTrue(mongoTemplate.exists(new Query(Criteria.where("_id").is(new ObjectId(dave.getId()))),
				"backUpImage_mail_alice"));
	}

	@Test
	void recordsFailuresAndBlacklistsAUserWhoseDriveIsDenied() {
		Document malware = item("oneDriveFileInfo", "dev-od-alice", "01S4J5COJA4CZJ4B2J5M3CPAG4GABEA5OS",
				"Files/Documents/Notes", "$$%^&malarefile.txt");
		Document denied = item("oneDriveFileInfo", "dev-od-erin", "01GW44ND5S5NIR6AG6ZR556AWC5TZTPEGT", "Files",
				"notes.txt");
		// Moves the second item to a user whose drive refuses access. The pass is expected to
		// blacklist that user in o365BlackListUser and move the item to failedDriveFileInfo.
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(denied.get("_id"))),
				Update.update("userName", "erin").set("driveId", "b!QPuV2TwiCRdV4fLSZVPI3DlqZGI4bTg6GNz7fs6eek8"),
				"oneDriveFileInfo");

		backUpPendingWork();

		assertEquals("malwareDetected", mongoTemplate.findOne(new Query(Criteria.where("fileName")
				.is("$$%^&malarefile.txt")), Document.class, "failedFileReason").getString("reason"));
		assertFalse(mongoTemplate.exists(new Query(Criteria.where("_id").is(malware.get("_id"))), "oneDriveFileInfo"));
		assertTrue(mongoTemplate.exists(new Query(Criteria.where("userName").is("erin")), "o365BlackListUser"));
		assertTrue(mongoTemplate.exists(new Query(Criteria.where("_id").is(denied.get("_id"))), "failedDriveFileInfo"));
	}

	@Test
	void replacesAnOldOneDriveFileWithAShortcutToThePortal() throws Exception {
		// Under the "Links" policy that forBob sets, the backed-up file is replaced in the drive
		// by a .url shortcut next to its name that points at the portal's viewFile page. The
		// original item then answers 404.
		forBob(item("oneDriveFileInfo", "dev-od-bob", "01K5UYV6JWERV6KR4CD6J7SGD46TDTMI4A", "Files/Shared",
				"minutes.txt"));

		backUpPendingWork();

		GraphServiceClient<okhttp3.Request> graph = OneDriveUtil.getGraphClient();
		String shortcut = new String(graph.drives(BOB_DRIVE).root().itemWithPath("Shared/minutes.txt.url").content()
				.buildRequest().get().readAllBytes());
		assertTrue(shortcut.startsWith("[InternetShortcut]\nURL=http://127.0.0.1:8090/portal/viewFile/"));
		assertEquals(404, assertThrows(GraphServiceException.class, () -> graph.drives(BOB_DRIVE)
				.items("01K5UYV6JWERV6KR4CD6J7SGD46TDTMI4A").buildRequest().get()).getResponseCode());
		// The replacement also writes an audit history entry with action type 210.
		assertTrue(mongoTemplate.exists(new Query(Criteria.where("actionType").is(210)), "auditHistory"));
	}

	@Test
	void replacesTheAttachmentsOfTheLiveMailWithPortalLinks() {
		Document item = item("driveFileInfo", "dev-mail-bob", "AAMkAGR849ha4ii_IINojWmMyx0UqONL0BOig23edV-ntEGeHs",
				"Inbox", "agenda", "mail");
		forBob(item);

		backUpPendingWork();

		// After the pass, the live mail keeps one attachment, now a reference attachment carrying
		// the original file name.
		List<Attachment> attachments = OneDriveUtil.getGraphClient().users(BOB_ID)
				.messages(item.getString("itemId")).attachments().buildRequest().get().getCurrentPage();
		assertEquals(1, attachments.size());
		assertEquals("#microsoft.graph.referenceAttachment", attachments.get(0).oDataType);
		assertEquals("agenda.txt", attachments.get(0).name);

		// backed up again, the mail's link has no content (Graph answers 405): nothing is stored for it
		Document again = item("driveFileInfo", "dev-mail-bob", item.getString("itemId"), "Inbox", "agenda", "mail");
		forBob(again);
		backUpPendingWork();

		// Sorting by _id in descending order picks the newest fileInfo, because ObjectIds begin
		// with their creation time. A missing attachments field counts as empty through the
		// List.of() default.
		Document stored = mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is("dev-mail-bob")
				.and("fileName").is("Agenda")).with(Sort.by(Sort.Direction.DESC, "_id")), Document.class, "fileInfo");
		assertTrue(stored.getList("attachments", Document.class, List.of()).isEmpty());
	}

	@Test
	void skipsAMailWithAnExcludedAttachment() {
		Document item = item("driveFileInfo", "dev-mail-alice", "AAMkAGR-j3AB0OYWzbHk-urkwc4NBG5FOHTsSkEyQZlNpOkiZY",
				"Inbox", "tools", "mail");

		backUpPendingWork();

		// A mail excluded for its attachment leaves no fileInfo and is dropped from both
		// driveFileInfo and failedDriveFileInfo, so it is not counted as a failure either.
		assertFalse(mongoTemplate.exists(new Query(Criteria.where("fileName").is("Tools")), "fileInfo"));
		assertFalse(mongoTemplate.exists(new Query(Criteria.where("_id").is(item.get("_id"))), "driveFileInfo"));
		assertFalse(mongoTemplate.exists(new Query(Criteria.where("_id").is(item.get("_id"))), "failedDriveFileInfo"));
	}
}
