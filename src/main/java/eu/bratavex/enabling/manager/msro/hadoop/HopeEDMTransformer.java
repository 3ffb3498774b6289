/*
 * Configures and runs the map/reduce job that reads records from one MongoDB collection, groups
 * them with HopeEDMMapper, turns each group into a record with HopeEDMReducer, and writes to
 * another collection through MDStoreOutputFormat. Arguments are positional: database name, input
 * collection, output collection, repoId, stylesheet text and Mongo host.
 */
package eu.bratavex.enabling.manager.msro.hadoop;

import com.mongodb.hadoop.MongoInputFormat;
import com.mongodb.hadoop.util.MongoConfigUtil;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;

public class HopeEDMTransformer extends Configured implements Tool {
	private static final Log log = LogFactory.getLog(HopeEDMTransformer.class);

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		String mdstoreName = args[0];
		String mongoHostName = args[5];
		MongoConfigUtil.setInputURI(conf, "mongodb://" + mongoHostName + "/" + mdstoreName + "."+ args[1]);
		MongoConfigUtil.setOutputURI(conf, "mongodb://" + mongoHostName + "/" + mdstoreName + "."+ args[2]);
		conf.setStrings("repoId", args[3]);
		// The whole stylesheet text travels in the configuration for the reducers to read.
		conf.setStrings("xsltCode", args[4]);
		log.debug("Conf: "+ conf);

		Job job = new Job(conf, "edm transformer job");
		job.setMapperClass(HopeEDMMapper.class);
		job.setReducerClass(HopeEDMReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setInputFormatClass(MongoInputFormat.class);
		job.setOutputFormatClass(MDStoreOutputFormat.class);

		long start = new Date().getTime();
		boolean completed = job.waitForCompletion(true);
		long end = new Date().getTime();
		log.info("MAP/REDUCE JOB completed in "+(end-start)/1000 + " seconds");
		// Returns 0 when the job succeeds and 1 otherwise, the exit code a Tool runner expects.
		return completed ? 0 : 1;
	}
}
