/*
 * The static setup runs once, when the class loads. It binds the server, seeds collections from a
 * JSON file, and then sets system properties, all before Spring builds the context that reads
 * them.
 */
package com.pg;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bson.Document;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts the program against an in-memory MongoDB server on a free port, holding the portal
 * stand-in's records, with the program's data folders under target/.
 * All tests share one context of the program.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
public abstract class MongoTestSupport {

	protected static final MongoServer MONGO = new MongoServer(new MemoryBackend());

	protected static final InetSocketAddress MONGO_ADDRESS;

	static {
		// Port 0 lets the operating system pick any free port; the real one is read back on the
		// next line, and mongoUri depends on it.
		MONGO.bind("127.0.0.1", 0);
		MONGO_ADDRESS = MONGO.getLocalAddress();
		try (MongoClient client = MongoClients.create(mongoUri())) {
			MongoDatabase database = client.getDatabase("backend");
			// Each top-level key of the file names a collection, and its value is the list of
			// documents inserted into it. A missing or unreadable file fails class loading through
			// the UncheckedIOException below.
			Document records = Document.parse(Files.readString(Paths.get("stubs/portal/records.json")));
			for (String collection : records.keySet()) {
				database.getCollection(collection).insertMany(records.getList(collection, Document.class));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Spring's environment reads these system properties, so they must be set before the
		// context starts; only the mnt folder is created here.
		System.setProperty("paracloud.mount.point", "target/data/mnt/");
		System.setProperty("mnt.temp.chunk.path", "target/data/tmp/");
		System.setProperty("default.upload.path", "target/data/upload/");
		System.setProperty("download.path", "target/data/downloads/");
		new File("target/data/mnt").mkdirs();
	}

	protected static String mongoUri() {
		return "mongodb://127.0.0.1:" + MONGO_ADDRESS.getPort() + "/backend";
	}

	@DynamicPropertySource
	static void mongoProperties(DynamicPropertyRegistry registry) {
		// Registers a supplier rather than a value, so the URI is read only when the context asks
		// for it.
		registry.add("spring.data.mongodb.uri", MongoTestSupport::mongoUri);
	}
}
