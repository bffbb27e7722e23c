/*
 * Exercises the background restore engine. A restore is queued either through POST /restoreEvents
 * or by inserting restoreEvents documents directly. awaitRestore then polls until the engine has
 * taken the event off the queue, and the tenant is read back through Graph. Two tests call engine
 * methods directly: one sorts mails through reflection, and one counts executor threads around
 * token requests.
 */
package com.zallavia.cloudbackup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.microsoft.graph.models.Contact;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.controller.CloudBackupController;
import com.pg.domain.FileInfo;
import com.pg.odb.util.OneDriveUtil;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.RestoreBackUpImage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Restore requests made over HTTP are carried out by the restore engine, which runs in the
 * background, and put the backed-up content back into the Microsoft 365 stand-in.
 */
class OfficeRestoreServiceTest extends BackupTestSupport {

	@Autowired
	private MockMvc mockMvc;

	private void requestRestore(String deviceUUID, String backupId, String destinationPath) throws Exception {
		// An empty destinationPath makes this an in-place restore. The request restores a single
		// file, not a folder or a whole device, by its backup id.
		String body = new Document("actionBy", "admin").append("actionOnDeviceUUID", deviceUUID)
				.append("destinationDeviceUUID", deviceUUID).append("destinationPath", destinationPath)
				.append("inPlaceRestore", destinationPath.isEmpty())
				.append("fileElement", new Document("backupId", backupId).append("folder", false).append("device", false))
				.toJson();
		mockMvc.perform(post("/versions/1/clouds/acme/restoreEvents/").contentType(MediaType.APPLICATION_JSON)
				.content(body)).andExpect(status().isOk());
	}

	/** Waits, within a bound, until the restore engine has taken the device's event off the queue. */
	private void awaitRestore(String deviceUUID) throws InterruptedException {
		Query event = new Query(Criteria.where("destinationDeviceUUID").is(deviceUUID));
		// Checks up to 240 times, 500 ms apart, for about two minutes, and exits early once no
		// restoreEvents document for the destination device remains. The loop does not fail on
		// timeout, so a slow restore shows up in the assertions that follow.
		for (int i = 0; i < 240 && mongoTemplate.exists(event, "restoreEvents"); i++) {
			Thread.sleep(500);
		}
	}

