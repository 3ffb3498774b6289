/*
 * Holds one entry of RepositoryDetailsInfo's formats list, namely a store identifier, a type, an
 * mdName, a size and a last date, in a bean GWT RPC can serialize.
 */
package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

public class RepositoryMDStoreInfo implements IsSerializable {
	
	private String mdstoreId;
	private String type;
	
	/**
	 * Date kept as text; no date parsing happens here.
	 */
	private String lastDate;
	private int size;
	
	private String mdName;

	/**
	 * GWT RPC rebuilds instances through this constructor, leaving the strings null and size 0
	 * until setters run.
	 */
	public RepositoryMDStoreInfo() {}
	
	public RepositoryMDStoreInfo(final String mdstoreId, final String type,
			final String lastDate, final int size, final String mdName) {
		this.mdstoreId = mdstoreId;
		this.type = type;
		this.lastDate = lastDate;
		this.size = size;
		this.mdName = mdName;
	}

	public String getLastDate() {
		return lastDate;
	}

	public void setLastDate(final String lastDate) {
		this.lastDate = lastDate;
	}

	public String getMdstoreId() {
		return mdstoreId;
	}

	public void setMdstoreId(final String mdstoreId) {
		this.mdstoreId = mdstoreId;
	}

	public int getSize() {
		return size;
	}

	public void setSize(final int size) {
		this.size = size;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getMdName() {
		return mdName;
	}

	public void setMdName(final String mdName) {
		this.mdName = mdName;
	}

}
