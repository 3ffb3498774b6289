/*
 * Turns a descriptor string into a DataSource whose retrieve gives the endpoint reference of a
 * result set. An EPR descriptor is decoded and parsed at once, so a malformed one fails in resolve
 * and every retrieve returns the same parsed reference. For an MDStore descriptor only the id is
 * read in resolve, and the metadata-store service is asked on each retrieve. The MDStore branch
 * needs setMdStoreServiceLocator to have been called first.
 */
package eu.bratavex.data.information;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

import eu.bratavex.data.mdstore.IMDStoreService;
import eu.bratavex.enabling.manager.msro.wf.SinkSourceParser;
import eu.bratavex.enabling.tools.ServiceLocator;

/**
 * Resolves data source descriptors into the endpoint reference of the result set of their
 * records: dnet://EPR/&lt;path-encoded endpoint reference&gt; names it, the records of
 * dnet://MDStore/&lt;id&gt; are delivered by the metadata-store service.
 */
public class EPRDataSourceResolverImpl implements DataSourceResolver {

	private static final String EPR_PREFIX = "dnet://EPR/";

	private ServiceLocator<IMDStoreService> mdStoreServiceLocator;

	@Override
	public DataSource resolve(final String descriptor) throws DataSinkSourceException {
		if (descriptor == null) throw new DataSinkSourceException("no data source");
		if (descriptor.startsWith(EPR_PREFIX)) {
			final W3CEndpointReference epr;
			try {
				epr = new W3CEndpointReference(new StreamSource(new StringReader(URIUtil.decode(descriptor.substring(EPR_PREFIX.length())))));
			} catch (final URIException | IllegalArgumentException e) {
				throw new DataSinkSourceException("cannot read the endpoint reference of " + descriptor, e);
			}
			// The reference is parsed once and captured here, so retrieve never fails for this
			// kind of source.
			return () -> epr;
		}
		// Without a locator, an MDStore descriptor is not served and falls through to the
		// unknown-source exception below.
		if (descriptor.startsWith(MDStoreDataSinkSourceDescriptorGenerator.PREFIX) && mdStoreServiceLocator != null) {
			final String mdId = new SinkSourceParser().getId(descriptor);
			return () -> {
				try {
					// The service is called again on each retrieve, and any runtime failure
					// reaches the caller as the checked exception.
					return mdStoreServiceLocator.getService().deliverMDRecords(mdId);
				} catch (final RuntimeException e) {
					throw new DataSinkSourceException("cannot deliver the records of mdstore " + mdId, e);
				}
			};
		}
		throw new DataSinkSourceException("unknown data source " + descriptor);
	}

	public ServiceLocator<IMDStoreService> getMdStoreServiceLocator() {
		return mdStoreServiceLocator;
	}

	public void setMdStoreServiceLocator(final ServiceLocator<IMDStoreService> mdStoreServiceLocator) {
		this.mdStoreServiceLocator = mdStoreServiceLocator;
	}
}
