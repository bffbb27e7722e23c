/*
 * Each test first registers items and runs the pending backup through the base class. It then
 * drives the download endpoints over MockMvc and checks status codes, headers and bytes against
 * the source files read by tenantFile. Helpers build Base64 parameters, fetch responses without
 * asserting, and look up the ids of backed-up records and folder images in MongoDB. Later requests
 * often depend on earlier ones, since an export's path or name feeds the request that streams it.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.pg.domain.FileInfo;
import com.pg.util.PstWriterStandIn;
import com.zallavia.cloudbackup.BackupTestSupport;
import com.zallavia.pcbd.domain.MailAttachment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * Downloads of what a backup stored, through CommonDownloadController: a file, a mail attachment,
 * a contact's photo, a folder as a zip and a mail folder as a PST export.
 */
class DownloadTest extends BackupTestSupport {

	/**
	 * A browser-style User-Agent header, sent on most download requests.
	 */
	private static final String CHROME = "Mozilla/5.0 Chrome/120";

	@Autowired
	private MockMvc mvc;

	/**
	 * Endpoints take user names, file names and paths Base64-encoded from UTF-8; for example
	 * "Documents" becomes "RG9jdW1lbnRz".
	 */
	private static String base64(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the raw response without assertions, so tests can check non-200 codes such as 400
	 * and 449 themselves.
	 */
	private MockHttpServletResponse perform(RequestBuilder request) throws Exception {
		return mvc.perform(request).andReturn().getResponse();
	}

	/**
	 * Registers one file, runs the backup and only then reads the record's id, so every caller
	 * starts from a backed-up report.
	 */
	private String backedUpReport() {
		item("oneDriveFileInfo", "dev-od-alice", "01PV3ARA47HTBZS4WY4RLTCZ3ZPD3MZMUA", "Files/Documents", "report.txt");
		backUpPendingWork();
		return fileInfoOf("dev-od-alice", "report.txt").getId();
	}

	/** The id of a backed-up folder's image. */
	private String folderImage(String collection, String devicePath, String name) {
		// findOne returns null when no folder matches, which makes getObjectId throw
		// NullPointerException; the id comes back as its hex string, for use as syncRevisionId.
		return mongoTemplate.findOne(new Query(Criteria.where("devicePath").is(devicePath).and("fileName").is(name)
				.and("folder").is(true)), Document.class, collection).getObjectId("_id").toString();
	}

	@Test
	void downloadsABackedUpFileAndAMailAttachmentAndAuditsTheDownload() throws Exception {
		String report = backedUpReport();
		item("driveFileInfo", "dev-mail-alice", "AAMkAGR-_gNbC809hBUL8xTVgNQ3mP-Bva8krLgUgq7O2fXaE8",
				"Inbox/Projects/2024", "plan", "mail");
		backUpPendingWork();
		// Mail records are looked up by subject, not by the item name passed to item.
		FileInfo plan = fileInfoOf("dev-mail-alice", "Plan for 2024");

		MockHttpServletResponse file = perform(get("/cloud/acme/portal/download/files/").header("User-Agent", CHROME)
				.param("isSync", "false").param("backupID", report).param("deviceUUID", "dev-od-alice")
				.param("userName", base64("alice")).param("loginUserName", base64("admin@contoso.com")));
		// An attachment download needs only the message's id and its first attachment's id; the
		// cast picks the attachment object out of the list.
		MockHttpServletResponse attachment = perform(get("/cloud/acme/portal/download/files/")
				.header("User-Agent", CHROME).param("isSync", "false").param("backupID", plan.getId())
				.param("attachmentId", ((MailAttachment) plan.getAttachments().get(0)).getId()));

		assertEquals(200, file.getStatus());
		assertArrayEquals(tenantFile("onedrive/Documents/report.txt"), file.getContentAsByteArray());
		// The file name comes back in the extended filename* form with a UTF-8 prefix.
		assertEquals("attachment; filename*=UTF-8''report.txt", file.getHeader("Content-Disposition"));
		// The audit record is matched on the exact object text, trailing space included, so any
		// change to that wording breaks this check.
		assertTrue(mongoTemplate.exists(new Query(Criteria.where("actionByUserName").is("admin@contoso.com")
				.and("actionOnObject").is("Files/Documents/report.txt from device alice OneDrive ")), "auditHistory"));
		assertEquals(200, attachment.getStatus());
		assertEquals("Q1 hire, Q2 build, Q3 ship.\n", attachment.getContentAsString());
	}

	@Test
	void refusesADownloadWithoutIsSyncAndAnswers449ForAnUnknownBackup() throws Exception {
		// Omits isSync; the test expects 400 with an empty body.
		MockHttpServletResponse withoutIsSync = perform(get("/cloud/acme/portal/download/files/")
				.header("User-Agent", CHROME).param("backupID", backedUpReport()));
		// A freshly made ObjectId matches no backup, and the expected answer is 449.
		MockHttpServletResponse unknown = perform(get("/cloud/acme/portal/download/files/")
				.header("User-Agent", CHROME).param("isSync", "false").param("backupID", new ObjectId().toString()));

		assertEquals(400, withoutIsSync.getStatus());
		assertEquals(0, withoutIsSync.getContentLength());
		assertEquals(449, unknown.getStatus());
	}

	@Test
	void returnsABackedUpContactsPhoto() throws Exception {
		item("driveFileInfo", "dev-mail-alice", "AAMkAGCdoC_TkR4Op8AaoxnNn0kj2ktHm_-BGNPvvly-qGBPgU", "Contacts",
				"contact", "contact");
		backUpPendingWork();
		FileInfo carol = fileInfoOf("dev-mail-alice", "Carol Clark");

		MockHttpServletResponse photo = perform(get("/cloud/acme/portal/download/files/photo/").param("isSync", "false")
				.param("backupID", carol.getId()).param("loginUserName", base64("admin@contoso.com"))
				.param("attachmentId", ((MailAttachment) carol.getAttachments().get(0)).getId()));

		assertEquals(200, photo.getStatus());
		// The photo comes back as JSON whose byteList field is the Base64 of the source image
		// bytes.
		assertEquals("{\"byteList\":\"" + Base64.getEncoder().encodeToString(tenantFile("contacts/carol.png")) + "\"}",
				photo.getContentAsString());
	}

	@Test
	void zipsABackedUpFolderThenStreamsAndRemovesTheZip() throws Exception {
		backedUpReport();
		// A second file in a subfolder, so the zip must hold nested entries.
		item("oneDriveFileInfo", "dev-od-alice", "01S4J5COJA4CZJ4B2J5M3CPAG4GABEA5OS", "Files/Documents/Notes",
				"todo.txt");
		backUpPendingWork();

		// Entry names start at the zipped folder, not at its Files parent.
		Map<String, String> expected = Map.of("Documents/report.txt",
				new String(tenantFile("onedrive/Documents/report.txt")), "Documents/Notes/todo.txt",
				new String(tenantFile("onedrive/Documents/Notes/todo.txt")));
		// Both isSync values must yield the same zip from the same folder image.
		for (String isSync : new String[] { "false", "true" }) {
			MockHttpServletResponse made = perform(get("/cloud/acme/download/folderAsZip/").header("User-Agent", CHROME)
					.param("syncRevisionId", folderImage("backUpImage_od_alice", "Files", "Documents"))
					.param("fileName", base64("Documents")).param("userName", base64("alice")).param("isSync", isSync)
					.param("deviceUUID", "dev-od-alice"));
			// The server's zip path arrives in this response header and is reused, raw for delete
			// and Base64-encoded for streaming.
			String path = made.getHeader("file-download-path");
			// The delete endpoint is probed before and after streaming. The test expects 200 while
			// the zip is there, then the full zip from the stream, then 507 once streaming has
			// removed the file.
			int present = perform(delete("/cloud/acme/delete/zipFile/").header("filePath", path)).getStatus();
			MockHttpServletResponse zip = perform(get("/cloud/acme/get/fileAsStream/")
					.param("file-download-path", base64(path)).param("browser-type", "Chrome"));
			int gone = perform(delete("/cloud/acme/delete/zipFile/").header("filePath", path)).getStatus();

			assertEquals(200, made.getStatus());
			assertEquals(200, present);
			Map<String, String> entries = new HashMap<>();
			// Collects every entry by name, so equality with expected also rules out extra or
			// missing entries.
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getContentAsByteArray()))) {
				for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
					entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			assertEquals(expected, entries);
			assertFalse(Files.exists(Paths.get(path)));
			assertEquals(507, gone);
		}
	}

	@Test
	void neitherStreamsNorRemovesAFileOutsideTheDownloadFolder() throws Exception {
		// A temporary file outside the download folder, holding known text.
		Path notes = Files.writeString(Files.createTempFile("notes", ".txt"), "kept");

		MockHttpServletResponse response = perform(get("/cloud/acme/get/fileAsStream/")
				.param("file-download-path", base64(notes.toString())).param("browser-type", "Chrome"));

		// Expects an empty body, with the file left as it was.
		assertEquals("", response.getContentAsString());
		assertEquals("kept", Files.readString(notes));
		// The test removes the file itself, since the endpoint must not.
		Files.delete(notes);
	}

	@Test
	void exportsABackedUpMailFolderAsAPstStandIn() throws Exception {
		// Two mails, one in Projects and one in its 2024 subfolder, so the export must include
		// subfolders.
		item("driveFileInfo", "dev-mail-alice", "AAMkAGRikakwdSj8h_PmilOxaAlz2AzSTd6hDgY0wCEIC1Mk3w", "Inbox/Projects",
				"kickoff", "mail");
		item("driveFileInfo", "dev-mail-alice", "AAMkAGR-_gNbC809hBUL8xTVgNQ3mP-Bva8krLgUgq7O2fXaE8",
				"Inbox/Projects/2024", "plan", "mail");
		backUpPendingWork();

		MockHttpServletResponse made = perform(get("/cloud/acme/download/folderAsPst/").header("User-Agent", CHROME)
				.param("syncRevisionId", folderImage("backUpImage_mail_alice", "Inbox", "Projects"))
				.param("deviceUUID", "dev-mail-alice").param("userName", base64("alice")).param("pstName", "projects"));
		// The export is fetched by its pstName plus .pst, Base64-encoded.
		MockHttpServletResponse pst = perform(get("/cloud/acme/download/pstFile/").header("User-Agent", CHROME)
				.param("fileName", base64("projects.pst")));

		assertEquals(200, made.getStatus());
		// Unlike the single-file download, this header uses the plain filename form.
		assertEquals("attachment; filename=projects.pst", made.getHeader("Content-Disposition"));
		assertEquals(200, pst.getStatus());
		assertEquals("application/octet-stream", pst.getContentType());
		// ISO-8859-1 maps each byte to one char, so binary content can be searched as a string
		// without loss.
		String content = new String(pst.getContentAsByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(content.startsWith(PstWriterStandIn.HEADER));
		for (String subject : new String[] { "Project kickoff", "Plan for 2024" }) {
			// Each message's stored bytes must appear verbatim in the exported file.
			assertTrue(content.contains(new String(stored(fileInfoOf("dev-mail-alice", subject)),
					StandardCharsets.ISO_8859_1)));
		}

		// a search's results: the listed mails, under the pstBatch's device
		item("driveFileInfo", "dev-mail-alice", "AAMkAGR05uHmDIm57aSiOlIAUrZUtkfsx2yEseIUMCCqoQkNX0", "Sent Items",
				"reply", "mail");
		backUpPendingWork();
		// Written straight to the pstBatch collection with only an id and a deviceUUID.
		ObjectId pstBatch = new ObjectId();
		mongoTemplate.insert(new Document("_id", pstBatch).append("deviceUUID", "dev-mail-alice"), "pstBatch");
		String[] found = { fileInfoOf("dev-mail-alice", "Project kickoff").getId(),
				fileInfoOf("dev-mail-alice", "Re: Welcome aboard").getId() };
		// syncRevisionId now carries comma-joined record ids rather than one folder image id, and
		// no deviceUUID is sent.
		MockHttpServletResponse search = perform(get("/cloud/acme/download/folderAsPst/").header("User-Agent", CHROME)
				.param("syncRevisionId", String.join(",", found)).param("batchId", pstBatch.toString())
				.param("userName", base64("alice")).param("pstName", "found"));
		String results = perform(get("/cloud/acme/download/pstFile/").header("User-Agent", CHROME)
				.param("fileName", base64("found.pst"))).getContentAsString(StandardCharsets.ISO_8859_1);

		assertEquals(200, search.getStatus());
		for (String subject : new String[] { "Project kickoff", "Re: Welcome aboard" }) {
			assertTrue(results.contains(new String(stored(fileInfoOf("dev-mail-alice", subject)),
					StandardCharsets.ISO_8859_1)));
		}
		// A backed-up mail that was not listed must be absent from the results.
		assertFalse(results.contains("Subject: Plan for 2024"));
	}
}
