/*
 * Gives the download workflow nodes read and write access to the download job tables through a
 * DataSource set with setDownlodDBSource. Each public method opens a fresh connection into the
 * static dbConnection field, runs one prepared statement, and closes the statement and the
 * connection. It then calls closeConnection in finally, so the connection is also closed when a
 * step throws. Most read methods first call init, which runs a write probe against
 * download.downloadjob and only logs the result. No failure reaches a caller of the read methods;
 * they return -1, null or an empty list instead.
 */
package eu.bratavex.enabling.manager.msro.espas.wf.dm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = false)
public class DownloadDBUtils {
	private static final Logger _logger = Logger.getLogger(DownloadDBUtils.class);

	/**
	 * Source of every connection and must be set before use. Without it the read methods return
	 * their defaults, while the update methods throw NullPointerException once their finally block
	 * has run.
	 */
	private DataSource downlodDBSource;

	/**
	 * Every query binds job ids with setString, so a long such as 42 is sent as the text "42" and
	 * compared with the jobid column.
	 */
	private static final String getJobStatusQ = "select status from download.downloadjob where jobid=? ";

	/**
	 * COUNT always yields one row, so getProviderJobsCount reads 0 for a job with no provider rows
	 * rather than taking its else branch.
	 */
	private static final String getProvidersCountQ = "select count(providerid) from download.providerjob where download.providerjob.jobid=?";

	/**
	 * The column order namespace, url, name is the order of the array that getProviderDetails
	 * returns. LocalDownloadJob reads index 1 as the service URL and index 2 as the name.
	 */
	private static final String getProviderDetailsQ = "select namespace, url, name from dataprovider where namespace=?";

	/**
	 * This is an inner join, so a provider job that has no request rows yields no pairs in
	 * getProviderJobs.
	 */
	private static final String getProviderRequestDetailsQ = "select download.request.requestid, download.request.status from download.providerjob join download.request on (download.providerjob.jobid=download.request.jobid and"
			+ " download.providerjob.providerid=download.request.providerid) "
			+ "where download.providerjob.jobid=? and download.providerjob.providerid=?";

	private static final String getJobProvidersQ = "select download.providerjob.providerid from download.providerjob where download.providerjob.jobid=?";

	private static final String getProviderStatusQ = "select status from download.providerjob where jobid=? and providerid=?";

	/**
	 * The placeholders come in the order status, report, URL, then the key columns jobid and
	 * providerid, and updateProviderDetails binds positions 1 to 5 in that order.
	 */
	private static final String setProviderStatusQ = "update download.providerjob set status=?, jobstatusreport=?, downloadurl=? " + "where jobid=? and providerid=?";

	private static final String setJobStatusQ = "update download.downloadjob set status=?, statusreport=? " + "where jobid=? ";

	/**
	 * Holds whichever connection the last call opened. It is static, so all instances share it.
	 */
	private static Connection dbConnection;

	/**
	 * Returns true when the probe write succeeds. An SQLException is logged, and any other
	 * Throwable, such as a NullPointerException from an unset data source, is dropped; either way
	 * the result stays false.
	 */
	private boolean isDBStatusUp() {
		boolean dbConnectionStatus = false;
		try {
			try {
				dbConnection = downlodDBSource.getConnection();
				Statement tStatement = dbConnection.createStatement();
				// Writes a throwaway job with id '00000' built from one espasuser row, then
				// deletes it. executeUpdate never returns a negative count, so the status becomes
				// true whenever both statements run, even when espasuser is empty and 0 rows are
				// inserted.
				int rowsChanged = tStatement.executeUpdate("insert into download.downloadjob (jobid, userid, status, creationdate, jobdigest)"
						+ " select '00000',email, 'FAILED', current_timestamp, '00000' from espasuser limit 1");

				_logger.debug("DB connection test returned :" + rowsChanged + " rows changed by insert statement!");

				if (rowsChanged >= 0) {
					tStatement.executeUpdate("delete from download.downloadjob where jobid='00000'");
					dbConnectionStatus = true;
				}
				tStatement.close();
				dbConnection.close();
			} catch (SQLException ex) {
				_logger.error(null, ex);
			}
		} catch (Throwable e) {
		} finally {
			closeConnection();
		}
		return dbConnectionStatus;
	}

	/**
	 * Closes the shared connection, which a failed query or update leaves open with its statement.
	 */
	private static void closeConnection() {
		try {
			// JDBC makes close on an already closed connection a no-op, so calling this after a
			// method has closed its own connection does nothing.
			if (dbConnection != null) {
				dbConnection.close();
			}
		} catch (SQLException ex) {
			_logger.error(null, ex);
		}
	}

