/*
 * Carries the description of one index together with the repository it belongs to, in a value
 * object that GWT RPC can send between server and browser client. Fields are filled either all at
 * once through the full constructor or one by one through setters after the no-argument
 * constructor. Getters return exactly what was stored, with no checks, defaults or conversions.
 */
package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

public class IndexInfo implements IsSerializable {

	private String indexId;
	private int indexSize;
	private boolean indexUpdated;
	private boolean indexDuplicated;
	private String repositoryId;
	private String repositoryName;
	private String repositoryCountry;
	/**
	 * Stored and returned unchanged; this class gives it no meaning of its own.
	 */
	private String hiid;
	/**
	 * Held as text rather than a date type, so its format is whatever the sender supplied and no
	 * parsing happens in this class.
	 */
	private String indexDate;

	/**
	 * GWT RPC needs this no-argument constructor to rebuild the object on the receiving side;
	 * every field then starts at null, zero or false until a setter runs.
	 */
	public IndexInfo() {}

	/**
	 * Arguments are positional and neighbours share types (two booleans together, then five
	 * strings in a row), so swapped arguments still compile and silently fill the wrong fields.
	 */
	public IndexInfo(final String indexId, final int indexSize, final boolean indexUpdated, final boolean indexDuplicated, final String repositoryId, final String repositoryName, final String repositoryCountry, final String hiid, final String indexDate) {
		this.indexId = indexId;
		this.indexSize = indexSize;
		this.indexUpdated = indexUpdated;
		this.indexDuplicated = indexDuplicated;
		this.repositoryId = repositoryId;
		this.repositoryName = repositoryName;
		this.repositoryCountry = repositoryCountry;
		this.hiid = hiid;
		this.indexDate = indexDate;
	}

	public String getHiid() {
		return hiid;
	}

	public void setHiid(final String hiid) {
		this.hiid = hiid;
	}

	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(final String indexId) {
		this.indexId = indexId;
	}

	public int getIndexSize() {
		return indexSize;
	}

	public void setIndexSize(final int indexSize) {
		this.indexSize = indexSize;
	}

	public boolean isIndexUpdated() {
		return indexUpdated;
	}

	public void setIndexUpdated(final boolean indexUpdated) {
		this.indexUpdated = indexUpdated;
	}

	public String getRepositoryCountry() {
		return repositoryCountry;
	}

	public void setRepositoryCountry(final String repositoryCountry) {
		this.repositoryCountry = repositoryCountry;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(final String repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(final String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public boolean isIndexDuplicated() {
		return indexDuplicated;
	}

	public void setIndexDuplicated(final boolean indexDuplicated) {
		this.indexDuplicated = indexDuplicated;
	}

	public String getIndexDate() {
		return indexDate;
	}

	public void setIndexDate(final String indexDate) {
		this.indexDate = indexDate;
	}

}
