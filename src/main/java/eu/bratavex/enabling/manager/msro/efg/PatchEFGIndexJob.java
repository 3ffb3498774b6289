/*
 * Prepares an incremental FEED job for an index whose records come from patches: patch profiles
 * from the dataSourcePatches source are mapped through ApplyPatch against the mdstore named by
 * mdId, converted for indexing with the process format and layout, and the resulting endpoint is
 * sent Base64-encoded. The mdId, format and layout names match those
 * AbstractReindexEFGNotificationHandler sets on the process environment. Every checked failure is
 * rethrown as IllegalStateException.
 */
package eu.bratavex.enabling.manager.msro.efg;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.data.information.DataSinkSourceException;
import eu.bratavex.data.mdstore.IMDStoreService;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.manager.msro.wf.RefreshIndexJob;
import eu.bratavex.enabling.resultset.MappedResultSetFactory;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Namespace;
import org.springframework.beans.factory.annotation.Required;

/**
 * This job launches the Patching of an EFG Index.
 *
 */
public class PatchEFGIndexJob extends RefreshIndexJob {


	/** The mapped result set factory. */
	private MappedResultSetFactory mappedResultSetFactory;

	/** The Constant log. */
	private static final Log log = LogFactory.getLog(PatchEFGIndexJob.class);

	/** The Constant EFG_NS. */
	private static final Namespace EFG_NS = new Namespace("efg", "http://www.europeanfilmgateway.eu/efg");

	/** The md store service locator. */
	private ServiceLocator<IMDStoreService> mdStoreServiceLocator;

	/* (non-Javadoc)
	 * @see eu.bratavex.enabling.manager.msro.wf.RefreshIndexJob#prepareJob(eu.bratavex.enabling.tools.blackboard.BlackboardJob, com.googlecode.sarasvati.NodeToken)
	 */
	@Override
	protected void prepareJob(BlackboardJob job, NodeToken token) {

		// The index id comes from this node's own environment, while the attributes below come
		// from the full environment.
		String indexId = token.getEnv().getAttribute("id");

		try {
			W3CEndpointReference patchesEpr = getDataSourceResolver().resolve(token.getFullEnv().getAttribute("dataSourcePatches")).retrieve();

			String mdId = token.getFullEnv().getAttribute("mdId");
			String format = token.getFullEnv().getAttribute("format");
			String layout = token.getFullEnv().getAttribute("layout");

			// The patches endpoint is replaced by a mapped one in which each patch profile becomes
			// the patched record, or the placeholder record when applying it fails; EFG_NS makes
			// elements added by VERIFYNODE patches efg-namespaced.
			patchesEpr = mappedResultSetFactory.createMappedResultSet(patchesEpr, new ApplyPatch(mdStoreServiceLocator.getService(), mdId, EFG_NS));

			W3CEndpointReference rsetEpr = prepareForIndexing(patchesEpr, format, layout);

			log.info("PATCHING index : " + indexId);
			// The parent's preparation runs only after the result set is built, so a failure above
			// aborts before the job is touched; the action and parameters below are set after it.
			super.prepareJob(job, token);

			job.setAction("FEED");

			job.getParameters().put("feeding_type", "INCREMENTAL");
			// Example: an endpoint string of <a/> becomes the ASCII bytes 3C 61 2F 3E and is sent
			// as PGEvPg==; characters outside ASCII would turn into question marks before
			// encoding.
			job.getParameters().put("resultset_epr", new String(Base64.encodeBase64(rsetEpr.toString().getBytes("US-ASCII")), "US-ASCII"));
			job.getParameters().put("id", indexId);

		} catch (ISLookUpException e) {
			log.fatal("problem looking up mdstore address during index feed", e);
			throw new IllegalStateException(e);
		} catch (DataSinkSourceException e) {
			log.fatal("problem fetching mdstore stuff during index feed", e);
			throw new IllegalStateException("problem fetching mdstore content during index feed", e);
		} catch (UnsupportedEncodingException e) {
			// This catch must come before the IOException one, since UnsupportedEncodingException
			// is a subclass of IOException and Java rejects a later catch of it as unreachable.
			log.fatal("encoding problem in base64", e);
			throw new IllegalStateException("encoding problem in base64", e);
		} catch (IOException e) {
			log.fatal("problem loading xslt", e);
			throw new IllegalStateException("problem loading xslt", e);
		} catch (TransformerFactoryConfigurationError e) {
			throw new IllegalStateException("problem creating xslt transformer", e);
		} catch (TransformerException e) {
			throw new IllegalStateException("problem creating xslt", e);
		}

	}
	
	/**
	 * Gets the mapped result set factory.
	 *
	 * @return the mappedResultSetFactory
	 */
	public MappedResultSetFactory getMappedResultSetFactory() {
		return mappedResultSetFactory;
	}
	
	/**
	 * Sets the mapped result set factory.
	 *
	 * @param mappedResultSetFactory the mappedResultSetFactory to set
	 */
	@Required
	public void setMappedResultSetFactory(MappedResultSetFactory mappedResultSetFactory) {
		this.mappedResultSetFactory = mappedResultSetFactory;
	}

	/**
	 * Gets the mdstore service locator.
	 *
	 * @return the mdStoreServiceLocator
	 */
	public ServiceLocator<IMDStoreService> getMdStoreServiceLocator() {
		return mdStoreServiceLocator;
	}

	/**
	 * Sets the mdstore service locator.
	 *
	 * @param mdStoreServiceLocator the mdStoreServiceLocator to set
	 */
	@Required
	public void setMdStoreServiceLocator(ServiceLocator<IMDStoreService> mdStoreServiceLocator) {
		// @Required makes Spring reject the bean definition when this property is not set.
		this.mdStoreServiceLocator = mdStoreServiceLocator;
	}
}
