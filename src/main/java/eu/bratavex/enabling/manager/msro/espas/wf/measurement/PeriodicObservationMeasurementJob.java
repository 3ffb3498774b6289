/*
 * Expands each located periodic observation into one measurement row per time step and bulk-loads
 * the rows into the views with PostgreSQL COPY. execute reads observations that have a start date
 * and resolution, formats pipe-delimited lines into a CopyCommandBuffer sized by bufferSize, and
 * streams that buffer through a CopyManager whenever it fills and after each observation. The
 * dataSource must be set before execute runs.
 */
package eu.bratavex.enabling.manager.msro.espas.wf.measurement;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.workflow.AbstractJobNode;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Uses structural data to compute measurements for periodic observations
 *
 */
public class PeriodicObservationMeasurementJob extends AbstractJobNode {

	private static final Log log = LogFactory.getLog(PeriodicObservationMeasurementJob.class);

	/**
	 * Data source connecting to the views.
	 */
	private DataSource dataSource;

	/**
	 * How many lines to buffer before adding them to the views.
	 */
	private int bufferSize = 10000;

	/**
	 * The column order observation, date, location matches the order of the fields appended to
	 * each buffered line.
	 */
	private static final String COPY_STATEMENT = "COPY views.measurement (observation, date, location) FROM stdin with delimiter '|';";
	/**
	 * The Z adds the zone offset, so PostgreSQL receives each step time with its zone.
	 */
	private static final DateTimeFormatter dtFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSZ");

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		Connection con = null;

		try {
			con = getConnection();
			// An observation joined to several locations yields one row per location, so its steps
			// are emitted once per location; distinct drops repeated join rows. Column 4 is the
			// resolution in seconds.
			final PreparedStatement stmt = con
					.prepareStatement("select distinct o.id, startDate, endDate, extract (epoch from temporalresolution), l.location, l.srsname "
							+ "from views.observation o "
							+ "join views.observation_location ol on o.id=ol.observation "
							+ "join views.location l on l.id=ol.location "
							+ "where startDate is not null and temporalresolution is not null;");
			final ResultSet rs = stmt.executeQuery();

			final CopyCommandBuffer buffer = new CopyCommandBuffer(bufferSize);
			// The cast requires the data source to hand out PostgreSQL driver connections
			// directly.
			final CopyManager cm = new CopyManager((BaseConnection) con);

			int count = 0;

			while (rs.next()) {
				final String observationId = rs.getString(1);
				DateTime start = new DateTime(rs.getTimestamp(2));
				// A null endDate becomes the current time in Joda, so such observations run up to
				// now.
				final DateTime end = new DateTime(rs.getTimestamp(3));
				// getInt drops any fractional seconds of the epoch value.
				final int resolution = rs.getInt(4);
				final String location = rs.getString(5);

				log.info("Processing observation " + observationId + "(start: " + start + ", end: " + end + ", resolution: " + resolution
						+ " seconds)");

				// One line is emitted per step, from start up to but not including end. For
				// example, 00:00 to 01:00 at resolution 1800 gives 00:00 and 00:30. A resolution
				// that cuts to zero seconds or less has no step and gives no line.
				while (resolution > 0 && start.isBefore(end)) {
					final StringBuilder sb = new StringBuilder();
					sb.append(observationId).append("|");
					sb.append(dtFormat.print(start)).append("|");
					sb.append(location).append("\n");

					buffer.addLine(sb.toString());

					if (buffer.isFull()) {
						log.debug("buffer is full. Adding buffered lines");
						// copyIn returns the number of rows copied, which count accumulates.
						count += cm.copyIn(COPY_STATEMENT, buffer.getReader());
						// Clearing after each copy keeps lines from being copied twice.
						buffer.clear();
					}

					start = start.plusSeconds(resolution);
				}

				// Whatever remains after each observation is copied and cleared.
				if (!buffer.isEmpty()) {
					log.debug("buffer is not empty. Adding buffered lines");
					count += cm.copyIn(COPY_STATEMENT, buffer.getReader());
					buffer.clear();
				}
			}

			log.info("Added " + count + " rows");

		} catch (final SQLException | IOException e) {
			log.error("Error computing measurements", e);
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (final SQLException e) {
				log.error("Error closing connection (!?!?)", e);
			}
		}

		// Runs even after a logged SQL or IO error, so the workflow moves on regardless.
		engine.complete(token, Arc.DEFAULT_ARC);
	}

	private Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(final int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Prints the current time with a longer offset pattern than dtFormat.
	 */
	public static void main(final String[] args) {
		System.out.println(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSZZZ").print(new DateTime()));
	}
}
