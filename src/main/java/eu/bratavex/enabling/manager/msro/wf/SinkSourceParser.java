package eu.bratavex.enabling.manager.msro.wf;

/**
 * Reads data sink and source descriptors of the form dnet://&lt;kind&gt;/&lt;id&gt;[?options].
 */
public class SinkSourceParser {

	/**
	 * @return the identifier in the descriptor, e.g. 123 for dnet://MDStore/123
	 */
	public String getId(final String descriptor) {
		final String path = descriptor.substring(descriptor.indexOf("//") + 2);
		final String id = path.substring(path.indexOf('/') + 1);
		return id.contains("?") ? id.substring(0, id.indexOf('?')) : id;
	}
}