	@Test
	void restoresADeletedOneDriveFileInPlace() throws Exception {
		item("oneDriveFileInfo", "dev-od-alice", "01S4J5COJA4CZJ4B2J5M3CPAG4GABEA5OS", "Files/Documents/Notes",
				"todo.txt");
		backUpPendingWork();
		FileInfo fileInfo = fileInfoOf("dev-od-alice", "todo.txt");
		GraphServiceClient<okhttp3.Request> graph = OneDriveUtil.getGraphClient();
		graph.drives(ALICE_DRIVE).items("01S4J5COJA4CZJ4B2J5M3CPAG4GABEA5OS").buildRequest().delete();

		requestRestore("dev-od-alice", fileInfo.getId(), "");
		awaitRestore("dev-od-alice");

		assertArrayEquals(tenantFile("onedrive/Documents/Notes/todo.txt"), graph.drives(ALICE_DRIVE).root()
				.itemWithPath("Documents/Notes/todo.txt").content().buildRequest().get().readAllBytes());
		// The device's batch record is expected to end as COMPLETED, and the recording server on
		// port 8090 is expected to have received a notification naming the device.
		assertEquals("COMPLETED", mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is("dev-od-alice")),
				Document.class, "backupBatch").getString("status"));
		String notifications = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://127.0.0.1:8090/recorded")).build(), BodyHandlers.ofString())
				.body();
		assertTrue(notifications.contains("dev-od-alice"));
	}

	@Test
	void restoresAMailAContactAndATaskIntoTheMailbox() throws Exception {
		item("driveFileInfo", "dev-mail-alice", "AAMkAGREt-mVVI7Xy7OcpSVuvacFrsuBvFJYPuzxuZ8JOz8-fg", "Inbox",
				"welcome", "mail");
		item("driveFileInfo", "dev-mail-alice", "AAMkAGCdoC_TkR4Op8AaoxnNn0kj2ktHm_-BGNPvvly-qGBPgU", "Contacts",
				"contact", "contact");
		item("driveFileInfo", "dev-mail-alice", "AAMkAGTwUiODFx6CU--OO1O90vcvh8Cc68wyrh4-hNbeVPDg6g", "Tasks",
				"task", "tasks");
		backUpPendingWork();
		GraphServiceClient<okhttp3.Request> graph = OneDriveUtil.getGraphClient();

		// The three restores are requested and awaited one at a time, each found by the name the
		// backup gave it: the mail subject, the contact name and the task title.
		for (String name : new String[] { "Welcome aboard", "Carol Clark", "Send the 2024 plan" }) {
			requestRestore("dev-mail-alice", fileInfoOf("dev-mail-alice", name).getId(), "");
			awaitRestore("dev-mail-alice");
		}

		// Each in-place restore adds a copy next to the original, hence two of each.
		assertEquals(2, graph.users(ALICE_ID).mailFolders("inbox").messages().buildRequest().get().getCurrentPage()
				.stream().filter(message -> "Welcome aboard".equals(message.subject)).count());
		List<Contact> carols = graph.users(ALICE_ID).contacts().buildRequest().get().getCurrentPage().stream()
				.filter(contact -> "Carol Clark".equals(contact.displayName)).collect(Collectors.toList());
		assertEquals(2, carols.size());
		// The second listed contact of that name is taken as the restored copy, and its photo must
		// match the tenant's source picture.
		assertArrayEquals(tenantFile("contacts/carol.png"), graph.users(ALICE_ID).contacts(carols.get(1).id).photo()
				.content().buildRequest().get().readAllBytes());
		// Outlook tasks are read from the Graph beta endpoint with a raw OkHttp call. Splitting
		// the body on the title and subtracting one counts its occurrences; for example, two
		// occurrences split the body into three parts.
		String tasks = CloudBackupController.getOkHttpClient().newCall(new okhttp3.Request.Builder()
				.url("https://graph.microsoft.com/beta/users/" + ALICE_ID + "/outlook/tasks").build()).execute().body()
				.string();
		assertEquals(2, tasks.split("Send the 2024 plan").length - 1);
	}

	@Test
	void resumesAnInterruptedMailRestoreIntoTheMailsFolder() throws Exception {
		item("driveFileInfo", "dev-mail-alice", "AAMkAGR-_gNbC809hBUL8xTVgNQ3mP-Bva8krLgUgq7O2fXaE8",
				"Inbox/Projects/2024", "plan", "mail");
		backUpPendingWork();
		String backupId = fileInfoOf("dev-mail-alice", "Plan for 2024").getId();
		// what a restore that stopped after queuing its items leaves behind
		ObjectId eventId = new ObjectId();
		mongoTemplate.insert(new Document("_id", eventId).append("uploadedFiles", "0/1").append("totalNoOfFiles", "1")
				.append("jobType", "RESTORE"), "backupBatch");
		mongoTemplate.insert(new Document("restoreEventId", eventId.toString()).append("backupId", backupId)
				.append("filePath", "Inbox/Projects/2024").append("size", 1024L), "officeRestoreFileInfo");
		mongoTemplate.insert(new Document("_id", eventId).append("actionBy", "admin")
				.append("actionOnDeviceUUID", "dev-mail-alice").append("destinationDeviceUUID", "dev-mail-alice")
				.append("userName", "alice").append("officePolicyName", "Default").append("inPlaceRestore", true)
				.append("fileInfo", new Document("_id", backupId).append("folder", false)), "restoreEvents");

		awaitRestore("dev-mail-alice");

		// delta lists folders across the whole tree, so the "2024" folder can be found without
		// walking Inbox and Projects.
		MailFolder folder = OneDriveUtil.getGraphClient().users(ALICE_ID).mailFolders().delta().buildRequest().get()
				.getCurrentPage().stream().filter(mailFolder -> "2024".equals(mailFolder.displayName)).findFirst().get();
		assertEquals(2, OneDriveUtil.getGraphClient().users(ALICE_ID).mailFolders(folder.id).messages().buildRequest()
				.get().getCurrentPage().size());
	}

	/** Queues a restore of alice's OneDrive as the portal stores it. */
	private ObjectId queueRestore(Document event) {
		// Adds the identifying fields to the caller's document and inserts it. The returned id is
		// also the id under which the restore's backupBatch is later read.
		ObjectId eventId = new ObjectId();
		mongoTemplate.insert(event.append("_id", eventId).append("actionBy", "admin")
				.append("actionOnDeviceUUID", "dev-od-alice").append("destinationDeviceUUID", "dev-od-alice")
				.append("userName", "alice").append("officePolicyName", "Default"), "restoreEvents");
		return eventId;
	}

	@Test
	void restoresTheFileOfAUserWithoutABackupPolicy() throws Exception {
		item("oneDriveFileInfo", "dev-od-alice", "01QSNVP6HIZFSXKIBSMIWXVG4JEMNOHR4I", "Files/Pictures", "logo.png");
		backUpPendingWork();
		Query alice = new Query(Criteria.where("userName").is("alice"));
		// Removing odbPolicyName from the user makes the restore run without a backup policy. The
		// finally block puts "Default" back so later tests sharing the database still see it.
		mongoTemplate.updateFirst(alice, new Update().unset("odbPolicyName"), "user");
		try {
			ObjectId eventId = queueRestore(new Document("inPlaceRestore", true).append("fileInfo",
					new Document("_id", fileInfoOf("dev-od-alice", "logo.png").getId()).append("folder", false)));
			awaitRestore("dev-od-alice");
			assertEquals("COMPLETED",
					mongoTemplate.findById(eventId, Document.class, "backupBatch").getString("status"));
		} finally {
			mongoTemplate.updateFirst(alice, Update.update("odbPolicyName", "Default"), "user");
		}
	}

	@Test
	void restoresAWholeDriveIntoAFolder() throws Exception {
		item("oneDriveFileInfo", "dev-od-alice", "01QSNVP6HIZFSXKIBSMIWXVG4JEMNOHR4I", "Files/Pictures", "logo.png");
		backUpPendingWork();

		// A device restore into "Pictures/Restored" places each item under that folder followed by
		// its backed-up path, so logo.png lands at Pictures/Restored/Files/Pictures/logo.png.
		queueRestore(new Document("device", true).append("inPlaceRestore", false).append("destinationPath",
				"Pictures/Restored"));
		awaitRestore("dev-od-alice");

		assertArrayEquals(tenantFile("onedrive/Pictures/logo.png"), OneDriveUtil.getGraphClient().drives(ALICE_DRIVE)
				.root().itemWithPath("Pictures/Restored/Files/Pictures/logo.png").content().buildRequest().get()
				.readAllBytes());
	}

	@Test
	void sortsMailsWithAndWithoutASentDateNewestFirst() {
		// The fixed seed gives the same mix of dated and undated mails on every run. Each mail has
		// an even chance of a null sent date; otherwise its date falls within the first second of
		// the epoch.
		Random random = new Random(1);
		List<RestoreBackUpImage> mails = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			RestoreBackUpImage mail = new RestoreBackUpImage();
			mail.setOdItemId("m" + i);
			mail.setDevicePath("Inbox");
			mail.setPresent(true);
			mail.setSentDate(random.nextBoolean() ? null : new Date(random.nextInt(1000)));
			mails.add(mail);
		}
		// The method is called by name through reflection, so renaming it breaks this test at run
		// time rather than at compile time.
		List<RestoreBackUpImage> sorted = ReflectionTestUtils.invokeMethod(OfficeRestoreService.GETINST,
				"getFilteredBackupImageListByGroupingForMail1", mails, false);
		assertEquals(100, sorted.size());
		// Dated mails come first and newest first, so the first two must be in descending order
		// and the last one must be undated.
		assertTrue(sorted.get(0).getSentDate().compareTo(sorted.get(1).getSentDate()) >= 0);
		assertNull(sorted.get(99).getSentDate());
	}

	private static long poolThreads() {
		// Counts live threads whose names start with "pool-", the default names of executor
		// threads, so a token request that leaves its executor running raises the count.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-"))
				.count();
	}

	@Test
	void aTokenRequestLeavesNoThreadsBehind() throws Exception {
		EWSAppSetting setting = mongoTemplate.findOne(new Query(), EWSAppSetting.class);
		long before = poolThreads();
		for (int i = 0; i < 3; i++) {
			OfficeRestoreService.getEWSAccesToken(setting);
		}
		// Gives leftover threads up to ten seconds, as 100 checks 100 ms apart, to end before
		// comparing with the count taken first.
		for (int i = 0; i < 100 && poolThreads() > before; i++) {
			Thread.sleep(100);
		}
		assertTrue(poolThreads() <= before);
	}
}
