/*
 * Stand-in for the Hadoop host's job submission, part of the manager stand-in: runs the HOPE jobs
 * in Hadoop local mode over MongoDB metadata stores. The EDM job is HopeEDMTransformer run through
 * ToolRunner; the tag job, which has no driver of its own, runs HopeTagMapper and HopeTagReducer
 * from one collection into another.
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
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.ToolRunner;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.hadoop.MongoInputFormat;
import com.mongodb.hadoop.util.MongoConfigUtil;

import eu.bratavex.stubs.MongoServerLauncher;

public class HadoopJobRunner {

	/** The tag job: records and their "tags_" records from db.input, tagged records into db.output. */
	public static boolean runTagJob(final Configuration conf, final String db, final String input, final String output,
			final String mongoHost) throws IOException, InterruptedException, ClassNotFoundException {
		MongoConfigUtil.setInputURI(conf, "mongodb://" + mongoHost + "/" + db + "." + input);
		MongoConfigUtil.setOutputURI(conf, "mongodb://" + mongoHost + "/" + db + "." + output);
		final Job job = Job.getInstance(conf, "tag job");
		job.setMapperClass(HopeTagMapper.class);
		job.setReducerClass(HopeTagReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setInputFormatClass(MongoInputFormat.class);
		job.setOutputFormatClass(MDStoreOutputFormat.class);
		return job.waitForCompletion(true);
	}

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
				status = runTagJob(new Configuration(), args[1], args[2], args[3], args[4]) ? 0 : 1;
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
