/*
 * builds a blackboard FEED job that refreshes an index from an mdstore's records. locateService
 * finds the index service whose RESOURCE_URI matches that of the profile named by the token's id
 * attribute. prepareJob resolves the dataSource attribute to an mdstore result set, and
 * prepareForIndexing wraps it twice. First comes a mapped result set applying an XSLT generated
 * from the format's LAYOUT definition, then a counting result set. The final endpoint reference is
 * base64 encoded into the job together with feeding_type and the index id.
 */
package eu.bratavex.enabling.manager.msro.wf;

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

	private static final Log log = LogFactory.getLog(RefreshIndexJob.class);
	
	private ServiceLocator<ISLookUpService> lookupLocator;
	
	/**
	 * injected by bean name cxfEndpointReferenceBuilder.
	 */
	@Resource(name="cxfEndpointReferenceBuilder")
	private CxfEndpointReferenceBuilder eprBuilder;
	
	private XSLTMappedResultSetFactory xsltRSFactory;
	
	private CountingResultSetFactory countingRSFactory;
	
	private DataSourceResolver dataSourceResolver;
	
	/**
	 * stylesheet applied to a format's LAYOUT element; its output is the XSLT that the mapped
	 * result set runs on each record.
	 */
	private org.springframework.core.io.Resource layoutToRecordStylesheet;
	
	/**
	 * value sent as the feeding_type job parameter; defaults to REFRESH.
	 */
	private String feedingType = "REFRESH";
	
	@Override
	protected String locateService(NodeToken token) {
		String indexId = token.getEnv().getAttribute("id");
		
		// selects profiles of type IndexServiceResourceType whose RESOURCE_URI equals the
		// RESOURCE_URI of the profile identified by indexId, and returns their identifier. The id
		// is quote-escaped because it sits inside a single-quoted literal.
		String query = "//RESOURCE_PROFILE["
				+ ".//RESOURCE_TYPE/@value = 'IndexServiceResourceType' and "
				+ ".//RESOURCE_URI/@value = //RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = '" + escapeQuotes(indexId) + "']//RESOURCE_URI/@value"
				+"]//RESOURCE_IDENTIFIER/@value/string()";
		try {
			return lookupLocator.getService().getResourceProfileByQuery(query);
		} catch (ISLookUpException e) {
			// a lookup failure yields null rather than an exception.
			return null;
		}
	}
	
	@Override
	protected void prepareJob(BlackboardJob job, NodeToken token) {		
		// the index id comes from the token's own env, while dataSource, format and layout below
		// are read from the full env.
		String indexId = token.getEnv().getAttribute("id");		
		try {
			// the resolver returns a source whose retrieve gives the endpoint reference of the
			// mdstore result set to be fed.
			W3CEndpointReference mdStoreRsetEpr = dataSourceResolver.resolve(token.getFullEnv().getAttribute("dataSource")).retrieve();
			
			// prepare appropriate resultset to feed the index (format/layout)
			String format = token.getFullEnv().getAttribute("format");
			String layout = token.getFullEnv().getAttribute("layout");			
			W3CEndpointReference rsetEpr = prepareForIndexing(mdStoreRsetEpr, format, layout);
	
			log.info("preparing index feeding: " + indexId);
			// the base preparation runs before action and parameters are set, so these values
			// override anything it puts under the same keys.
			super.prepareJob(job, token);
			job.setAction("FEED");
			job.getParameters().put("feeding_type", feedingType);
			// the endpoint reference's string form is turned into US-ASCII bytes and base64
			// encoded. The encoded bytes are all ASCII, so reading them back as US-ASCII gives the
			// exact base64 text.
			job.getParameters().put("resultset_epr", new String(Base64.encodeBase64(rsetEpr.toString().getBytes("US-ASCII")), "US-ASCII"));
			job.getParameters().put("id", indexId);
		} catch (ISLookUpException e) {
			log.fatal("problem looking up mdstore address during index feed", e);
			throw new IllegalStateException(e);
		} catch (DataSinkSourceException e) {
			log.fatal("problem fetching mdstore stuff during index feed", e);
			throw new IllegalStateException("problem fetching mdstore content during index feed", e);
		} 
		catch (UnsupportedEncodingException e) {
			// caught ahead of IOException because it is a subclass of it; a later position would
			// never be reached and would not compile.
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
	 * compiles the layout-to-record stylesheet and runs it on the LAYOUT element of the given
	 * format and layout, with format passed as a parameter. The resulting DOM is itself an XSLT,
	 * which the mapped result set applies to every mdstore record. The mapped set is then wrapped
	 * by the counting factory, whose endpoint reference is returned.
	 */
	protected W3CEndpointReference prepareForIndexing(W3CEndpointReference mdStoreRsetEpr, String format, String layout) throws ISLookUpException, IOException, TransformerException {
	
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer layoutTransformer;
		// try-with-resources closes the stylesheet stream as soon as the transformer is compiled,
		// even if compilation fails.
		try (InputStream in = layoutToRecordStylesheet.getInputStream()) {
			layoutTransformer = factory.newTransformer(new StreamSource(in));
		}
		DOMResult layoutToXsltXslt = new DOMResult();
		
		layoutTransformer.setParameter("format", format);
		// the layout source is fetched from the lookup service as a string and read through a
		// StringReader; the output stays a DOM, so it can be used as a DOMSource without
		// reparsing.
		layoutTransformer.transform(new StreamSource(new StringReader(getLayoutSource(format, layout))), layoutToXsltXslt);
		
		// only serialises the generated stylesheet when debug logging is on.
		dumpXslt(factory, layoutToXsltXslt);
		
		W3CEndpointReference xsltMapped = xsltRSFactory.createMappedResultSet(mdStoreRsetEpr, new DOMSource(layoutToXsltXslt.getNode()), "dynamic layout xslt for " + format + ", " + layout);
		return countingRSFactory.createCountingResultSet(xsltMapped);
		
	}

	private String getLayoutSource(String format, String layout) throws ISLookUpDocumentNotFoundException, ISLookUpException {
		// a format profile is matched on its NAME and a LAYOUT child on its name attribute, with
		// both values quote-escaped for their single-quoted literals.
		return lookupLocator.getService().getResourceProfileByQuery("collection('')//RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'MDFormatDSResourceType' and .//NAME='" + escapeQuotes(format) + "']//LAYOUT[@name='" + escapeQuotes(layout) + "']");
	}

	// doubles single quotes so the value stays inside a quoted query string literal
	private static String escapeQuotes(String value) {
		// for example it's becomes it''s; a null value stays null and so appears in the query as
		// the text null.
		return value == null ? null : value.replace("'", "''");
	}

	private void dumpXslt(TransformerFactory factory, DOMResult layoutToXsltXslt) throws TransformerConfigurationException, TransformerException {
		if (log.isDebugEnabled()) {
			StringWriter buffer = new StringWriter();
			// newTransformer with no stylesheet is the identity transform, which here just writes
			// the DOM out as text.
			factory.newTransformer().transform(new DOMSource(layoutToXsltXslt.getNode()), new StreamResult(buffer));
			log.debug(buffer.toString());
		}
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	@Required
	public void setLookupLocator(ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	public CxfEndpointReferenceBuilder getEprBuilder() {
		return eprBuilder;
	}

	public void setEprBuilder(CxfEndpointReferenceBuilder eprBuilder) {
		this.eprBuilder = eprBuilder;
	}

	public XSLTMappedResultSetFactory getXsltRSFactory() {
		return xsltRSFactory;
	}

	@Required
	public void setXsltRSFactory(XSLTMappedResultSetFactory xsltRSFactory) {
		this.xsltRSFactory = xsltRSFactory;
	}

	public DataSourceResolver getDataSourceResolver() {
		return dataSourceResolver;
	}

	public void setDataSourceResolver(DataSourceResolver dataSourceResolver) {
		this.dataSourceResolver = dataSourceResolver;
	}

	public org.springframework.core.io.Resource getLayoutToRecordStylesheet() {
		return layoutToRecordStylesheet;
	}

	@Required
	public void setLayoutToRecordStylesheet(org.springframework.core.io.Resource layoutToRecordStylesheet) {
		this.layoutToRecordStylesheet = layoutToRecordStylesheet;
	}

	public CountingResultSetFactory getCountingRSFactory() {
		return countingRSFactory;
	}

	@Required
	public void setCountingRSFactory(CountingResultSetFactory countingRSFactory) {
		this.countingRSFactory = countingRSFactory;
	}

	public String getFeedingType() {
		return feedingType;
	}

	public void setFeedingType(String feedingType) {
		this.feedingType = feedingType;
	}

}
