/*
 * Describes one store (name, identifier, address, size and last date) plus the identifier, size
 * and updated flag of an associated index, in a bean GWT RPC can serialize. Values come in through
 * the constructor or setters and go out through getters unchanged.
 */
package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

public class MDStoreInfo implements IsSerializable {

	private String mdName;
	private String identifier;
	private String address;
	private int size;
	private String lastDate;
	/**
	 * Identifier of the associated index, null until a constructor or setIndex supplies one.
	 */
	private String index;
	private int indexSize;
	private boolean indexUpdated;

	/**
	 * Required by GWT RPC deserialization; leaves strings null, both sizes 0 and indexUpdated
	 * false.
	 */
	public MDStoreInfo() {}

	/**
	 * size and indexSize are separate ints, and neither is checked for being negative or for
	 * agreeing with the other.
	 */
	public MDStoreInfo(final String mdName, final String identifier, final String address, final int size,
			final String lastDate, final String index, final int indexSize, final boolean indexUpdated) {
		this.mdName = mdName;
		this.identifier = identifier;
		this.address = address;
		this.size = size;
		this.lastDate = lastDate;
		this.index = index;
		this.indexSize = indexSize;
		this.indexUpdated = indexUpdated;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(final String address) {
		this.address = address;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public String getLastDate() {
		return lastDate;
	}

	public void setLastDate(final String lastDate) {
		this.lastDate = lastDate;
	}

	public String getMdName() {
		return mdName;
	}

	public void setMdName(final String mdName) {
		this.mdName = mdName;
	}

	public int getSize() {
		return size;
	}

	public void setSize(final int size) {
		this.size = size;
	}

	public void setIndex(final String index) {
		this.index = index;
	}

	public void setIndexSize(final int indexSize) {
		this.indexSize = indexSize;
	}

	public String getIndex() {
		return index;
	}

	public int getIndexSize() {
		return indexSize;
	}

	public boolean isIndexUpdated() {
		return indexUpdated;
	}

	public void setIndexUpdated(final boolean indexUpdated) {
		this.indexUpdated = indexUpdated;
	}

}
