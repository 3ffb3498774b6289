package eu.bratavex.enabling.manager.msro.hadoop;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Writes each reduce output as an MDStore record {id: key, body: value} straight into the
 * collection, replacing the record with the same id.
 */
public class MDStoreRecordWriter extends RecordWriter<Text, Text> {

	private final DBCollection collection;

	public MDStoreRecordWriter(final DBCollection collection, final TaskAttemptContext context) {
		this.collection = collection;
	}

	@Override
	public void write(final Text key, final Text value) {
		final BasicDBObject record = new BasicDBObject("id", key.toString()).append("body", value.toString());
		collection.update(new BasicDBObject("id", key.toString()), record, true, false);
	}

	@Override
	public void close(final TaskAttemptContext context) {}
}
