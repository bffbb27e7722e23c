// Stand-in for the MongoDB server, for local runs: an in-memory server (the mongo-java-server
// package) on a port of this machine, loaded with records files (collection name -> documents,
// in MongoDB extended JSON). Not a database.
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	/** Arguments: the port, the database name, the records files. */
	public static void main(String[] args) throws Exception {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", Integer.parseInt(args[0]));
		try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + args[0])) {
			MongoDatabase database = client.getDatabase(args[1]);
			for (int i = 2; i < args.length; i++) {
				Document records = Document.parse(Files.readString(Paths.get(args[i])));
				for (String collection : records.keySet()) {
					database.getCollection(collection).insertMany(records.getList(collection, Document.class));
				}
			}
		}
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		Thread.currentThread().join();
	}
}
