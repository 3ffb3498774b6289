/*
 * Stand-in for the metadata store service's MongoDB connector: each metadata store is the
 * collection named by its id in one MongoDB database; its records are {id, body} documents.
 */
package eu.bratavex.data.mdstore.modular.connector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;

public class MongoMDStoreDao implements MDStoreDao {

	private static final Log log = LogFactory.getLog(MongoMDStoreDao.class);

	private final DB db;

	public MongoMDStoreDao(final DB db) {
		this.db = db;
	}

	@Override
	public MDStore getMDStore(final String mdId) {
		return new MDStore() {

			@Override
			public void truncate() {
				log.info("mdstore " + mdId + ": " + db.getCollection(mdId).remove(new BasicDBObject()).getN() + " records removed");
			}
		};
	}
}
