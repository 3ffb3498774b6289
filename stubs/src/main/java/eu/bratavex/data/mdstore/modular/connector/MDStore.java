/*
 * Stand-in for the API of the metadata store service (eu.bratavex.data.mdstore.modular.connector):
 * one metadata store, a collection of records.
 */
package eu.bratavex.data.mdstore.modular.connector;

public interface MDStore {

	/** Removes every record of the store. */
	void truncate();
}
