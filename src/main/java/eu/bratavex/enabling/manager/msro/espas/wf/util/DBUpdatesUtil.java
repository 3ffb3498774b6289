package eu.bratavex.enabling.manager.msro.espas.wf.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Runs the SQL statements of a script (separated by ';') on a data source.
 */
public class DBUpdatesUtil {

	public static void executeUpdates(final DataSource dataSource, final Resource resource) throws SQLException {
		final Connection con = dataSource.getConnection();
		try {
			ScriptUtils.executeSqlScript(con, resource);
		} finally {
			con.close();
		}
	}
}
