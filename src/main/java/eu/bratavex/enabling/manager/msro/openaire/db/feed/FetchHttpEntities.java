/*
 * Reads an XML document from the location in the "accessInfoPackage" environment attribute and
 * exposes it to later workflow nodes as an iterable result set, completing the token on the
 * default arc. The URL's protocol decides how the stream is opened: a classpath resource, a local
 * file, or an HTTP GET. The stream is parsed on the configured element, and the result set's
 * endpoint reference is stored in "dataSource". An exception at any step sends the token to failed
 * instead.
 */
package eu.bratavex.enabling.manager.msro.openaire.db.feed;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.resultset.IterableResultSetFactory;
import eu.bratavex.miscutils.iterators.xml.IterableXmlParser;
import eu.bratavex.workflow.AbstractJobNode;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.net.URL;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.springframework.beans.factory.annotation.Required;

public class FetchHttpEntities extends AbstractJobNode {

	private IterableResultSetFactory iterableResultSetFactory;
	
	private String element;
	
	/**
	 * Constant names must match URL.getProtocol() exactly, because valueOf throws
	 * IllegalArgumentException for any other protocol such as "https", and that exception fails
	 * the node.
	 */
	private enum Protocols {
		http, file, classpath
	}
	
	@Override
	public void execute(final Engine engine, final NodeToken token) {
		
		try {
			final URL url = new URL(token.getFullEnv().getAttribute("accessInfoPackage"));
			BufferedInputStream bis = null;
			switch (Protocols.valueOf(url.getProtocol())) {
			case classpath:
				bis = new BufferedInputStream(getClass().getResourceAsStream(url.getPath()));
				break;
			case file:
				bis = new BufferedInputStream(new FileInputStream(url.getPath()));
				break;
			case http:
				final HttpClient client = new HttpClient();
				final HttpMethod method = new GetMethod(url.toString());
				final int responseCode = client.executeMethod(method);
				// Only status 200 is accepted. The connection is released before throwing because
				// the response body will never be read.
				if (HttpStatus.SC_OK != responseCode) {
					method.releaseConnection();
					throw new HttpException("got http status " + responseCode + " while getting opendoar repositories from url: " + url);
				}
				bis = new BufferedInputStream(method.getResponseBodyAsStream());
				break;
			default:
				break;
			}
			
			// The parser gets the configured element name and the opened stream. The factory
			// returns the endpoint reference of the result set built over it.
			final W3CEndpointReference epr = getIterableResultSetFactory().createIterableResultSet(new IterableXmlParser( getElement(), bis));
			
			token.getEnv().setAttribute("dataSource", "dnet://EPR/" + URIUtil.encodePath(epr.toString()));
			
            engine.complete(token, Arc.DEFAULT_ARC);
           
		} catch (Exception e) {
            failed( engine, token, e );    			
		}
	}

	public String getElement() {
		return element;
	}

	@Required
	public void setElement(final String element) {
		this.element = element;
	}

	public IterableResultSetFactory getIterableResultSetFactory() {
		return iterableResultSetFactory;
	}

	@Required
	public void setIterableResultSetFactory(final IterableResultSetFactory iterableResultSetFactory) {
		this.iterableResultSetFactory = iterableResultSetFactory;
	}

}
