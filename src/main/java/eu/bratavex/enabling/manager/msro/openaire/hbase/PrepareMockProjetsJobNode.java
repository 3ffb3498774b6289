/*
 * Produces numberOfMockRecords synthetic records on demand from a StringTemplate loaded from
 * mocktemplate. Each record gets its position plus a randomly chosen subject and contract type.
 * The records feed an iterable result set, which is then wrapped in an XSLT-mapped result set
 * using xslt. Only the mapped reference is published as "dataSource" before control passes to the
 * parent's execute. Records are rendered only as the iterator advances, so template loading and
 * its I/O errors happen during that iteration.
 */
package eu.bratavex.enabling.manager.msro.openaire.hbase;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.resultset.IterableResultSetFactory;
import eu.bratavex.enabling.resultset.SizedIterable;
import eu.bratavex.enabling.resultset.XSLTMappedResultSetFactory;
import eu.bratavex.workflow.AbstractJobNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

/**
 * Populate an iterating resultSet with mock project records generated from a template.
 */
public class PrepareMockProjetsJobNode extends AbstractJobNode {

	private Resource xslt;

	private int numberOfMockRecords = 1000;

	private IterableResultSetFactory iterableResultSetFactory;

	private XSLTMappedResultSetFactory xsltMappedResultSetFactory;

	private Resource mocktemplate;

	/**
	 * Loaded lazily by the first generateMock call and reused, after a reset, for every later
	 * record and execution on this node instance.
	 */
	private StringTemplate template;

	private List<String> subjects;

	private List<String> contractTypes;

	@Override
	public void execute(final Engine engine, final NodeToken token) {

		try {

			final W3CEndpointReference iterEpr = getIterableResultSetFactory().createIterableResultSet(new SizedIterable<String>() {

				@Override
				public Iterator<String> iterator() {
					return new Iterator<String>() {

						// Serves as both the stop condition and the position handed to
						// generateMock. Because of the post-increment, 1000 records get positions
						// 0 to 999.
						int count = 0;

						@Override
						public boolean hasNext() {
							return count < getNumberOfElements();
						}

						@Override
						public String next() {
							try {
								return generateMock(count++);
							} catch (final IOException e) {
								// Iterator.next cannot throw checked exceptions, so a failure to
								// read the template surfaces as a RuntimeException in whoever
								// consumes the result set.
								throw new RuntimeException(e);
							}
						}

						@Override
						public void remove() {}
					};
				}

				public int getNumberOfElements() {
					return getNumberOfMockRecords();
				}
			});

			// Consumers of "dataSource" see records after the xslt mapping, not the raw template
			// output.
			final W3CEndpointReference epr = getXsltMappedResultSetFactory().createMappedResultSet(iterEpr, getXslt());

			token.getEnv().setAttribute("dataSource", toDataSource(epr));

			super.execute(engine, token);
		} catch (final Throwable e) {
			failed(engine, token, e);
		}
	}

	private String generateMock(final int i) throws IOException {
		// The whole template resource is read into a string once. Later calls reset instead,
		// because in StringTemplate setting an attribute that already has a value appends to it,
		// which would pile up the values of earlier records.
		if (template == null) {
			final StringWriter sw = new StringWriter();
			try (InputStream in = getMocktemplate().getInputStream()) {
				IOUtils.copy(in, sw);
			}
			template = new StringTemplate(sw.toString());
		} else {
			template.reset();
		}
		template.setAttribute("pos", i);
		template.setAttribute("subjects", randomElement(getSubjects()));
		template.setAttribute("contractType", randomElement(getContractTypes()));

		return template.toString();
	}

	private String toDataSource(final W3CEndpointReference epr) throws URIException {
		return "dnet://EPR/" + URIUtil.encodePath(epr.toString());
	}

	private <T> T randomElement(final List<T> list) {
		// RandomUtils.nextInt(n) returns 0 to n-1, so a list of 3 gives index 0, 1 or 2. An empty
		// list throws IllegalArgumentException, because n must be positive.
		return list.get(RandomUtils.nextInt(list.size()));
	}

	public Resource getXslt() {
		return xslt;
	}

	@Required
	public void setXslt(final Resource xslt) {
		this.xslt = xslt;
	}

	public int getNumberOfMockRecords() {
		return numberOfMockRecords;
	}

	@Required
	public void setNumberOfMockRecords(final int numberOfMockRecords) {
		this.numberOfMockRecords = numberOfMockRecords;
	}

	public IterableResultSetFactory getIterableResultSetFactory() {
		return iterableResultSetFactory;
	}

	@Required
	public void setIterableResultSetFactory(final IterableResultSetFactory iterableResultSetFactory) {
		this.iterableResultSetFactory = iterableResultSetFactory;
	}

	public XSLTMappedResultSetFactory getXsltMappedResultSetFactory() {
		return xsltMappedResultSetFactory;
	}

	@Required
	public void setXsltMappedResultSetFactory(final XSLTMappedResultSetFactory xsltMappedResultSetFactory) {
		this.xsltMappedResultSetFactory = xsltMappedResultSetFactory;
	}

	public Resource getMocktemplate() {
		return mocktemplate;
	}

	@Required
	public void setMocktemplate(final Resource mocktemplate) {
		this.mocktemplate = mocktemplate;
	}

	public List<String> getSubjects() {
		return subjects;
	}

	@Required
	public void setSubjects(final List<String> subjects) {
		this.subjects = subjects;
	}

	public List<String> getContractTypes() {
		return contractTypes;
	}

	@Required
	public void setContractTypes(final List<String> contractTypes) {
		this.contractTypes = contractTypes;
	}

}
