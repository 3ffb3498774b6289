/*
 * Checks against a live database that a SqlTextArrayValue binds as a single array parameter, so
 * that = any(?) matches each of its elements.
 */
package eu.bratavex.enabling.database.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class SqlTextArrayValueTest {

	@Test
	public void bindsTextArrayParameter() {
		// The connection settings come from the system properties jdbc.url, jdbc.user and
		// jdbc.password, each with a local default, so the test needs a database it can reach.
		final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(System.getProperty("jdbc.url", "jdbc:postgresql://localhost:5432/bratavex"),
				System.getProperty("jdbc.user", "bratavex"), System.getProperty("jdbc.password", "bratavex")));
		final List<String> names = jdbc.queryForList(
				"select name from (values ('alpha'), ('beta'), ('gamma')) as t(name) where name = any(?) order by name", String.class,
				new SqlTextArrayValue("gamma", "alpha"));
		// Because of the order by name, the result does not depend on the order of the array:
		// gamma, alpha comes back as alpha, gamma.
		assertEquals(Arrays.asList("alpha", "gamma"), names);
	}
}
