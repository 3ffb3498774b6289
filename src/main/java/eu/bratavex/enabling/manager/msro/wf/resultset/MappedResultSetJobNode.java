package eu.bratavex.enabling.manager.msro.wf.resultset;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.springframework.beans.factory.annotation.Required;

import eu.bratavex.enabling.resultset.MappedResultSetFactory;
import eu.bratavex.miscutils.functional.UnaryFunction;

/**
 * The result-set job node that maps every record of the input with a record mapper (a filter,
 * a resolver).
 */
public class MappedResultSetJobNode extends AbstractResultSetJobNode {

	private MappedResultSetFactory mappedResultSetFactory;

	private UnaryFunction<String, String> mapper;

	@Override
	protected W3CEndpointReference evaluate(final W3CEndpointReference epr) {
		return mappedResultSetFactory.createMappedResultSet(epr, mapper);
	}

	@Required
	public void setMappedResultSetFactory(final MappedResultSetFactory mappedResultSetFactory) {
		this.mappedResultSetFactory = mappedResultSetFactory;
	}

	@Required
	public void setMapper(final UnaryFunction<String, String> mapper) {
		this.mapper = mapper;
	}
}
