package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.pg.MongoTestSupport;

import org.bson.Document;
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
		return mvc.perform(get("/versions/1/clouds/acme/" + list + "/folders/" + deviceUUID).header("folderpath",
				folderpath)).andReturn().getResponse();
	}

	@Test
	void listsMailFoldersThroughGraphAndArchiveFoldersThroughEws() throws Exception {
		assertEquals("{\"stringList\":[\"Inbox\",\"Sent Items\",\"In-Place Archive\"]}",
				folders("mail", "dev-mail-alice", "").getContentAsString());
		assertEquals("{\"stringList\":[\"Projects\"]}", folders("mail", "dev-mail-alice", "Inbox").getContentAsString());
		assertEquals("{\"stringList\":[\"Reports\"]}",
				folders("mail", "dev-mail-alice", "In-Place Archive/Old Projects").getContentAsString());
	}

	@Test
	void findsAMailFolderThreeLevelsDown() throws Exception {
		MockHttpServletResponse response = folders("mail", "dev-mail-alice", "Inbox/Projects/2024");

		assertEquals(200, response.getStatus());
		assertEquals("{}", response.getContentAsString());
	}

	@Test
	void looksTheMailboxUpByTheUsersMicrosoft365Login() throws Exception {
		mongoTemplate.insert(new Document("cloudId", 1).append("userName", "carl").append("emailId", "carl@old.example")
				.append("odbLoginId", "alice@contoso.onmicrosoft.com"), "user");
		mongoTemplate.insert(new Document("cloudId", 1).append("deviceUUID", "dev-mail-carl").append("userName", "carl"),
				"device");

		assertEquals("{\"stringList\":[\"Inbox\",\"Sent Items\"]}",
				folders("mail", "dev-mail-carl", "").getContentAsString());
	}

	@Test
	void listsOneDriveFolders() throws Exception {
		assertEquals("{\"stringList\":[\"Documents\",\"Pictures\"]}",
				folders("onedrive", "dev-od-alice", "").getContentAsString());
		assertEquals("{\"stringList\":[\"Notes\"]}", folders("onedrive", "dev-od-alice", "Documents").getContentAsString());
	}
}
