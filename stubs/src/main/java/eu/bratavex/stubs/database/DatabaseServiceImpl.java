/* Stand-in for the database service (API eu.bratavex.enabling.database.rmi): SQL on PostgreSQL, rows as result-set records. */
package eu.bratavex.stubs.database;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import eu.bratavex.enabling.database.rmi.DatabaseService;
import eu.bratavex.enabling.resultset.ResultSetServiceImpl;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.stubs.BlackboardServer;

/**
 * Stand-in for the database service (eu.bratavex.enabling.database.rmi.DatabaseService) on
 * PostgreSQL: each database it keeps is a name for a JDBC data source. Query rows become records
 * &lt;ROW&gt;&lt;FIELD name="column"&gt;value&lt;/FIELD&gt;...&lt;/ROW&gt; (a null value is an empty
 * FIELD) of a result set on the result-set stand-in. Blackboard: EXEC {db, sql} runs the
 * statements.
 */
public class DatabaseServiceImpl implements DatabaseService, BlackboardServer.Performer {

	private static final Log log = LogFactory.getLog(DatabaseServiceImpl.class);

	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private Map<String, DataSource> databases;

	private ResultSetServiceImpl resultSetService;

	@Override
	public String identify() {
		return "database service stand-in, databases " + databases.keySet();
	}

	@Override
	public W3CEndpointReference searchSQL(final String db, final String sql) {
		return resultSetService.register(rows(db, sql));
	}

	@Override
	public W3CEndpointReference xsltSearchSQL(final String db, final String sql, final String xslt) {
		return resultSetService.register(transform(rows(db, sql), xslt));
	}

	@Override
	public W3CEndpointReference alternativeXsltSearchSQL(final String db, final String sql, final String sqlForSize, final String xslt) {
		log.info(jdbc(db).queryForObject(sqlForSize, Integer.class) + " rows expected from " + sql);
		return xsltSearchSQL(db, sql, xslt);
	}

	@Override
	public boolean updateSQL(final String db, final String sql) {
		try {
			jdbc(db).execute(sql);
			return true;
		} catch (final DataAccessException e) {
			log.error("cannot run " + sql, e);
			return false;
		}
	}

	@Override
	public boolean contains(final String db, final String table, final String column, final String value) {
		if (!IDENTIFIER.matcher(table).matches() || !IDENTIFIER.matcher(column).matches()) {
			throw new IllegalArgumentException("not a table and column: " + table + ", " + column);
		}
		return jdbc(db).queryForObject("SELECT EXISTS (SELECT 1 FROM " + table + " WHERE " + column + " = ?)", Boolean.class, value);
	}

	@Override
	public void perform(final BlackboardJob job) {
		if (!"EXEC".equals(job.getAction())) throw new IllegalArgumentException("unknown action " + job.getAction());
		jdbc(job.getParameters().get("db")).execute(job.getParameters().get("sql"));
	}

	private List<String> rows(final String db, final String sql) {
		return jdbc(db).query(sql, (final ResultSet rs, final int i) -> {
			final ResultSetMetaData meta = rs.getMetaData();
			final Element row = DocumentHelper.createElement("ROW");
			for (int c = 1; c <= meta.getColumnCount(); c++) {
				final Element field = row.addElement("FIELD").addAttribute("name", meta.getColumnLabel(c));
				if (rs.getString(c) != null) field.setText(rs.getString(c));
			}
			return row.asXML();
		});
	}

	private List<String> transform(final List<String> rows, final String xslt) {
		try {
			final Templates templates = TransformerFactory.newInstance().newTemplates(new StreamSource(new StringReader(xslt)));
			final List<String> res = new ArrayList<String>();
			for (final String row : rows) {
				final Transformer transformer = templates.newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				final StringWriter out = new StringWriter();
				transformer.transform(new StreamSource(new StringReader(row)), new StreamResult(out));
				res.add(out.toString());
			}
			return res;
		} catch (final TransformerException e) {
			throw new IllegalArgumentException("cannot apply the xslt to the rows", e);
		}
	}

	private JdbcTemplate jdbc(final String db) {
		final DataSource dataSource = databases.get(db);
		if (dataSource == null) throw new IllegalArgumentException("unknown database " + db);
		return new JdbcTemplate(dataSource);
	}

	/**
	 * @param databases
	 *            the databases by name
	 */
	@Required
	public void setDatabases(final Map<String, DataSource> databases) {
		this.databases = databases;
	}

	@Required
	public void setResultSetService(final ResultSetServiceImpl resultSetService) {
		this.resultSetService = resultSetService;
	}
}
