/*
 * Runs one sweep over every data provider listed in the database. Each provider's URL check is
 * submitted as a ProviderTask to the shared executor and awaited, and the outcome is inserted as a
 * new status row. Checks run one after another, not in parallel, because each result is awaited
 * before the next check is submitted.
 */
package eu.bratavex.enabling.manager.msro.espas;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class StatusTask implements Runnable {
	
	private static final Log log = LogFactory.getLog(StatusTask.class);

	private DataSource dataSource;
	private ExecutorService executor;

	public StatusTask(final DataSource dataSource, ExecutorService executor) {
		this.dataSource = dataSource;
		this.executor = executor;
	}

	@Override
	public void run() {
		// On a database error this list is empty or holds only the rows read before the failure,
		// so the sweep covers fewer providers.
		List<DataProvider> dataProviders = getDataProviders();

		log.info("Starting data provider status update");

		for (DataProvider provider : dataProviders) {
			// Starts false, so a timeout, interruption or task failure is stored as down.
			Boolean status = false;
			Future<Boolean> check = null;
			
			try {
				// Each check waits at most 10 seconds, so n providers can take up to 10n seconds.
				// A timeout or failure stores false, and a check still running is cancelled.
				check = executor.submit(new ProviderTask(provider));
				status = check.get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				log.info("Error getting status for provider " + provider.getId());
				if (check != null) {
					check.cancel(true);
				}
			}

			// A row is inserted for every provider reached, whatever the outcome, so the table
			// keeps a history rather than one current value.
			storeProviderStatus(provider, status);

		}
		
		log.info("Finished data provider status update");

	}

	private void storeProviderStatus(DataProvider provider, boolean status) {
		Connection con = null;
		try {
			con = this.dataSource.getConnection();

			// The timestamp comes from the database's now(), not from the JVM clock.
			PreparedStatement stmt = con.prepareStatement("insert into dataprovider_status (dataprovider, status, date) values (?,?,now())");
			stmt.setString(1, provider.getId());
			stmt.setBoolean(2, status);
			stmt.executeUpdate();
			stmt.close();

		} catch (SQLException e) {
			log.error("Error saving status", e);
		} finally {
			if (con != null) {
				try {
					// Close failures are swallowed so they do not hide the outcome of the insert.
					con.close();
				} catch (SQLException e) {

				}
			}
		}
		
		
	}

	private List<DataProvider> getDataProviders() {

		List<DataProvider> providers = new ArrayList<DataProvider>();
		Connection con = null;
		try {
			con = this.dataSource.getConnection();

			PreparedStatement stmt = con.prepareStatement("select namespace, url from dataprovider");
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				// The namespace column becomes the provider id stored in dataprovider_status.
				providers.add(new DataProvider(rs.getString("namespace"), rs.getString("url")));
			}

			rs.close();
			stmt.close();

		} catch (SQLException e) {
			log.error("Error getting providers", e);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}

		return providers;
	}

}
