/*
 * A workflow node that finds the repository service owning an MDStore, writes its identifier to
 * the token environment as repositoryId and completes on the default arc. The MDStore id comes
 * from mdId in the full environment; if that is absent, the source/sink resolver derives it from
 * the dataSource descriptor. A lookup error fails the node.
 */
package eu.bratavex.enabling.manager.msro.openaire.db.feed;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.manager.msro.tools.SourceSinkResolver;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

import javax.annotation.Resource;

public class FindRepositoryFromMDStoreJob extends AbstractJobNode {

	private ServiceLocator<ISLookUpService> lookupLocator;

	@Resource
	private SourceSinkResolver sourceSinkResolver;

	@Override
	public void execute(final Engine engine, final NodeToken token) {

		final String mdId = findMdId(token);

		// Matches profiles whose MDSTORE_DS_IDENTIFIER equals the id or whose DATA_SINK text
		// contains it, and returns their REPOSITORY_SERVICE_IDENTIFIER text.
		final String query = "//RESOURCE_PROFILE[.//MDSTORE_DS_IDENTIFIER='" + mdId + "' or contains(.//DATA_SINK, '" + mdId + "')]//REPOSITORY_SERVICE_IDENTIFIER/text()";

		try {
			final String repId = lookupLocator.getService().getResourceProfileByQuery(query);
			token.getEnv().setAttribute("repositoryId", repId);
			engine.complete(token, Arc.DEFAULT_ARC);
		} catch (ISLookUpException e) {
			failed(engine, token, e);
		}
	}

	private String findMdId(final NodeToken token) {
		final String mdId = token.getFullEnv().getAttribute("mdId");

		// An explicit mdId takes priority over the descriptor.
		if (mdId != null) return mdId;

		final String descriptor = token.getFullEnv().getAttribute("dataSource");

		return sourceSinkResolver.getSourceMdId(descriptor);
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

}
