package eu.bratavex.enabling.manager.msro.hadoop;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;

import com.mongodb.hadoop.MongoInputFormat;
import com.mongodb.hadoop.util.MongoConfigUtil;

/**
 * The driver of the tag job, as HopeEDMTransformer is of the EDM job: HopeTagMapper and
 * HopeTagReducer from one MongoDB collection (the records and their "tags_" records) into another.
 */
public class HopeTagJob {

	/** @return whether the job succeeded */
	public static boolean run(final Configuration conf, final String db, final String input, final String output, final String mongoHost)
			throws IOException, InterruptedException, ClassNotFoundException {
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
}
