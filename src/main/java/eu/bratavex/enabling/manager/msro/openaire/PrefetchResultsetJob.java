package eu.bratavex.enabling.manager.msro.openaire;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.data.information.DataSourceResolver;
import eu.bratavex.enabling.resultset.rmi.ResultSetException;
import eu.bratavex.enabling.resultset.rmi.ResultSetService;
import eu.bratavex.enabling.tools.ServiceResolver;
import eu.bratavex.workflow.AbstractJobNode;

import javax.xml.ws.soap.SOAPFaultException;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * The Class PrefetchResultsetJob.
 */
public class PrefetchResultsetJob extends AbstractJobNode {

	/**
	 * The Constant PAGE_SIZE.
	 */
	private static final int PAGE_SIZE = 100;

	
	/**
	 * The Constant log.
	 */
	private static final Log log = LogFactory.getLog(PrefetchResultsetJob.class);

	/**
	 * The service resolver.
	 */
	private ServiceResolver serviceResolver;
	/**
	 * The dataSourceResolver.
	 */
	private DataSourceResolver dataSourceResolver;


	@Override
    public void execute(final Engine engine, final NodeToken token) {
		final String descriptor = token.getEnv().getAttribute("dataSource");
		try {
			// The resolved endpoint is used only for prefetching, and the value fillPush returns
			// is discarded.
			fillPush(dataSourceResolver.resolve(descriptor).retrieve());
			super.execute(engine, token);
		} catch (Throwable e) {
			// Catches Throwable, so the IllegalStateException from exhausted retries also routes
			// the token to failed.
			failed(engine, token, e);
		}
	}

	/**
     * Fill push.
     * 
     * @param epr
     *            the epr
     * @return the w3 c endpoint reference
     * @throws ResultSetException
     *             the result set exception
     */
	private W3CEndpointReference fillPush(final W3CEndpointReference epr)
			throws ResultSetException {
		// Pages through the result set until its status reads "closed". An exception from
		// prefetchResult also ends the loop.
		final ResultSetService resultSet = serviceResolver
				.getService(ResultSetService.class, epr);
		final String rsId = serviceResolver.getResourceIdentifier(epr);

		int total = 0;
		boolean allDone = false;
		int obtained = 0;

		while (true) {
			// Count and status are re-read every round, since either may change while the set is
			// open.
			total = resultSet.getNumberOfElements(rsId);
			allDone = resultSet.getRSStatus(rsId).equals("closed");

			// Once the set is closed, whatever remains is requested in one call from obtained + 1
			// to total. Example: obtained 200 and total 250 give 201..250.
			if (obtained < total && allDone) {
				log.info("prefetching " + (obtained + 1));
				prefetchResult(resultSet, rsId, obtained + 1, total);
				return epr;
			} else if (allDone) {
				return epr;
			}

			log.info("prefetching " + PAGE_SIZE + " elements from " + (obtained + 1));
			// Positions are 1-based. With PAGE_SIZE 100 the rounds ask for 1..100, then 101..200,
			// and so on, whether or not that many elements exist yet.
			prefetchResult(resultSet, rsId, obtained + 1, obtained + PAGE_SIZE);

			obtained += PAGE_SIZE;
		}
	}

	/**
	 * Prefetch result.
	 * 
	 * @param resultSet
	 *            the result set
	 * @param rsId
	 *            the rs id
	 * @param fromPosition
	 *            the from position
	 * @param toPosition
	 *            the to position
	 * @throws ResultSetException
	 *             the result set exception
	 */
	protected void prefetchResult(final ResultSetService resultSet, final String rsId,
			final int fromPosition, final int toPosition)
					throws ResultSetException {
		// At most nine attempts (i = 1..9), and each SOAP fault uses one.
		for (int i = 1; i < 10; i++) {

			try {

				// Only a SOAPFaultException is retried. A ResultSetException propagates at once.
				resultSet.getResult(rsId, fromPosition, toPosition, "WAITING");

				return;
			} catch (SOAPFaultException e) {
				try {
					String status = resultSet.getRSStatus(rsId);

					log.info("prefetch didn't receive any data, waiting " + i + " seconds. Status: '"
							+ status + "'");
					// A set that is no longer open ends the wait quietly, without data.
					if (!"open".equals(status)) {
						return;
					}

					// the pause grows with the square of the attempt number
					log.info("sleeping " + (1000 * (i * i / 2)));
					// Integer division: i = 1 gives 0 ms, i = 3 gives 4000 ms and i = 9 gives
					// 40000 ms. Nine failures wait 140 s in total.
					Thread.sleep(1000 * (i * i / 2));
				} catch (InterruptedException interrupted) {
					// An interrupt cancels the prefetch: the node fails, and the thread stays interrupted.
					Thread.currentThread().interrupt();
					throw new IllegalStateException("prefetch interrupted", interrupted);
				}
			}
		}
		log.fatal("prefetch took too long waiting for object packaging service");
		throw new IllegalStateException("prefetch took too long waiting for object packaging "
				+ "service to split");
	}

	/**
	 * Gets the service resolver.
	 * 
	 * @return the service resolver
	 */
	public ServiceResolver getServiceResolver() {
		return serviceResolver;
	}

	/**
	 * Sets the service resolver.
	 * 
	 * @param serviceResolver
	 *            the new service resolver
	 */
	@Required
	public void setServiceResolver(final ServiceResolver serviceResolver) {
		this.serviceResolver = serviceResolver;
	}

	/**
	 * Gets the dataSourceResolver.
	 * 
	 * @return the dataSourceResolver.
	 */
	public DataSourceResolver getDataSourceResolver() {
		return dataSourceResolver;
	}

	/**
	 * Sets the dataSourceResolver.
	 * 
	 * @param dataSourceResolver
	 *            the dataSourceResolver.
	 */
	public void setDataSourceResolver(final DataSourceResolver dataSourceResolver) {
		this.dataSourceResolver = dataSourceResolver;
	}


}
