/*
 * Stand-in for the API of the metadata store service (eu.bratavex.data.mdstore.modular.connector):
 * hands out the metadata stores by id.
 */
package eu.bratavex.data.mdstore.modular.connector;

public interface MDStoreDao {

	MDStore getMDStore(String mdId);
}
