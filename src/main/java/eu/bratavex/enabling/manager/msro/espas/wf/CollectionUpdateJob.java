/*
 * Rebuilds collection membership. For each row of observationcollection, it turns the stored CQL
 * query into an SQL select through TransformationEngine, wraps that select in an INSERT into
 * shadow.observation_observationcollection, and runs it on the same connection. A collection whose
 * query fails to translate or execute is logged, and the loop moves on to the next row. The token
 * is completed on the default arc afterwards, even when the connection or the outer query failed.
 */
package eu.bratavex.enabling.manager.msro.espas.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.workflow.AbstractJobNode;
import eu.espas.cql.trans.CQLProcessingException;
import eu.espas.cql.trans.ESPASTransformationVisitor;
import eu.espas.cql.trans.TransformationEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollectionUpdateJob extends AbstractJobNode {
	
private static final Log log = LogFactory.getLog(CollectionUpdateJob.class);
	
	private DataSource datasource = null;

	@Override
	public void execute(Engine engine, NodeToken token) {
		Connection con = null;
		try {
			con = datasource.getConnection();

			PreparedStatement pstmt = con.prepareStatement("SELECT id, query FROM observationcollection");
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()) {
				Statement stmt = null;
				String id = rs.getString("id");
				String query = rs.getString("query");

				try {
					ESPASTransformationVisitor visitor = new ESPASTransformationVisitor();
					// The id is passed as a quoted SQL literal so the generated clause can carry
					// it as a constant; toSqlLiteral turns abc'1 into 'abc''1'.
					visitor.setProjectionTerms(new HashSet<String>(Arrays.asList(toSqlLiteral(id))));

					TransformationEngine instance = new TransformationEngine(visitor);
	    		
					try {
						String innerQuery = instance.getQueryClause(query);

						// The translated select must yield rows matching the two target columns,
						// observation then observationcollection.
						String updateQuery = "INSERT INTO \"shadow\".\"observation_observationcollection\" (observation, observationcollection) (" + innerQuery + ");";
						log.debug("Updating collection contents with: " + updateQuery);

						stmt = con.createStatement();
						stmt.executeUpdate(updateQuery);
						stmt.close();
					} catch (CQLProcessingException ex) {
						log.error("Invalid CQL query: " + query + " for collection " + id);
					}
				}catch (Exception e) {
					// Catches every other failure for this collection, including SQL errors from
					// executeUpdate, so one bad query does not stop the remaining rows.
					log.error("Invalid resulting sql for collection " + id + " with cql " + query);        		
				} finally {
					if (stmt != null)
						stmt.close();
				}
			}
			
			rs.close();
			pstmt.close();

			
		} catch (Exception e) {
			log.error("Error updating collections", e);
		} finally {
			// closing the connection also releases a statement and result set left open by an error
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.error("Error closing connection", e);
				}
			}
		}
		engine.complete(token, Arc.DEFAULT_ARC);
	}

	private static String toSqlLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	public DataSource getDatasource() {
		return datasource;
	}

	public void setDatasource(DataSource datasource) {
		this.datasource = datasource;
	}

}