	/**
	 * Probes only when the shared connection is null or reports closed. The outcome is only
	 * logged, so callers run their query either way.
	 */
	private void init() throws SQLException {

		if ((dbConnection == null) || dbConnection.isClosed()) {

			if (!isDBStatusUp()) {
				_logger.error("There might be a problem with the connection of the download workflow with the download db schema!");
			} else {
				_logger.info("Connection to the download db schema seems to be operational!");
			}
		}
	}

	/**
	 * Returns the job's provider ids in result order. It skips init, and on an error it returns
	 * the ids read so far, possibly none.
	 */
	public synchronized Collection<String> getProvidersJobDetails(Long jobId) {
		Collection<String> results = new LinkedList<String>();
		try {
			try {
				ResultSet providerRequests = null;
				dbConnection = downlodDBSource.getConnection();
				PreparedStatement getProviderJobsDetailStm = dbConnection.prepareStatement(getJobProvidersQ);
				getProviderJobsDetailStm.clearParameters();
				getProviderJobsDetailStm.setString(1, jobId.toString());

				providerRequests = getProviderJobsDetailStm.executeQuery();

				while (providerRequests.next()) {
					String providerId = providerRequests.getString(1);
					results.add(providerId);
				}

				providerRequests.close();
				getProviderJobsDetailStm.close();
				dbConnection.close();

			} catch (SQLException ex) {
				_logger.error("Exception while retrieving provider job details from database!", ex);
			}
		} catch (Throwable e) {
		} finally {
			closeConnection();
		}
		return results;
	}

	/**
	 * Returns the provider row count for the job, e.g. 3 for a job split across three providers.
	 * The value -1 marks a failure, so callers must tell it apart from 0.
	 */
	public synchronized int getProviderJobsCount(Long jobId) {
		int result = -1;
		try {
			try {
				init();
				ResultSet resultSet = null;
				dbConnection = downlodDBSource.getConnection();
				PreparedStatement getProvidersCountStm = dbConnection.prepareStatement(getProvidersCountQ);
				getProvidersCountStm.clearParameters();
				getProvidersCountStm.setString(1, jobId + "");
				_logger.debug("About to execute query :" + getProvidersCountStm.toString());

				resultSet = getProvidersCountStm.executeQuery();

				if (resultSet.next()) {
					result = resultSet.getInt(1);
				} else {
					result = 0;
				}

				resultSet.close();
				getProvidersCountStm.close();
				dbConnection.close();
			} catch (SQLException ex) {
				_logger.error("FAILED to retrieve download job [" + jobId + "] details from the database!", ex);
				result = -1;
			}
		} catch (Throwable e) {
		} finally {
			closeConnection();
		}
		return result;
	}

	/**
	 * Returns {namespace, url, name} from the first matching row, or null when the provider is
	 * unknown or the lookup fails.
	 */
	public synchronized String[] getProviderDetails(String providerId) {
		String[] providerDetails = null;
		try {
			try {
				init();
				ResultSet resultSet = null;
				dbConnection = downlodDBSource.getConnection();
				PreparedStatement getProviderDetailsStm = dbConnection.prepareStatement(getProviderDetailsQ);
				getProviderDetailsStm.clearParameters();
				getProviderDetailsStm.setString(1, providerId);

				resultSet = getProviderDetailsStm.executeQuery();

				if (resultSet.next()) {
					providerDetails = new String[] { resultSet.getString(1), resultSet.getString(2), resultSet.getString(3) };
				}

				resultSet.close();
				getProviderDetailsStm.close();
				dbConnection.close();
			} catch (SQLException ex) {
				_logger.error("Unable to retrieve download job details from the database!", ex);
			}
		} catch (Throwable e) {
		} finally {
			closeConnection();
		}
		return providerDetails;
	}

	/**
	 * Returns null when no row matches or the query fails. LocalDownloadJob.prepareJob calls
	 * equalsIgnoreCase on this value directly.
	 */
	public synchronized String getProviderJobStatus(long jobId, String providerId) {
		String providerStatus = null;
		ResultSet resultSet = null;
		try {
			try {
				init();
				dbConnection = downlodDBSource.getConnection();
				PreparedStatement getProviderStatusStm = dbConnection.prepareStatement(getProviderStatusQ);
				getProviderStatusStm.clearParameters();
				getProviderStatusStm.setString(1, jobId + "");
				getProviderStatusStm.setString(2, providerId);

				resultSet = getProviderStatusStm.executeQuery();

				if (resultSet.next()) {
					providerStatus = resultSet.getString(1);
				}

				resultSet.close();
				getProviderStatusStm.close();
				dbConnection.close();
			} catch (SQLException ex) {
				_logger.error("Unable to retrieve provider status from the database!", ex);
			}
		} catch (Throwable e) {
		} finally {
			closeConnection();
		}
		return providerStatus;
	}

