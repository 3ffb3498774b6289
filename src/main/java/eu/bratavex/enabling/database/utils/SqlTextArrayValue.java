/*
 * Lets Spring JDBC bind a string array as a single SQL TEXT array parameter, built through the
 * connection of the statement being filled.
 */
package eu.bratavex.enabling.database.utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.jdbc.support.SqlValue;

public class SqlTextArrayValue implements SqlValue {

	private final String[] items;

	public SqlTextArrayValue(String... items) {
		this.items = items;
	}

	@Override
	public void setValue(final PreparedStatement ps, final int paramIndex) throws SQLException {
		// The element type name "TEXT" is passed to the driver as given, so the target database
		// must recognise it.
		ps.setArray(paramIndex, ps.getConnection().createArrayOf("TEXT", items));
	}

	@Override
	public void cleanup() {}
}
