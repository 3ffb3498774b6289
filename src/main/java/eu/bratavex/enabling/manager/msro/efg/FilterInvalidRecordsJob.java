/*
 * Inserts a per-record validation step into a workflow: it takes the result set endpoint stored
 * under splittedEseEpr, wraps it in a mapped result set that passes every record through the
 * configured validator, and publishes the new endpoint for later nodes before handing control to
 * the parent.
 */
package eu.bratavex.enabling.manager.msro.efg;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.resultset.MappedResultSetFactory;
import eu.bratavex.miscutils.functional.UnaryFunction;
import eu.bratavex.workflow.AbstractJobNode;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class FilterInvalidRecordsJob extends AbstractJobNode {

	private static final Log log = LogFactory.getLog(FilterInvalidRecordsJob.class);

	private MappedResultSetFactory mappedResultSetFactory;

	private UnaryFunction<String, String> recordValidator;

	@Override
	public void execute(Engine engine, NodeToken token) {
		try {
			W3CEndpointReference inEpr = (W3CEndpointReference) token.getEnv().getTransientAttribute("splittedEseEpr");

			W3CEndpointReference outEpr = mappedResultSetFactory.createMappedResultSet(inEpr, recordValidator);

			// The endpoint object is kept as a transient attribute, and its string form as a
			// regular attribute, since regular environment attributes hold strings.
			token.getEnv().setTransientAttribute("validEseEpr", outEpr);
			token.getEnv().setAttribute("validEseEprString", outEpr.toString());

			log.debug("creating mapped resultset: " + outEpr);

			// Reached only after both attributes are set; any exception above skips it and marks
			// the node as failed instead.
			super.execute(engine, token);

		} catch (Exception e) {
			failed(engine, token, e);
		}
	}

	public MappedResultSetFactory getMappedResultSetFactory() {
		return mappedResultSetFactory;
	}

	@Required
	public void setMappedResultSetFactory(MappedResultSetFactory mappedResultSetFactory) {
		this.mappedResultSetFactory = mappedResultSetFactory;
	}

	public UnaryFunction<String, String> getRecordValidator() {
		return recordValidator;
	}

	@Required
	public void setRecordValidator(UnaryFunction<String, String> recordValidator) {
		this.recordValidator = recordValidator;
	}

}
