/*
 * A workflow node that runs a SQL query against a database service and passes the result on as a
 * data source descriptor. execute reads the query text from its resource on the calling thread,
 * then submits the search to a thread pool and returns at once. The pooled task loads the XSLT
 * resource if one is configured and calls either the XSLT-transforming search or the plain one. It
 * then stores the encoded endpoint reference in the token's environment under dataSource and
 * completes the token on the default arc. A failure before or after the hand-off is reported
 * through failed.
 */
package eu.bratavex.enabling.manager.msro.openaire.db;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.database.rmi.DatabaseService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

/**
 * Queries the database with a specified query and stores the EPR of a query as a 'datasource'
 */
public class QueryDatabaseJob extends AbstractJobNode {

	private ServiceLocator<DatabaseService> dbServiceLocator;

	private String dbName;

	private Resource query;

	private Resource xslt;

	/**
	 * Cached pool: each submitted query runs on an idle or newly created thread, so several tokens
	 * can run their searches at the same time.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		try {

			final StringWriter query = new StringWriter();
			final StringWriter xslt = new StringWriter();

			// The query is read before submission, so a missing or unreadable resource fails the
			// node on the engine's own thread through the outer catch.
			try (InputStream in = getQuery().getInputStream()) {
				IOUtils.copy(in, query);
			}

			// run the query in a separate thread
			executor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						W3CEndpointReference epr = null;

						// With no XSLT configured the plain search is used; the XSLT resource is
						// read only inside the task.
						if (getXslt() != null) {
							try (InputStream in = getXslt().getInputStream()) {
								IOUtils.copy(in, xslt);
							}
							epr = getDbServiceLocator().getService().xsltSearchSQL(getDbName(), query.toString(), xslt.toString());
						} else {
							epr = getDbServiceLocator().getService().searchSQL(getDbName(), query.toString());
						}

						// The attribute is set before complete, so the value is already in the
						// environment when the token moves along the arc.
						token.getEnv().setAttribute("dataSource", toDataSource(epr));

						engine.complete(token, Arc.DEFAULT_ARC);
					} catch (Throwable e) {
						// Catching Throwable matters here: an error escaping run would only be
						// held in the Future that submit returns, which is discarded, and the
						// token would be neither completed nor failed.
						failed(engine, token, e);
					}
				}

			});
		} catch (Throwable e) {
			failed(engine, token, e);
		}
	}

	private String toDataSource(final W3CEndpointReference epr) throws URIException {
		return "dnet://EPR/" + URIUtil.encodePath(epr.toString());
	}

	public String getDbName() {
		return dbName;
	}

	@Required
	public void setDbName(final String dbName) {
		this.dbName = dbName;
	}

	public ServiceLocator<DatabaseService> getDbServiceLocator() {
		return dbServiceLocator;
	}

	@Required
	public void setDbServiceLocator(final ServiceLocator<DatabaseService> dbServiceLocator) {
		this.dbServiceLocator = dbServiceLocator;
	}

	public Resource getQuery() {
		return query;
	}

	@Required
	public void setQuery(final Resource query) {
		this.query = query;
	}

	public Resource getXslt() {
		return xslt;
	}

	public void setXslt(final Resource xslt) {
		this.xslt = xslt;
	}

}
