/*
 * Stand-in for the MongoDB server of the metadata stores: the in-process wire server
 * de.bwaldvogel:mongo-java-server with its in-memory backend, listening on host:port.
 */
package eu.bratavex.stubs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerLauncher {

	private static final Log log = LogFactory.getLog(MongoServerLauncher.class);

	private String host = "127.0.0.1";

	private int port;

	private MongoServer server;

	public void start() {
		server = new MongoServer(new MemoryBackend());
		server.bind(host, port);
		log.info("MongoDB stand-in listening on " + host + ":" + port);
	}

	public void stop() {
		server.shutdownNow();
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public void setPort(final int port) {
		this.port = port;
	}
}
