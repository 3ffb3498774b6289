package eu.bratavex.enabling.manager.msro.hope.thumbnails;

import org.apache.solr.client.solrj.beans.Field;

/**
 * Thumbnail info definition, mirroring solr schema: source url (as derivative2) and generated thumbnail url (as derivative3url).
 */
public class ThumbnailInfo {
	
	@Field("derivative2")
	private String inputURL;
	
	@Field("derivative3url")
	private String thumbnailURL;

	public String getInputURL() {
		return inputURL;
	}

	public void setInputURL(String inputURl) {
		this.inputURL = inputURl;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}
	
	public ThumbnailInfo() {}
	
	public ThumbnailInfo(String inputURl, String thumbnailURL) {
		this.inputURL = inputURl;
		this.thumbnailURL = thumbnailURL;
	}

}
