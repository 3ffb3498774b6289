package eu.bratavex.enabling.manager.msro.tools;

import eu.bratavex.data.information.MDStoreDataSinkSourceDescriptorGenerator;
import eu.bratavex.enabling.manager.msro.wf.SinkSourceParser;

/**
 * Tells which metadata store a data source descriptor reads.
 */
public class SourceSinkResolver {

	/**
	 * @return the metadata store identifier of a dnet://MDStore/&lt;id&gt; descriptor, null for
	 *         any other
	 */
	public String getSourceMdId(final String descriptor) {
		if (descriptor == null || !descriptor.startsWith(MDStoreDataSinkSourceDescriptorGenerator.PREFIX)) return null;
		return new SinkSourceParser().getId(descriptor);
	}
}
