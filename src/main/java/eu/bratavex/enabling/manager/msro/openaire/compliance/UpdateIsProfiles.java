/*
 * Walks a result set of datasource profiles and logs each one. execute reads the descriptor stored
 * under the token attribute named by inputName and resolves it to an endpoint reference through
 * the data source resolver. It iterates every record through a result-set client and then
 * completes the node on the default arc. Any exception during resolution or iteration sends the
 * token to failed.
 */
package eu.bratavex.enabling.manager.msro.openaire.compliance;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.data.information.DataSinkSourceException;
import eu.bratavex.data.information.DataSourceResolver;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * The Class UpdateIsProfiles.
 */
public class UpdateIsProfiles extends AbstractJobNode {

	/**
	 * The Constant log.
	 */
	private static final Log log = LogFactory.getLog(UpdateIsProfiles.class);

	/**
	 * The registry service locator.
	 */
	private ServiceLocator<ISRegistryService> registryLocator;

	/**
	 * Turns the input descriptor into an endpoint reference; see resolve.
	 */
	private DataSourceResolver dataSourceResolver;

	private ResultSetClientFactory resultSetClientFactory;

	private String inputName;

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		try {
			final String dataSource = token.getFullEnv().getAttribute(getInputName());
			// The loop pulls every record, so the node completes only after the whole result set
			// has been read.
			for(String dataSourceProfile : getResultSetClientFactory().getClient(resolve(dataSource))) {
				log.info("adding new datasource profile:\n" + dataSourceProfile);
			}
			
			// Reached only after the loop ends without error; an empty result set completes
			// straight away.
			engine.complete(token, Arc.DEFAULT_ARC);
		} catch (Exception e) {
			failed(engine, token, e);
		}
	}

	/**
	 * Works like PrepareDatasourceProfiles.resolve: it asks the resolver for the descriptor's
	 * source, then takes its endpoint reference.
	 */
	protected W3CEndpointReference resolve(final String dataSource) throws DataSinkSourceException {
		return getDataSourceResolver().resolve(dataSource).retrieve();
	}

	/**
	 * @return the resultSetClientFactory
	 */
	public ResultSetClientFactory getResultSetClientFactory() {
		return resultSetClientFactory;
	}

	/**
	 * @param resultSetClientFactory
	 *            the resultSetClientFactory to set
	 */
	@Required
	public void setResultSetClientFactory(final ResultSetClientFactory resultSetClientFactory) {
		this.resultSetClientFactory = resultSetClientFactory;
	}

	/**
	 * Gets the registry service locator.
	 * 
	 * @return the registry service locator
	 */
	public ServiceLocator<ISRegistryService> getRegistryLocator() {
		return registryLocator;
	}

	/**
	 * Sets the registry service locator.
	 * 
	 * @param registryLocator
	 *            the new registry service locator
	 */
	@Required
	public void setRegistryLocator(final ServiceLocator<ISRegistryService> registryLocator) {
		this.registryLocator = registryLocator;
	}

	public DataSourceResolver getDataSourceResolver() {
		return dataSourceResolver;
	}

	@Required
	public void setDataSourceResolver(final DataSourceResolver dataSourceResolver) {
		this.dataSourceResolver = dataSourceResolver;
	}

	/**
	 * @return the inputName
	 */
	public String getInputName() {
		return inputName;
	}

	/**
	 * @param inputName the inputName to set
	 */
	public void setInputName(final String inputName) {
		this.inputName = inputName;
	}

}