	/**
	 * Returns the job's status, or null when the job is unknown or the query fails.
	 */
	public synchronized String getJobStatus(long jobId) {
		String jobStatus = null;
		ResultSet resultSet = null;
		try {
			try {
				init();
				dbConnection = downlodDBSource.getConnection();
				PreparedStatement getJobStatusStm = dbConnection.prepareStatement(getJobStatusQ);
				getJobStatusStm.clearParameters();
				getJobStatusStm.setString(1, jobId + "");

				resultSet = getJobStatusStm.executeQuery();

				if (resultSet.next()) {
					jobStatus = resultSet.getString(1);
				}

				resultSet.close();
				getJobStatusStm.close();
				dbConnection.close();
			} catch (SQLException ex) {
				_logger.error("Unable to retrieve provider status from the database!", ex);
			}
		} catch (Throwable e) {
		} finally {
			closeConnection();
		}
		return jobStatus;
	}

	/**
	 * Each element is a two-item array {requestId, status}, one per request row of that provider
	 * job. The list is empty when there are no rows or on failure.
	 */
	public synchronized Collection<String[]> getProviderJobs(Long jobId, String providerId) {
		Collection<String[]> results = new LinkedList<String[]>();
		try {
			try {
				init();
				ResultSet resultSet = null;
				dbConnection = downlodDBSource.getConnection();
				PreparedStatement getProviderRequestDetailsStm = dbConnection.prepareStatement(getProviderRequestDetailsQ);
				getProviderRequestDetailsStm.clearParameters();
				getProviderRequestDetailsStm.setString(1, jobId.toString());
				getProviderRequestDetailsStm.setString(2, providerId);

				resultSet = getProviderRequestDetailsStm.executeQuery();

				while (resultSet.next()) {
					String requestId = resultSet.getString(1);
					String status = resultSet.getString(2);
					results.add(new String[] { requestId, status });
				}

				resultSet.close();
				getProviderRequestDetailsStm.close();
				dbConnection.close();
			} catch (SQLException ex) {
				_logger.error("Exception while retrieving provider job details from database!", ex);
			}
		} catch (Throwable e) {
		} finally {
			closeConnection();
		}
		return results;
	}

	/**
	 * Writes the status and report for the job without calling init. An SQLException is logged and
	 * not rethrown, and an update that matches zero rows also passes silently, so callers cannot
	 * tell whether a row changed.
	 */
	@Transactional
	public synchronized void updateJobDetails(long jobId, String status, String statusreport) {
		try {
			dbConnection = downlodDBSource.getConnection();
			PreparedStatement setJobStatusStm = dbConnection.prepareStatement(setJobStatusQ);
			setJobStatusStm.clearParameters();
			setJobStatusStm.setString(1, status);
			setJobStatusStm.setString(2, statusreport);
			setJobStatusStm.setString(3, jobId + "");

			setJobStatusStm.executeUpdate();

			setJobStatusStm.close();
			dbConnection.close();
		} catch (SQLException ex) {
			_logger.error("Exception while updating job details in database!", ex);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Sets the status, report and download URL of one provider job. downloadURL may be null or
	 * empty, and SQL errors are logged rather than rethrown.
	 */
	@Transactional
	public synchronized void updateProviderDetails(long jobId, String providerId, String jobStatus, String statusreport, String downloadURL) {
		try {
			dbConnection = downlodDBSource.getConnection();
			PreparedStatement setProviderStatusStm = dbConnection.prepareStatement(setProviderStatusQ);
			setProviderStatusStm.clearParameters();
			setProviderStatusStm.setString(1, jobStatus);
			setProviderStatusStm.setString(2, statusreport);
			setProviderStatusStm.setString(3, downloadURL);
			setProviderStatusStm.setString(4, jobId + "");
			setProviderStatusStm.setString(5, providerId);

			setProviderStatusStm.executeUpdate();

			setProviderStatusStm.close();
			dbConnection.close();
		} catch (SQLException ex) {
			_logger.error("Exception while updating provider job details in database!", ex);
		} finally {
			closeConnection();
		}
	}

	public DataSource getDownlodDBSource() {
		return downlodDBSource;
	}

	public void setDownlodDBSource(DataSource downlodDBSource) {
		this.downlodDBSource = downlodDBSource;
	}

}
