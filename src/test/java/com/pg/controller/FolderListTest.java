/*
 * Requests the folder-listing endpoint for a mail or OneDrive device and checks the returned names
 * against the folders of the test tenant. Each test builds the request with folders and reads the
 * body with names, which takes the stringList array out of the JSON. An empty folderpath header
 * asks for the top level, and a slash-separated path asks for the children of that folder.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.pg.MongoTestSupport;

import java.util.List;

import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The folder lists of a device's mailbox and OneDrive, as the Microsoft 365 stand-in's tenant has them.
 */
class FolderListTest extends MongoTestSupport {

	@Autowired
	private MockMvc mvc;

	@Autowired
	private MongoTemplate mongoTemplate;

	private MockHttpServletResponse folders(String list, String deviceUUID, String folderpath) throws Exception {
		// The list segment picks the source, "mail" or "onedrive", and the device UUID picks the
		// mailbox or drive. The folder path travels as a header, not as a query parameter.
		return mvc.perform(get("/versions/1/clouds/acme/" + list + "/folders/" + deviceUUID).header("folderpath",
				folderpath)).andReturn().getResponse();
	}

	/** The listed names; restores of other tests may add top folders (Tasks) after the tenant's own. */
	private List<Object> names(MockHttpServletResponse response) throws Exception {
		return new JSONObject(response.getContentAsString()).getJSONArray("stringList").toList();
	}

	@Test
	void listsMailFoldersThroughGraphAndArchiveFoldersThroughEws() throws Exception {
		List<Object> top = names(folders("mail", "dev-mail-alice", ""));

		// Only the first two entries and the last one are pinned, because the entries between them
		// vary with what other tests restored.
		assertEquals(List.of("Inbox", "Sent Items"), top.subList(0, 2));
		assertEquals("In-Place Archive", top.get(top.size() - 1));
		assertEquals(List.of("Projects"), names(folders("mail", "dev-mail-alice", "Inbox")));
		assertEquals(List.of("Reports"), names(folders("mail", "dev-mail-alice", "In-Place Archive/Old Projects")));
	}

	@Test
	void findsAMailFolderThreeLevelsDown() throws Exception {
		MockHttpServletResponse response = folders("mail", "dev-mail-alice", "Inbox/Projects/2024");

		assertEquals(200, response.getStatus());
		// A path three levels deep still answers 200, and its listing is expected to be an empty
		// JSON object.
		assertEquals("{}", response.getContentAsString());
	}

	@Test
	void looksTheMailboxUpByTheUsersMicrosoft365Login() throws Exception {
		// The inserted user's emailId matches no mailbox and only its odbLoginId does, so getting
		// the Inbox back shows that the device is resolved to a mailbox through that login.
		mongoTemplate.insert(new Document("cloudId", 1).append("userName", "carl").append("emailId", "carl@old.example")
				.append("odbLoginId", "alice@contoso.onmicrosoft.com"), "user");
		mongoTemplate.insert(new Document("cloudId", 1).append("deviceUUID", "dev-mail-carl").append("userName", "carl"),
				"device");

		assertEquals(List.of("Inbox", "Sent Items"), names(folders("mail", "dev-mail-carl", "")).subList(0, 2));
	}

	@Test
	void listsOneDriveFolders() throws Exception {
		assertEquals(List.of("Documents", "Pictures"), names(folders("onedrive", "dev-od-alice", "")));
		assertEquals(List.of("Notes"), names(folders("onedrive", "dev-od-alice", "Documents")));
	}
}
