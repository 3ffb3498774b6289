package eu.bratavex.enabling.resultset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.springframework.beans.factory.annotation.Required;
import org.w3c.dom.Element;

import eu.bratavex.enabling.resultset.rmi.ResultSetException;
import eu.bratavex.enabling.resultset.rmi.ResultSetService;
import eu.bratavex.soap.cxf.StandaloneCxfEndpointReferenceBuilder;

/**
 * The result-set service (eu.bratavex.enabling.resultset.rmi.ResultSetService) of the records of
 * this JVM, in memory. A result set is made in-process over an Iterable of records (register), which is read
 * lazily: records are taken from it as they are asked for and kept; the set is "closed" once the
 * Iterable is exhausted. Its endpoint reference is the service's address with the result set's
 * identifier as the ResourceIdentifier reference parameter.
 */
public class ResultSetServiceImpl implements ResultSetService {

	private static final String NS = "http://www.driver.org";

	private static class ResultSet {

		private final Iterator<String> source;

		private final List<String> records = new ArrayList<String>();

		ResultSet(final Iterable<String> source) {
			this.source = source.iterator();
		}

		synchronized List<String> read(final int to) {
			while ((to < 0 || records.size() < to) && source.hasNext()) {
				records.add(source.next());
			}
			return records;
		}

		synchronized boolean isClosed() {
			return !source.hasNext();
		}
	}

	private final Map<String, ResultSet> resultSets = new ConcurrentHashMap<String, ResultSet>();

	private StandaloneCxfEndpointReferenceBuilder eprBuilder;

	private String address;

	/**
	 * Makes a result set of the records.
	 *
	 * @return its endpoint reference
	 */
	public W3CEndpointReference register(final Iterable<String> records) {
		final String rsId = "rs-" + UUID.randomUUID();
		resultSets.put(rsId, new ResultSet(records));
		try {
			final Element id = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElementNS(NS, "ResourceIdentifier");
			id.setTextContent(rsId);
			final List<Element> params = new ArrayList<Element>();
			params.add(id);
			return eprBuilder.getEndpointReference(address, null, null, address + "?wsdl", params, null);
		} catch (final ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String identify() {
		return "result-set service, " + resultSets.size() + " result sets";
	}

	@Override
	public int getNumberOfElements(final String rsId) throws ResultSetException {
		final ResultSet rs = get(rsId);
		synchronized (rs) {
			return rs.read(-1).size();
		}
	}

	@Override
	public String getRSStatus(final String rsId) throws ResultSetException {
		return get(rsId).isClosed() ? "closed" : "open";
	}

	@Override
	public List<String> getResult(final String rsId, final int fromPosition, final int toPosition, final String requestMode)
			throws ResultSetException {
		final ResultSet rs = get(rsId);
		synchronized (rs) {
			final List<String> records = rs.read(toPosition);
			final int to = Math.min(toPosition, records.size());
			if (fromPosition < 1 || fromPosition > to) return new ArrayList<String>();
			return new ArrayList<String>(records.subList(fromPosition - 1, to));
		}
	}

	private ResultSet get(final String rsId) throws ResultSetException {
		final ResultSet rs = resultSets.get(rsId);
		if (rs == null) throw new ResultSetException("no result set " + rsId);
		return rs;
	}

	@Required
	public void setEprBuilder(final StandaloneCxfEndpointReferenceBuilder eprBuilder) {
		this.eprBuilder = eprBuilder;
	}

	/**
	 * @param address
	 *            where the service answers (as it is published)
	 */
	@Required
	public void setAddress(final String address) {
		this.address = address;
	}
}
