/*
 * A workflow node that runs one configured SQL update against a named database and completes the
 * token on the default arc. The statement is fixed by configuration, so every token runs the same
 * SQL. A false result from updateSQL is turned into an exception, so it ends in failed like any
 * error from the call, rather than in completion.
 */
package eu.bratavex.enabling.manager.msro.openaire.db.feed;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.database.rmi.DatabaseService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class SqlUpdateJobNode extends AbstractJobNode {

	/**
	 * logger
	 */
	private static final Log log = LogFactory.getLog(SqlUpdateJobNode.class);

	private ServiceLocator<DatabaseService> dbServiceLocator;
	private String databaseName;
	private String sql;

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		try {
			log.info("performing SQL: " + getSql());

			// Runs synchronously on the engine's thread, unlike the query node, so complete is
			// reached only after the update has returned.
			if (!getDbServiceLocator().getService().updateSQL(getDatabaseName(), getSql())) { throw new Exception("unable to update database"); }

			engine.complete(token, Arc.DEFAULT_ARC);
		} catch (Exception e) {
			failed(engine, token, e);
		}
	}

	public ServiceLocator<DatabaseService> getDbServiceLocator() {
		return dbServiceLocator;
	}

	@Required
	public void setDbServiceLocator(final ServiceLocator<DatabaseService> dbServiceLocator) {
		this.dbServiceLocator = dbServiceLocator;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	@Required
	public void setDatabaseName(final String databaseName) {
		this.databaseName = databaseName;
	}

	public String getSql() {
		return sql;
	}

	@Required
	public void setSql(final String sql) {
		this.sql = sql;
	}
}
