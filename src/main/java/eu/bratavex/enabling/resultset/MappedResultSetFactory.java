/*
 * Builds a new local result set from the records of another one, reached through its endpoint
 * reference, and passes each record through a mapper. The remote records come from a paging client
 * made by resultSetClientFactory and are wrapped in a lazy Guava transform, so nothing is fetched
 * or mapped until the new result set is asked for records.
 */
package eu.bratavex.enabling.resultset;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.springframework.beans.factory.annotation.Required;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.miscutils.functional.UnaryFunction;

/**
 * Makes result sets whose records are those of another result set, each mapped by a function as
 * it is read.
 */
public class MappedResultSetFactory extends ResultSetFactory {

	private ResultSetClientFactory resultSetClientFactory;

	public W3CEndpointReference createMappedResultSet(final W3CEndpointReference epr, final UnaryFunction<String, String> mapper) {
		// Wraps the project's UnaryFunction as a Guava Function. The transform is a view, so
		// mapper runs again if the iterable is iterated again.
		return createResultSet(Iterables.transform(resultSetClientFactory.getClient(epr), new Function<String, String>() {

			@Override
			public String apply(final String record) {
				return mapper.evaluate(record);
			}
		}));
	}

	public ResultSetClientFactory getResultSetClientFactory() {
		return resultSetClientFactory;
	}

	@Required
	public void setResultSetClientFactory(final ResultSetClientFactory resultSetClientFactory) {
		this.resultSetClientFactory = resultSetClientFactory;
	}
}
