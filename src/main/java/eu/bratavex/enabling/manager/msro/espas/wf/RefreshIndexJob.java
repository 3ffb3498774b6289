/*
 * Builds a FEED blackboard job for an index service from the workflow token's environment.
 * prepareJob resolves the data source's result-set endpoint, then prepareForIndexing turns the
 * format's layout into an XSLT and wraps that endpoint in a mapped result set and then a counting
 * one. The job carries the feeding type, the Base64 of the counting endpoint and the index id.
 * locateService finds the index service that serves a given index, and getLayoutSource and
 * locateService both query through the lookup service.
 */
package eu.bratavex.enabling.manager.msro.espas.wf;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.data.information.DataSinkSourceException;
import eu.bratavex.data.information.DataSourceResolver;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpDocumentNotFoundException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.resultset.CountingResultSetFactory;
import eu.bratavex.enabling.resultset.XSLTMappedResultSetFactory;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.soap.cxf.CxfEndpointReferenceBuilder;
import eu.bratavex.workflow.BlackboardJobNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.annotation.Resource;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class RefreshIndexJob extends BlackboardJobNode {

	private static final Log				log							= LogFactory.getLog(RefreshIndexJob.class);

	private ServiceLocator<ISLookUpService>	lookupLocator;

	/**
	 * Injected by bean name rather than through the setter; the setter is still there for explicit
	 * wiring.
	 */
	@Resource(name = "cxfEndpointReferenceBuilder")
	private CxfEndpointReferenceBuilder		eprBuilder;

	private XSLTMappedResultSetFactory		xsltRSFactory;

	private CountingResultSetFactory		countingRSFactory;

	private DataSourceResolver				dataSourceResolver;

	/**
	 * Stylesheet that turns a layout definition into another stylesheet, which prepareForIndexing
	 * then applies to each record.
	 */
	private org.springframework.core.io.Resource	layoutToRecordStylesheet;

	/**
	 * Returns the identifier of the IndexServiceResourceType profile whose RESOURCE_URI matches
	 * the URI of the profile with the token's id. A lookup failure yields null instead of an
	 * exception.
	 */
	protected String locateService(final NodeToken token) {
		final String indexId = token.getEnv().getAttribute("id");
		// For id "abc", the inner predicate picks the profile identified as abc and takes its
		// RESOURCE_URI, and the outer predicate keeps index service profiles with that same URI.
		// The id is quote-escaped before being spliced into the string literal.
		final String query =
				"//RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'IndexServiceResourceType' and .//RESOURCE_URI/@value = //RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = '" +
						escapeQuotes(indexId) + "']//RESOURCE_URI/@value]//RESOURCE_IDENTIFIER/@value/string()";
		try {
			return this.lookupLocator.getService().getResourceProfileByQuery(query);
		} catch (final ISLookUpException e) {
			return null;
		}
	}

	@Override
	protected void prepareJob(final BlackboardJob job, final NodeToken token) {
		final String indexId = token.getEnv().getAttribute("id");

		try {
			// find epr to mdstore GRS endpoint, headers indicate data format and layout
			final W3CEndpointReference mdStoreRsetEpr = this.dataSourceResolver.resolve(token.getFullEnv().getAttribute("dataSource")).retrieve();

			final String format = token.getFullEnv().getAttribute("format");
			final String layout = token.getFullEnv().getAttribute("layout");
			final String feedingType = token.getFullEnv().getAttribute("feedingType");

			// need to perform the mappings, and count how many records there where in the ResultSet
			final W3CEndpointReference rsetEpr = prepareForIndexing(mdStoreRsetEpr, format, layout);

			log.info("preparing index feeding: " + indexId);

			// Action and parameters are set after the parent call, so these puts replace any same
			// keys it may have added.
			super.prepareJob(job, token);

			job.setAction("FEED");

			// pass parameters to the service: full/inc feeding and the EPR to the ResultSet obtained from mdstore
			job.getParameters().put("feeding_type", feedingType);
			// The endpoint reference's XML form is encoded as US-ASCII bytes and Base64-encoded,
			// so it travels as a single plain parameter value.
			job.getParameters().put("resultset_epr", new String(Base64.encodeBase64(rsetEpr.toString().getBytes("US-ASCII")), "US-ASCII"));
			job.getParameters().put("id", indexId);
		} catch (final ISLookUpException e) {
			log.fatal("problem looking up mdstore address during index feed", e);
			throw new IllegalStateException(e);
		} catch (final DataSinkSourceException e) {
			log.fatal("problem fetching mdstore stuff during index feed", e);
			throw new IllegalStateException("problem fetching mdstore content during index feed", e);
		} catch (final UnsupportedEncodingException e) {
			log.fatal("encoding problem in base64", e);
			throw new IllegalStateException("encoding problem in base64", e);
		} catch (final IOException e) {
			log.fatal("problem loading xslt", e);
			throw new IllegalStateException("problem loading xslt", e);
		} catch (final TransformerFactoryConfigurationError e) {
			throw new IllegalStateException("problem creating xslt transformer", e);
		} catch (final TransformerException e) {
			throw new IllegalStateException("problem creating xslt", e);
		}
	}

	/**
	 * Two-stage XSLT: the layout profile is transformed, with the format as a parameter, into a
	 * stylesheet held as a DOM, and that DOM becomes the mapping for every record of the source
	 * result set. The mapped set is then wrapped so records passing through it are counted.
	 */
	protected W3CEndpointReference prepareForIndexing(final W3CEndpointReference mdStoreRsetEpr, final String format, final String layout)
			throws ISLookUpException, IOException, TransformerException {

		final TransformerFactory factory = TransformerFactory.newInstance();
		// build a tranformer to build a stylesheet
		final Transformer layoutTransformer;
		// newTransformer reads and compiles the whole stylesheet, so the stream can be closed
		// before the transformer is used.
		try (InputStream stylesheet = this.layoutToRecordStylesheet.getInputStream()) {
			layoutTransformer = factory.newTransformer(new StreamSource(stylesheet));
		}

		final DOMResult layoutToXsltXslt = new DOMResult();
		layoutTransformer.setParameter("format", format);
		// The layout XML is fetched fresh from the lookup service on each call, not cached.
		layoutTransformer.transform(new StreamSource(new StringReader(getLayoutSource(format, layout))), layoutToXsltXslt);

		// Only serialises the generated stylesheet when debug logging is on, so it costs nothing
		// otherwise.
		dumpXslt(factory, layoutToXsltXslt);

		// prepare a mapped (intermediate) resultset
		final W3CEndpointReference xsltMapped = this.xsltRSFactory.createMappedResultSet(mdStoreRsetEpr, new DOMSource(
				layoutToXsltXslt.getNode()), "dynamic layout xslt for " + format + ", " + layout);

		// counter to keep track of how many records were transofmed
		return this.countingRSFactory.createCountingResultSet(xsltMapped);
	}

	/**
	 * Selects the LAYOUT element with the given name inside the MDFormatDSResourceType profile
	 * whose NAME equals the format. Both values are escaped so a quote in either cannot end the
	 * literal early.
	 */
	private String getLayoutSource(final String format, final String layout) throws ISLookUpDocumentNotFoundException, ISLookUpException {
		return this.lookupLocator
				.getService()
				.getResourceProfileByQuery(
						"collection('')//RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'MDFormatDSResourceType' and .//NAME='" + escapeQuotes(format) + "']//LAYOUT[@name='" + escapeQuotes(layout) + "']");
	}

	// doubles single quotes so the value stays inside a quoted XQuery string literal
	private static String escapeQuotes(final String value) {
		// For input a'b the result is a''b, which XQuery reads back as a'b. Null passes through
		// unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	private void dumpXslt(final TransformerFactory factory, final DOMResult layoutToXsltXslt) throws TransformerConfigurationException, TransformerException {
		if (log.isDebugEnabled()) {
			final StringWriter buffer = new StringWriter();
			// A factory transformer made without a stylesheet is an identity transform, so this
			// just writes the DOM out as text.
			factory.newTransformer().transform(new DOMSource(layoutToXsltXslt.getNode()), new StreamResult(buffer));
			log.debug(buffer.toString());
		}
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return this.lookupLocator;
	}

	@Required
	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	public CxfEndpointReferenceBuilder getEprBuilder() {
		return this.eprBuilder;
	}

	public void setEprBuilder(final CxfEndpointReferenceBuilder eprBuilder) {
		this.eprBuilder = eprBuilder;
	}

	public XSLTMappedResultSetFactory getXsltRSFactory() {
		return this.xsltRSFactory;
	}

	@Required
	public void setXsltRSFactory(final XSLTMappedResultSetFactory xsltRSFactory) {
		this.xsltRSFactory = xsltRSFactory;
	}

	public DataSourceResolver getDataSourceResolver() {
		return this.dataSourceResolver;
	}

	public void setDataSourceResolver(final DataSourceResolver dataSourceResolver) {
		this.dataSourceResolver = dataSourceResolver;
	}

	public org.springframework.core.io.Resource getLayoutToRecordStylesheet() {
		return this.layoutToRecordStylesheet;
	}

	@Required
	public void setLayoutToRecordStylesheet(final org.springframework.core.io.Resource layoutToRecordStylesheet) {
		this.layoutToRecordStylesheet = layoutToRecordStylesheet;
	}

	public CountingResultSetFactory getCountingRSFactory() {
		return this.countingRSFactory;
	}

	@Required
	public void setCountingRSFactory(final CountingResultSetFactory countingRSFactory) {
		this.countingRSFactory = countingRSFactory;
	}
}
