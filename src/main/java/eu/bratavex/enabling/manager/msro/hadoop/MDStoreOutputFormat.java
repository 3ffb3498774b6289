/*
 * Supplies the write step for these jobs, keeping the Mongo output format but writing pairs
 * through MDStoreRecordWriter.
 */
package eu.bratavex.enabling.manager.msro.hadoop;

import com.mongodb.hadoop.MongoOutputFormat;
import com.mongodb.hadoop.util.MongoConfigUtil;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class MDStoreOutputFormat extends MongoOutputFormat<Text, Text> {

	@Override
	public RecordWriter<Text, Text> getRecordWriter(final TaskAttemptContext context){
		// The target collection comes from the output URI set in the job configuration.
		return new MDStoreRecordWriter(MongoConfigUtil.getOutputCollection(context.getConfiguration()), context);
	}
}
