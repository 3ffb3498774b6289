package eu.bratavex.data.information;

/**
 * Writes the data source descriptor of a metadata store.
 */
public class MDStoreDataSinkSourceDescriptorGenerator {

	public static final String PREFIX = "dnet://MDStore/";

	/**
	 * @return dnet://MDStore/&lt;mdId&gt;
	 */
	public String generateDataSourceDescriptor(final String mdId) {
		return PREFIX + mdId;
	}
}
