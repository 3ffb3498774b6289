/*
 * Stand-in for the Hadoop host's job submission, part of the manager stand-in: runs the HOPE jobs
 * in Hadoop local mode over MongoDB metadata stores: the EDM job HopeEDMTransformer through
 * ToolRunner, the tag job by its driver HopeTagJob.
 * Usage: HadoopJobRunner edm <db> <input> <output> <repoId> <xslt file> <host:port> [record.xml ...]
 *        HadoopJobRunner tag <db> <input> <output> <host:port> [record.xml ...]
 * Each record file is stored in the input collection as {id: file name less ".xml", body: its text};
 * with no MongoDB listening at host:port the MongoDB stand-in is started there. Prints the output records.
 */
package eu.bratavex.enabling.manager.msro.hadoop;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import eu.bratavex.stubs.MongoServerLauncher;

public class HadoopJobRunner {

	public static void main(final String[] args) throws Exception {
		final boolean edm = "edm".equals(args[0]);
		final int hostArg = edm ? 6 : 4;
		final String host = args[hostArg].split(":")[0];
		final int port = args[hostArg].contains(":") ? Integer.parseInt(args[hostArg].split(":")[1]) : 27017;
		MongoServerLauncher server = null;
		try {
			new Socket(host, port).close();
		} catch (IOException e) {
			server = new MongoServerLauncher();
			server.setHost(host);
			server.setPort(port);
			server.start();
		}
		final MongoClient client = new MongoClient(host, port);
		int status;
		try {
			final DB db = client.getDB(args[1]);
			for (int i = hostArg + 1; i < args.length; i++) {
				final File record = new File(args[i]);
				db.getCollection(args[2]).insert(new BasicDBObject("id", record.getName().replaceFirst("\\.xml$", ""))
						.append("body", FileUtils.readFileToString(record, StandardCharsets.UTF_8)));
			}
			if (edm) {
				final String xslt = FileUtils.readFileToString(new File(args[5]), StandardCharsets.UTF_8);
				status = ToolRunner.run(new HopeEDMTransformer(), new String[] { args[1], args[2], args[3], args[4], xslt, args[6] });
			} else {
				status = HopeTagJob.run(new Configuration(), args[1], args[2], args[3], args[4]) ? 0 : 1;
			}
			for (DBObject out : db.getCollection(args[3]).find()) {
				System.out.println(out.get("id") + "\n" + out.get("body"));
			}
		} finally {
			client.close();
			if (server != null) server.stop();
		}
		System.exit(status);
	}
}
