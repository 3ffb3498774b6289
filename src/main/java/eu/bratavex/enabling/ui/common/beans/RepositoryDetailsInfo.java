/*
 * Gathers the data a client needs about one repository into a single GWT RPC serializable bean:
 * descriptive and location data, the aggr, harv and fulltext groups of settings, the formats list
 * of RepositoryMDStoreInfo entries, and a free-form map of extra fields. It is filled either by
 * the 36-argument constructor or by the no-argument constructor followed by setters, and read
 * through getters. No method validates, copies or derives anything. Lists and the map are held by
 * reference, so a caller that changes them after passing them in, or after reading them out,
 * changes this object too.
 */
package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepositoryDetailsInfo implements IsSerializable {

	private String identifier;
	private String name;
	private String englishName;
	private String institution;
	private String baseUrl;
	private int size;
	private String country;
	private String status;
	/**
	 * Kept apart from status; nothing ties the two together, so updating one leaves the other as
	 * it was.
	 */
	private String statusImage;
	/**
	 * Coordinates and time zone are floats, so a fractional offset such as 5.5 fits in timezone;
	 * no range is enforced on any of the three.
	 */
	private float lat;
	private float lng;
	private float timezone;
	private String url;
	private String email;
	private String platform;
	private String icon;
	/**
	 * Held as text; no date parsing or ordering happens in this class.
	 */
	private String lastDate;

	/**
	 * The fields from here to hiid are set only by the constructor or their own setters and are
	 * independent of baseUrl and url above; no URL is derived from another.
	 */
	private String aggrURL;
	private String harvestingURL;
	private String transformatorId;
	private String transformatorUrl;
	private String aggrName;
	private String hiid;

	/**
	 * harvSets is stored as given, so it may be null, empty or hold duplicates, and the bean
	 * treats these cases no differently.
	 */
	private String harvMetadataFormat;
	private String harvProtocol;
	private List<String> harvSets;
	private String harvUsername;
	/**
	 * Like every non-transient field, these credential strings and the full-text ones below are
	 * included whenever GWT RPC serializes the object.
	 */
	private String harvPassword;
	private String harvFilter;

	/**
	 * Full-text settings share the protocol, username, password and filter shape of the harvesting
	 * group but are separate fields, so setting one group leaves the other untouched.
	 */
	private String fulltextProtocol;
	private String fulltextUrl;
	private String fulltextUsername;
	private String fulltextPassword;
	private String fulltextFilter;

	/**
	 * One entry per format of this repository; it stays null for a bean made with the no-argument
	 * constructor until setFormats supplies a list.
	 */
	private List<RepositoryMDStoreInfo> formats;
	/**
	 * Starts as an empty HashMap so a bean made with the no-argument constructor can take entries
	 * straight away. The default HashMap keeps no key order. The full constructor and
	 * setExtraFields replace it with whatever map is passed, null included.
	 */
	private Map<String, String> extraFields = new HashMap<String, String>();

	/**
	 * Needed by GWT RPC to recreate the object; afterwards only extraFields is non-null, every
	 * other reference is null and every number is zero.
	 */
	public RepositoryDetailsInfo() {}

	/**
	 * Arguments follow the order of the field declarations, and long runs of adjacent String
	 * parameters mean a shifted argument still compiles; for example, passing a username where
	 * harvProtocol belongs silently fills the wrong field.
	 */
	public RepositoryDetailsInfo(final String identifier, final String name, final String englishName,
			final String institution, final String baseUrl, final int size, final String country, final String status,
			final String statusImage, final float lat, final float lng, final float timezone, final String url,
			final String email, final String platform, final String icon, final String lastDate, final String aggrURL,
			final String harvestingURL, final String transformatorId, final String transformatorUrl, final String aggrName,
			final String hiid, final String harvMetadataFormat, final String harvProtocol, final List<String> harvSets,
			final String harvUsername, final String harvPassword, final String harvFilter, final String fulltextProtocol,
			final String fulltextUrl, final String fulltextUsername, final String fulltextPassword,
			final String fulltextFilter, final List<RepositoryMDStoreInfo> formats, final Map<String, String> extraFields) {

		this.identifier = identifier;
		this.name = name;
		this.englishName = englishName;
		this.institution = institution;
		this.baseUrl = baseUrl;
		this.size = size;
		this.country = country;
		this.status = status;
		this.statusImage = statusImage;
		this.lat = lat;
		this.lng = lng;
		this.timezone = timezone;
		this.url = url;
		this.email = email;
		this.platform = platform;
		this.icon = icon;
		this.lastDate = lastDate;
		this.aggrURL = aggrURL;
		this.harvestingURL = harvestingURL;
		this.transformatorId = transformatorId;
		this.transformatorUrl = transformatorUrl;
		this.aggrName = aggrName;
		this.hiid = hiid;
		this.harvMetadataFormat = harvMetadataFormat;
		this.harvProtocol = harvProtocol;
		this.harvSets = harvSets;
		this.harvUsername = harvUsername;
		this.harvPassword = harvPassword;
		this.harvFilter = harvFilter;
		this.fulltextProtocol = fulltextProtocol;
		this.fulltextUrl = fulltextUrl;
		this.fulltextUsername = fulltextUsername;
		this.fulltextPassword = fulltextPassword;
		this.fulltextFilter = fulltextFilter;
		this.formats = formats;
		// Overwrites the default empty map, so a null argument leaves extraFields null rather than
		// empty.
		this.extraFields = extraFields;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(final String englishName) {
		this.englishName = englishName;
	}

	public String getInstitution() {
		return institution;
	}

	public void setInstitution(final String institution) {
		this.institution = institution;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(final String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public int getSize() {
		return size;
	}

	public void setSize(final int size) {
		this.size = size;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(final String country) {
		this.country = country;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public String getStatusImage() {
		return statusImage;
	}

	public void setStatusImage(final String statusImage) {
		this.statusImage = statusImage;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(final float lat) {
		this.lat = lat;
	}

	public float getLng() {
		return lng;
	}

	public void setLng(final float lng) {
		this.lng = lng;
	}

	public float getTimezone() {
		return timezone;
	}

	public void setTimezone(final float timezone) {
		this.timezone = timezone;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(final String platform) {
		this.platform = platform;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(final String icon) {
		this.icon = icon;
	}

	public String getLastDate() {
		return lastDate;
	}

	public void setLastDate(final String lastDate) {
		this.lastDate = lastDate;
	}

	public String getAggrURL() {
		return aggrURL;
	}

	public void setAggrURL(final String aggrURL) {
		this.aggrURL = aggrURL;
	}

	public String getHarvestingURL() {
		return harvestingURL;
	}

	public void setHarvestingURL(final String harvestingURL) {
		this.harvestingURL = harvestingURL;
	}

	public String getTransformatorId() {
		return transformatorId;
	}

	public void setTransformatorId(final String transformatorId) {
		this.transformatorId = transformatorId;
	}

	public String getTransformatorUrl() {
		return transformatorUrl;
	}

	public void setTransformatorUrl(final String transformatorUrl) {
		this.transformatorUrl = transformatorUrl;
	}

	public String getAggrName() {
		return aggrName;
	}

	public void setAggrName(final String aggrName) {
		this.aggrName = aggrName;
	}

	public String getHiid() {
		return hiid;
	}

	public void setHiid(final String hiid) {
		this.hiid = hiid;
	}

	public String getHarvMetadataFormat() {
		return harvMetadataFormat;
	}

	public void setHarvMetadataFormat(final String harvMetadataFormat) {
		this.harvMetadataFormat = harvMetadataFormat;
	}

	public String getHarvProtocol() {
		return harvProtocol;
	}

	public void setHarvProtocol(final String harvProtocol) {
		this.harvProtocol = harvProtocol;
	}

	public List<String> getHarvSets() {
		return harvSets;
	}

	public void setHarvSets(final List<String> harvSets) {
		this.harvSets = harvSets;
	}

	public String getHarvUsername() {
		return harvUsername;
	}

	public void setHarvUsername(final String harvUsername) {
		this.harvUsername = harvUsername;
	}

	public String getHarvPassword() {
		return harvPassword;
	}

	public void setHarvPassword(final String harvPassword) {
		this.harvPassword = harvPassword;
	}

	public String getHarvFilter() {
		return harvFilter;
	}

	public void setHarvFilter(final String harvFilter) {
		this.harvFilter = harvFilter;
	}

	public String getFulltextProtocol() {
		return fulltextProtocol;
	}

	public void setFulltextProtocol(final String fulltextProtocol) {
		this.fulltextProtocol = fulltextProtocol;
	}

	public String getFulltextUrl() {
		return fulltextUrl;
	}

	public void setFulltextUrl(final String fulltextUrl) {
		this.fulltextUrl = fulltextUrl;
	}

	public String getFulltextUsername() {
		return fulltextUsername;
	}

	public void setFulltextUsername(final String fulltextUsername) {
		this.fulltextUsername = fulltextUsername;
	}

	public String getFulltextPassword() {
		return fulltextPassword;
	}

	public void setFulltextPassword(final String fulltextPassword) {
		this.fulltextPassword = fulltextPassword;
	}

	public String getFulltextFilter() {
		return fulltextFilter;
	}

	public void setFulltextFilter(final String fulltextFilter) {
		this.fulltextFilter = fulltextFilter;
	}

	public List<RepositoryMDStoreInfo> getFormats() {
		return formats;
	}

	public void setFormats(final List<RepositoryMDStoreInfo> formats) {
		this.formats = formats;
	}

	public Map<String, String> getExtraFields() {
		return extraFields;
	}

	/**
	 * Replaces the whole map; entries from the previous map are not merged in.
	 */
	public void setExtraFields(final Map<String, String> extraFields) {
		this.extraFields = extraFields;
	}

}
