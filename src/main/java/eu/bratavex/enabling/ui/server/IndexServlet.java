/*
 * Answers GWT index queries by combining an optional repository id and optional CQL into one
 * query, sending it to the index service at the address the caller gives, and reading up to 20
 * records from the returned result set. Each XML record becomes one HTML string, and the records
 * are separated by rule lines. A new index stub is built for each call, while one parser serves
 * all requests. Failures are returned as an error entry in the list instead of being thrown.
 */
package eu.bratavex.enabling.ui.server;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import eu.bratavex.data.index.IIndexService;
import eu.bratavex.enabling.resultset.rmi.ResultSetService;
import eu.bratavex.enabling.tools.ServiceResolver;
import eu.bratavex.enabling.ui.common.services.IndexService;
import eu.bratavex.enabling.ui.common.services.MyGwtException;
import eu.bratavex.soap.cxf.StandaloneCxfEndpointReferenceBuilder;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Required;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The Class IndexServlet, implementation of the RPC index finder service.
 */
public class IndexServlet extends RemoteServiceServlet implements IndexService {

	/**
	 * Eclipse Generated
	 */
	private static final long serialVersionUID = -8554657170441123280L;

	/** The service resolver utility. */
    private ServiceResolver serviceResolver;

    /**
     * Shared by all requests, so every read is done inside a synchronized block on this object.
     */
    private SAXReader reader = new SAXReader();

    {
        // external entities are never resolved
        reader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(final String publicId, final String systemId) {
                // Every external entity, such as a DTD reference, is read as empty text, so
                // parsing never fetches anything.
                return new InputSource(new StringReader(""));
            }
        });
    }
    
    @Resource private StandaloneCxfEndpointReferenceBuilder eprBuilder;

    /**
     * Metadata format passed to indexLookup. It is injected, and the setter is marked as required.
     */
    private String mdFormat;
    
    
	/**
	 * Gets the service resolver utility.
	 *
	 * @return Service Resolver utility
	 */
	public ServiceResolver getServiceResolver() {
		return serviceResolver;
	}

	/**
	 * Sets the service resolver utility.
	 * 
	 * @param serviceResolver Service Resolver utility
	 */
	@Required
	public void setServiceResolver(final ServiceResolver serviceResolver) {
		this.serviceResolver = serviceResolver;
	}

	@Override
	public List<String> executeQueryCQL(final String indexURL, final String repoId, final String cql) throws MyGwtException {

        final List<String> res = new ArrayList<String>();

        // Example: repoId "r1" and cql "title=x" give (repositoryId="r1") AND (title=x). If both
        // are empty, the fixed default query is used.
        String query = "";
		if ((repoId != null) && (repoId.length() > 0)) {
            query = "(repositoryId=\"" + repoId+"\")";
		}
		if ((cql != null) && (cql.length() > 0)) {
			if (query.length() > 0) query += " AND ";
            query += "(" + cql + ")";
        }
        if (query.length() == 0)
            query = "CobjTypology=Textual";


        final IIndexService index = getIndexStub(indexURL);

        if (index != null)
        {
            try {
                final W3CEndpointReference epr = index.indexLookup("all", query, mdFormat,"index");
                ResultSetService resultset = serviceResolver.getService(ResultSetService.class, epr);
                String rsId = serviceResolver.getResourceIdentifier(epr);
                int total = resultset.getNumberOfElements(rsId);

                res.add("<b>Total of elements:</b> " + total);
                res.add("<hr>");

                // The first line still shows the full count, but only the first 20 records are
                // fetched.
                if (total > 20)
                    total = 20;

                // no page to ask for: an empty list comes back over SOAP as null
                if (total > 0)
                for(String elem: resultset.getResult(rsId, 1, total, "WAITING"))
                {
                    // the parser is shared by the requests, and parses one record at a time
                    synchronized (reader) {
                        res.add(calculateResponseElement(reader.read(new StringReader(elem)).getRootElement()));
                    }
                    res.add("<hr>");
                }
            } catch (Exception e) {
                // A failure partway through the records keeps the lines already added and appends
                // the error after them.
                res.add("<b>ERROR:</b> " + e.getMessage());
            }
        } else {
            res.add("<b>ERROR:</b> Invalid index");
        }



        return res;
    }

    /**
     * Returns a stub with the right address.
     * @param address the index service address
     * @return the index service stub
     */
    private IIndexService getIndexStub(String address)
    {
        // The endpoint reference has the given address and the address plus "?wsdl" as its WSDL
        // location. Every other argument is null.
        W3CEndpointReference epr = eprBuilder.getEndpointReference(address, null, null, address + "?wsdl", null, null );
        return serviceResolver.getService(IIndexService.class, epr);
    }

    /**
     * Works recursively: an element with no child elements gives its name in bold and its escaped
     * text, and any other element joins its children's output in document order. Example:
     * <r><a>x</a><b><c>y</c></b></r> gives "<b>a:</b> x<br><b>c:</b> y<br>".
     */
    private String calculateResponseElement(final Element e) {
        String res = "";
        List<?> list = e.selectNodes("./*");
        if (list.isEmpty()) {
            res = "<b>" +e.getName() + ":</b> "  + SafeHtmlUtils.htmlEscape(e.getText()) + "<br>";
        } else
            for(Object o: list) {
                res += calculateResponseElement((Element) o);
            }
        return res;
    }
    

    
    public String getMdFormat() {
		return mdFormat;
	}
    
    @Required
	public void setMdFormat(final String mdFormat) {
		this.mdFormat = mdFormat;
	}
}
