package eu.bratavex.enabling.manager.msro.espas;

/**
 * A data provider whose status is checked: its namespace (the id) and the URL that must answer.
 */
class DataProvider {

	private final String id;

	private final String url;

	public DataProvider(final String id, final String url) {
		this.id = id;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}
}
