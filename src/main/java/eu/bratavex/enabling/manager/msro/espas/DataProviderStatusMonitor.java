/*
 * On each scheduled run, hands a StatusTask to a shared pool of three threads, so the database
 * sweep runs off the scheduler's thread. The per-provider checks that the sweep submits run on the
 * same pool.
 */
package eu.bratavex.enabling.manager.msro.espas;

import eu.bratavex.enabling.tools.AbstractSchedulable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataProviderStatusMonitor extends  AbstractSchedulable {
	
	private static final Log log = LogFactory.getLog(DataProviderStatusMonitor.class);
	private DataSource dataSource;
	/**
	 * Shared by sweeps and their provider checks; a running sweep holds one of the three threads
	 * while it waits on each check.
	 */
	ExecutorService executor = Executors.newScheduledThreadPool(3);

	@Override
	protected void doExecute() {
		executor.submit(new StatusTask(dataSource, executor));

	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

}
