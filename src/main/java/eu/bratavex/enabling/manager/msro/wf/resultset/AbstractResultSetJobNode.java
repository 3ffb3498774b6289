package eu.bratavex.enabling.manager.msro.wf.resultset;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.httpclient.util.URIUtil;
import org.springframework.beans.factory.annotation.Required;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.data.information.DataSourceResolver;
import eu.bratavex.workflow.AbstractJobNode;

/**
 * A job node that makes a result set out of another: it resolves the data source descriptor in
 * the env attribute inputAttribute, has evaluate make the new result set and puts its descriptor
 * (dnet://EPR/...) into the token env as outputAttribute; any error takes the "failed" arc.
 */
public abstract class AbstractResultSetJobNode extends AbstractJobNode {

	private DataSourceResolver dataSourceResolver;

	private String inputAttribute = "dataSource";

	private String outputAttribute = "dataSource";

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		try {
			final W3CEndpointReference epr = evaluate(dataSourceResolver.resolve(token.getFullEnv().getAttribute(inputAttribute)).retrieve());
			token.getEnv().setAttribute(outputAttribute, "dnet://EPR/" + URIUtil.encodePath(epr.toString()));
			engine.complete(token, Arc.DEFAULT_ARC);
		} catch (final Exception e) {
			failed(engine, token, e);
		}
	}

	/**
	 * @return the endpoint reference of the result set made from the one given
	 */
	protected abstract W3CEndpointReference evaluate(W3CEndpointReference epr);

	public DataSourceResolver getDataSourceResolver() {
		return dataSourceResolver;
	}

	@Required
	public void setDataSourceResolver(final DataSourceResolver dataSourceResolver) {
		this.dataSourceResolver = dataSourceResolver;
	}

	public String getInputAttribute() {
		return inputAttribute;
	}

	public void setInputAttribute(final String inputAttribute) {
		this.inputAttribute = inputAttribute;
	}

	public String getOutputAttribute() {
		return outputAttribute;
	}

	public void setOutputAttribute(final String outputAttribute) {
		this.outputAttribute = outputAttribute;
	}
}
