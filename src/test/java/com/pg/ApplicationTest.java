/*
 * Boots the whole program through its shared test base and makes one HTTP call to show that it
 * serves requests.
 */
package com.pg;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

class ApplicationTest extends MongoTestSupport {

	@Autowired
	private MockMvc mockMvc;

	@Test
	void startsAndAnswersWithJson() throws Exception {
		// Asks for restore progress with an empty batchId header and expects 204 No Content, still
		// labelled as JSON.
		mockMvc.perform(get("/versions/1/clouds/acme/restoreEventsProgress/dev-1").header("loginUserName", "admin")
				.header("batchId", "")).andExpect(status().isNoContent())
				.andExpect(content().contentTypeCompatibleWith("application/json"));
	}
}
