/*
 * Drives the HTTP restore endpoints against content that a backup pass stored earlier in the same
 * test. A restore test queues a work item with item, runs backUpPendingWork, and passes the
 * resulting fileInfo id as backupID. It then reads the tenant through the Graph client to check
 * the outcome. The progress test works only on records it inserts itself.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.UtilService;
import com.zallavia.cloudbackup.BackupTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.web.servlet.MockMvc;

/** The restore endpoints of CommonDownloadController on what a backup stored. */
class RestoreEndpointsTest extends BackupTestSupport {

	@Autowired
	private MockMvc mockMvc;

	@Autowired
	private UtilService utilService;

	/**
	 * Encodes the UTF-8 bytes with the standard Base64 alphabet; for example, "admin" becomes
	 * "YWRtaW4=".
	 */
	private static String base64(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void reportsTheProgressARestoreRecords() throws Exception {
		mongoTemplate.insert(new Document("deviceUUID", "dev-progress").append("userName", "admin")
				.append("batchId", "b-1").append("restoredFiles", 2).append("totalNoOfFilesForRestore", 8)
				.append("restoredFilesForFolder", 1).append("totalNoOfRestoreFilesForFolder", 4),
				"restoreProgressEvents");
		// 2 of 8 restored files gives 2 * 100 / 8 = 25 percent overall, and 1 of 4 in the folder
		// also gives 25 percent, so both JSON fields are expected to be 25.
		mockMvc.perform(get("/versions/1/clouds/acme/restoreEventsProgress/dev-progress").header("loginUserName", "admin"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.restoreProgressEventsElement.totalRestorePct").value(25))
				.andExpect(jsonPath("$.restoreProgressEventsElement.restoredPctForFolder").value(25));
		// For a device with no progress record, the endpoint is expected to answer 202 when the
		// batchId header names a batch whose jobType is RESTORE.
		mongoTemplate.insert(new Document("jobType", "RESTORE").append("_id", new org.bson.types.ObjectId(
				"65f1c0de2a9b4e00000000aa")), "backupBatch");
		mockMvc.perform(get("/versions/1/clouds/acme/restoreEventsProgress/dev-none").header("loginUserName", "admin")
				.header("batchId", "65f1c0de2a9b4e00000000aa")).andExpect(status().isAccepted());
	}

	@Test
	void queuesAnInPlaceMailRestoreAndCarriesItOut() throws Exception {
		item("driveFileInfo", "dev-mail-alice", "AAMkAGRikakwdSj8h_PmilOxaAlz2AzSTd6hDgY0wCEIC1Mk3w", "Inbox/Projects",
				"kickoff", "mail");
		backUpPendingWork();
		String backupId = mongoTemplate.findOne(new Query(Criteria.where("filePath").is("Inbox/Projects")),
				Document.class, "fileInfo").getObjectId("_id").toString();

		// The first request is expected to be queued with 200, and the same request sent again
		// right away is expected to be refused with 455.
		for (int status : new int[] { 200, 455 }) {
			mockMvc.perform(get("/cloud/acme/inPlaceRestore/mail/").param("loginUserName", base64("admin"))
					.param("userName", "alice").param("backupID", backupId).param("isFolder", "false"))
					.andExpect(status().is(status));
		}
		Query mailBatch = new Query(Criteria.where("backupId").is(backupId));
		// Each round runs a backup pass and sleeps 500 ms, for at most 240 rounds or about two
		// minutes, until no mailBackupBatch entry for this backup remains.
		for (int i = 0; i < 240 && mongoTemplate.exists(mailBatch, "mailBackupBatch"); i++) {
			backUpPendingWork();
			Thread.sleep(500);
		}

		assertFalse(mongoTemplate.exists(mailBatch, "mailBackupBatch"));
		GraphServiceClient<okhttp3.Request> graph = OneDriveUtil.getGraphClient();
		// The in-place restore puts a copy beside the original, so the Projects folder must stay
		// unique while it holds two "Project kickoff" messages.
		List<MailFolder> projects = graph.users(ALICE_ID).mailFolders("inbox").childFolders().buildRequest().get()
				.getCurrentPage().stream().filter(folder -> "Projects".equals(folder.displayName))
				.collect(Collectors.toList());
		assertEquals(1, projects.size());
		assertEquals(2, graph.users(ALICE_ID).mailFolders(projects.get(0).id).messages().buildRequest().get()
				.getCurrentPage().stream().filter(message -> "Project kickoff".equals(message.subject)).count());
	}

	@Test
	void restoresAMailWithItsAttachmentsAtOnce() throws Exception {
		item("driveFileInfo", "dev-mail-alice", "AAMkAGR05uHmDIm57aSiOlIAUrZUtkfsx2yEseIUMCCqoQkNX0", "Sent Items",
				"reply", "mail");
		backUpPendingWork();
		String backupId = mongoTemplate.findOne(new Query(Criteria.where("filePath").is("Sent Items")),
				Document.class, "fileInfo").getObjectId("_id").toString();

		// The tenant is checked as soon as this request returns, with no waiting loop, so the mail
		// and its attachments must already be restored by then. Two messages are expected: the
		// original and the copy.
		mockMvc.perform(get("/cloud/acme/restore/mail/attach/").param("isSync", "false").param("userName", base64("alice"))
				.param("backupID", backupId).param("deviceUUID", "dev-mail-alice")).andExpect(status().isOk());

		assertEquals(2, OneDriveUtil.getGraphClient().users(ALICE_ID).mailFolders("sentitems").messages()
				.buildRequest().get().getCurrentPage().size());
	}

	@Test
	void restoresAMailIntoItsFolderInAMailboxOfMoreThanAHundredFolders() throws Exception {
		// Uses an EWS session built from the app setting of cloud 1 to create an "Old mail" folder
		// with 100 subfolders in the second mailbox. The restore must then find "Folder 100", the
		// last one created, by its backed-up path.
		ExchangeService ews = CommonDownloadController.getAuthenticatedService(
				CommonDownloadController.getEWSAccesToken(utilService.getEwsAppSettingDetail(1)), "bob.brown@contoso.com");
		Folder old = new Folder(ews);
		old.setDisplayName("Old mail");
		old.save(new FolderId(WellKnownFolderName.MsgFolderRoot, new Mailbox("bob.brown@contoso.com")));
		Folder last = null;
		for (int i = 1; i <= 100; i++) {
			last = new Folder(ews);
			last.setDisplayName("Folder " + i);
			last.save(old.getId());
		}
		// forBob moves the work item to the second user and the "Links" policy before the pass, so
		// the stored mail belongs to dev-mail-bob.
		forBob(item("driveFileInfo", "dev-mail-bob", "AAMkAGReNicFWYf2i42LHEzZJ_njg64wfJKUPeXeT1cxAx86FI",
				"Old mail/Folder 100", "hello", "mail"));
		backUpPendingWork();

		mockMvc.perform(get("/cloud/acme/restore/mail/attach/").param("isSync", "false").param("userName", base64("bob"))
				.param("backupID", fileInfoOf("dev-mail-bob", "Hello Bob").getId()).param("deviceUUID", "dev-mail-bob"))
				.andExpect(status().isOk());

		assertEquals(1, OneDriveUtil.getGraphClient().users(BOB_ID).mailFolders(last.getId().getUniqueId()).messages()
				.buildRequest().get().getCurrentPage().size());
	}

	@Test
	void restoresAOneDriveFileAtOnce() throws Exception {
		item("oneDriveFileInfo", "dev-od-alice", "01YLTMMRV544VRBACHSSSDDKZTIUIRND77", "Files", "readme.txt");
		backUpPendingWork();
		String backupId = fileInfoOf("dev-od-alice", "readme.txt").getId();
		GraphServiceClient<okhttp3.Request> graph = OneDriveUtil.getGraphClient();
		graph.drives(ALICE_DRIVE).items("01YLTMMRV544VRBACHSSSDDKZTIUIRND77").buildRequest().delete();

		// Without isSync, the same request is expected to fail with 400 and to leave readme.txt
		// missing from the drive root. With isSync false, it succeeds.
		mockMvc.perform(get("/cloud/acme/restore/od/").param("userName", base64("alice")).param("backupID", backupId)
				.param("deviceUUID", "dev-od-alice")).andExpect(status().isBadRequest());
		assertFalse(graph.drives(ALICE_DRIVE).root().children().buildRequest().get().getCurrentPage().stream()
				.anyMatch(item -> "readme.txt".equals(item.name)));
		mockMvc.perform(get("/cloud/acme/restore/od/").param("isSync", "false").param("userName", base64("alice"))
				.param("backupID", backupId).param("deviceUUID", "dev-od-alice")).andExpect(status().isOk());

		// The restored file must match the tenant's source file byte for byte, and it is read from
		// the drive root rather than from its backed-up "Files" path.
		assertArrayEquals(tenantFile("onedrive/readme.txt"), graph.drives(ALICE_DRIVE).root().itemWithPath("readme.txt")
				.content().buildRequest().get().readAllBytes());
	}
}
