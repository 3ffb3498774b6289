package eu.bratavex.enabling.manager.msro.espas.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.workflow.AbstractJobNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Loads satellite location files linked to observations into location.location via PostgreSQL
 * COPY. Each observation/file pair is then recorded so later runs skip it.
 */
public class LocationImportJob extends AbstractJobNode {
	
	private Logger logger = Logger.getLogger(getClass());
	
	private int batchSize = 1000;
	
	private DataSource dataSource;
	
	/**
	 * Returns only the observation/file pairs with no row in location.observation_locationfile, so
	 * a rerun picks up just the unimported ones.
	 */
	private static final String GET_LOCATION_FILES_QUERY = "select o.id as id, ores.linkage as url from observation o " + 
			"join observation_context oc on o.id = oc.observation and oc.role='http://ontology.espas-fp7.eu/relatedObservationRole/satelliteLocation' " +
			"join observation lo on oc.relatedobservation=lo.id " +
			"join result r on lo.result=r.id " +
			"join result_onlineresource ror on r.id=ror.result " +
			"join onlineresource ores on ror.onlineresource=ores.id " +
			"where not exists (select 1 from location.observation_locationfile ol where ol.observation=o.id and ol.file=ores.linkage);";
	
	private static final String SAVE_OBSERVATION_LOCATION = "insert into location.observation_locationfile (observation, file) values (?, ?)";


	@Override
	public void execute(Engine engine, NodeToken token) {
		try {
			importLocation();
		} catch (Exception e) {
			logger.error("Error location import", e);
		}
		engine.complete(token, Arc.DEFAULT_ARC);
	}


	private void importLocation() {
		Connection con = null;
		try {
			con = getConnection();
			// Each file is copied in one transaction with its mark, so a file that fails leaves no row.
			con.setAutoCommit(false);
			PreparedStatement stmt = con.prepareStatement(GET_LOCATION_FILES_QUERY);

			ResultSet rs = stmt.executeQuery();
			// One {observation id, url} pair per file, so an observation may link several files.
			List<String[]> locations = new ArrayList<String[]>();
			while(rs.next()) {
				locations.add(new String[] { rs.getString("id"), rs.getString("url") });
			}
			rs.close();
			stmt.close();
			
			for (String[] location : locations) {
				String observationId = location[0];
				String url = null;
				BufferedReader br = null;
				
				try {
					url = location[1];
					List<String[]> batch = new ArrayList<String[]>();
					
					URLConnection urlConnection = new URL(url).openConnection();
					InputStream is = urlConnection.getInputStream();
					br = new BufferedReader(new InputStreamReader(is));
	
					String line;
					
					// readCrs consumes every line up to and including the %crs line. Lines before
					// it are never imported.
					String crs = readCrs(br);					
					for (line = br.readLine(); line != null; line = br.readLine()) {
						// Lines starting with # and blank lines are skipped. Every other line must
						// split on whitespace into at least four fields: timestamp, x, y, z.
						if (!line.startsWith("#") && !line.trim().isEmpty()) {
							String[] segs = line.split("\\s+");
							
							batch.add(segs);
						}
						
						// With the default 1000, a file of 2500 data rows is copied as 1000, 1000
						// and 500.
						if (batch.size() == batchSize) {
							importBatch(con, batch, url, crs);
							batch.clear();
						}
					}
	
					if (!batch.isEmpty()) {
						importBatch(con, batch, url, crs);
						batch.clear();
					}
	
					// Reached only after every batch of the file was copied. Any exception skips
					// it and rolls the file's batches back, leaving the file eligible on the next run.
					stmt = con.prepareStatement(SAVE_OBSERVATION_LOCATION);
					stmt.setString(1, observationId);
					stmt.setString(2, url);
					stmt.executeUpdate();
					stmt.close();
					con.commit();
				} catch (Exception e) {
					logger.error("Error saving locations for observation " + observationId + ", url " + url, e);
					con.rollback();
				} finally {
					IOUtils.closeQuietly(br);
				}
				
			}
			
		} catch (SQLException e) {
			logger.error("Error saving location", e);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.error("Error closing connection", e);
				}
			}
		}
	}


	/**
	 * Copies on the connection of the file's transaction. The connection must be a PostgreSQL
	 * BaseConnection for CopyManager.
	 */
	private void importBatch(final Connection con, List<String[]> batch, final String locationUrl, final String crs) throws SQLException, IOException {
		CopyManager cp = new CopyManager((BaseConnection) con);
		StringBuilder sb = new StringBuilder();
		for (String[] segs : batch) {
			sb.append(locationUrl).append("\t");
			// Each timestamp is reparsed and rewritten with milliseconds and a numeric offset,
			// so all rows reach COPY in one format.
			sb.append(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSZZ").print(DateTime.parse(segs[0]))).append("\t");
			sb.append(segs[1]).append("\t");
			sb.append(segs[2]).append("\t");
			sb.append(segs[3]).append("\t");
			sb.append(crs).append("\n");
		}
		// The \. line ends the COPY text stream.
		sb.append("\\.\n");
		cp.copyIn("COPY location.location (locationurl, date, x, y, z, crs) FROM stdin;", new StringReader(sb.toString()));
	}


	/**
	 * Skips to the first line starting with %crs and returns the trimmed text after its first '=',
	 * e.g. "%crs = abc" gives "abc". Returns null at end of input; a %crs line with no '=' throws.
	 */
	private static String readCrs(BufferedReader bufferedReader) throws IOException {
		String line = bufferedReader.readLine();
		while (line != null && !line.startsWith("%crs")) {
			line = bufferedReader.readLine();			
		}
		if (line != null)
			return line.split("=")[1].trim();
		return null;
	}


	private Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}


	/**
	 * @return the dataSource
	 */
	public DataSource getDataSource() {
		return dataSource;
	}


	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}


	/**
	 * @return the batchSize
	 */
	public int getBatchSize() {
		return batchSize;
	}


	/**
	 * @param batchSize the batchSize to set
	 */
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}


}
