/*
 * Exercises the OpenAIRE graphs for compliance, database, HBase and feedDb against the
 * rulesDataSource database and the isStandIn registry. Before each test, two datasource rows with
 * a random suffix are inserted and a repository profile naming a is registered, so each test has
 * ids no earlier run has used. Most tests run a graph through WorkflowRunner. The feed test
 * instead updates a store's profile and waits for the feedDb process that the update causes.
 * Results are checked through assertEnd, which looks at the last node reached, and through
 * records, which resolves a token's attribute to a result set and reads all of it.
 */
package eu.bratavex.enabling.manager.msro.openaire;

import static eu.bratavex.enabling.manager.msro.wf.DataStructureWorkflowTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;
import com.sun.net.httpserver.HttpServer;

import eu.bratavex.data.information.DataSourceResolver;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.manager.msro.WorkflowRunner;
import eu.bratavex.enabling.manager.msro.openaire.db.feed.FeedHelper;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.stubs.hbase.HBaseTables;
import eu.bratavex.stubs.mdstore.MDStoreService;
import eu.bratavex.workflow.GraphProcessRegistry;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class OpenaireWorkflowTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private ISLookUpService lookup;

	/**
	 * Built anew before each test from the rulesDataSource bean; every SQL check and setup
	 * statement goes through it.
	 */
	private JdbcTemplate db;

	/** unique datasource ids of this run: a (also a repository profile) and b */
	private String a, b, repo;

	@Before
	public void datasources() throws Exception {
		db = new JdbcTemplate(context.getBean("rulesDataSource", DataSource.class));
		// The first eight characters of a random UUID make a, b and the table names in these tests
		// unique per test.
		final String s = UUID.randomUUID().toString().substring(0, 8);
		a = "a-" + s;
		b = "b-" + s;
		for (final String id : new String[] { a, b }) {
			db.update("INSERT INTO datasources (datasourceid, officialname, access_info_package) VALUES (?, ?, ?)", id, "DS " + id, "http://" + id + "/oai");
		}
		// repo is the id the registry assigns. Its EXTRA_FIELDS give OpenAireDataSourceId a, which
		// FeedHelper.getOpenDoarId(repo) is expected to return in the database test.
		repo = context.getBean("isStandIn", ISRegistryService.class).registerProfile("<RESOURCE_PROFILE><HEADER><RESOURCE_IDENTIFIER value=''/>"
				+ "<RESOURCE_TYPE value='RepositoryServiceResourceType'/><RESOURCE_KIND value='RepositoryServiceResources'/></HEADER><BODY><CONFIGURATION>"
				+ "<EXTRA_FIELDS><FIELD><key>OpenAireDataSourceId</key><value>" + a + "</value></FIELD></EXTRA_FIELDS></CONFIGURATION></BODY></RESOURCE_PROFILE>");
	}

	/**
	 * Builds both the input records and the expected output, so the exact string shape is what the
	 * assertions compare.
	 */
	private static String record(final String collected, final String hosting) {
		return "<record><collectedFrom>" + collected + "</collectedFrom><hostedBy>" + hosting + "</hostedBy></record>";
	}

	/**
	 * Takes the attribute value from the token's env, resolves it with DataSourceResolver,
	 * retrieves it, and lists every element read by a ResultSetClientFactory client.
	 */
	private List<String> records(final NodeToken token, final String attribute) throws Exception {
		return Lists.newArrayList(context.getBean(ResultSetClientFactory.class).getClient(
				context.getBean(DataSourceResolver.class).resolve(token.getEnv().getAttribute(attribute)).retrieve()));
	}

	/**
	 * The failure message is the last token's errorDetails, so a run that ends at the wrong node
	 * shows the error it recorded.
	 */
	private static void assertEnd(final String node, final GraphProcess process) {
		final NodeToken last = Iterables.getLast(process.getNodeTokens());
		assertEquals(last.getEnv().getAttribute("errorDetails"), node, last.getNode().getName());
	}

	@Test
	public void fetchedRecordsMarkTheirDatasourcesCompliantAndGiveProfilesOfTheHostingOnes() throws Exception {
		// Two records: one collected from a and hosted by b, and one collected from a and hosted
		// by a.
		final File file = Files.createTempFile("records", ".xml").toFile();
		Files.writeString(file.toPath(), "<records>" + record(a, b) + record(a, a) + "</records>");
		final GraphProcess process = WorkflowRunner.run(context, new File(getClass().getResource("compliance.xml").toURI()),
				"accessInfoPackage=" + file.toURI());

		assertEnd("done", process);
		// Both rows are expected true, so the order the query returns them in does not matter
		// here.
		assertEquals(List.of(true, true), db.queryForList("SELECT openairecompliant FROM datasources WHERE datasourceid IN (?, ?)", Boolean.class, a, b));
		// Both input records come out of the compliance node in its compliant list.
		assertEquals(2, records(token(process, "compliance"), "compliant").size());
		// the record hosted by b has no repository profile, the one hosted by a has: a profile is made for b only
		assertEquals(List.of(record(a, b), ""), records(token(process, "missing"), "dataSource"));
		// The joined profile XML must name b and must not name a, because a already has a
		// repository profile.
		final String profiles = String.join("", records(token(process, "profiles"), "datasourceProfiles"));
		assertTrue(!profiles.contains("<value>" + a + "</value>") && profiles.contains("<value>" + b + "</value>"));
	}

	@Test
	public void recordsFromHttpWithoutHostingDatasourceSkipTheProfiles() throws Exception {
		// Port 0 lets the system choose a free port; the actual port is read back from getAddress
		// when building the URL.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/records", exchange -> {
			// The only record has no hostedBy element, which is the case that ends at skipped.
			final byte[] body = ("<records><record><collectedFrom>" + a + "</collectedFrom></record></records>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			final GraphProcess process = WorkflowRunner.run(context, new File(getClass().getResource("compliance.xml").toURI()),
					"accessInfoPackage=http://127.0.0.1:" + server.getAddress().getPort() + "/records");
			// ORDER BY datasourceid lists a- before b-, so the expected values are a compliant and
			// b untouched.
			assertEnd("skipped", process);
			assertEquals(List.of(true, false), db.queryForList("SELECT openairecompliant FROM datasources WHERE datasourceid IN (?, ?) ORDER BY datasourceid",
					Boolean.class, a, b));
		} finally {
			// In finally, so the server stops even when an assertion throws.
			server.stop(0);
		}
	}

	@Test
	public void storesAreFoundAndTheDatabaseIsQueriedAndUpdated() throws Exception {
		final ISRegistryService registry = context.getBean("isStandIn", ISRegistryService.class);
		registry.registerProfile("<RESOURCE_PROFILE><HEADER><RESOURCE_TYPE value='HarvestingDSResourceType'/></HEADER><BODY><CONFIGURATION>"
				+ "<REPOSITORY_SERVICE_IDENTIFIER>" + repo + "</REPOSITORY_SERVICE_IDENTIFIER><DATA_SOURCE>m2</DATA_SOURCE>"
				+ "<DATA_SINK>dnet://MDStore/m1</DATA_SINK></CONFIGURATION></BODY></RESOURCE_PROFILE>");
		// a starts as compliant. The query output below is expected to show t for it, and
		// afterwards the run is expected to leave no compliant row at all.
		db.update("UPDATE datasources SET openairecompliant = true WHERE datasourceid = ?", a);

		final GraphProcess process = WorkflowRunner.run(context, new File(getClass().getResource("database.xml").toURI()), "repositoryId=" + repo);

		assertEnd("done", process);
		assertEquals("m1|dnet://MDStore/m1", token(process, "findSink").getEnv().getAttribute("mdId") + "|" + token(process, "findSink").getEnv().getAttribute("dataSink"));
		assertEquals("m2|dnet://MDStore/m2", token(process, "findPlain").getEnv().getAttribute("mdId") + "|" + token(process, "findPlain").getEnv().getAttribute("dataSource"));
		// The query's row for a lists every column, including the _dnet_resource_identifier_ value
		// read back from the table.
		assertTrue(records(token(process, "query"), "dataSource").contains("<ROW><FIELD name=\"datasourceid\">" + a + "</FIELD><FIELD name=\"officialname\">DS "
				+ a + "</FIELD><FIELD name=\"access_info_package\">http://" + a + "/oai</FIELD><FIELD name=\"openairecompliant\">t</FIELD>"
				+ "<FIELD name=\"_dnet_resource_identifier_\">" + db.queryForObject("SELECT _dnet_resource_identifier_ FROM datasources WHERE datasourceid = ?", String.class, a)
				+ "</FIELD></ROW>"));
		assertTrue(String.join("", records(token(process, "queryProfiles"), "dataSource")).contains("<DATASOURCE_ORIGINAL_ID>" + b + "</DATASOURCE_ORIGINAL_ID>"));
		assertEquals(0, (int) db.queryForObject("SELECT count(*) FROM datasources WHERE openairecompliant", Integer.class));
		// The failed update is recorded on the badUpdate token while the process still ends at
		// done.
		assertTrue(token(process, "badUpdate").getEnv().getAttribute("error").contains("unable to update database"));
		assertEquals(a, FeedHelper.getOpenDoarId(repo));
	}

	@Test
	public void mockProjectsAreStoredAsHBaseRows() throws Exception {
		// The table name carries a's random suffix, so each run writes a fresh table.
		final String table = "projects-" + a;
		final GraphProcess process = WorkflowRunner.run(context, new File(getClass().getResource("hbase.xml").toURI()), "hbaseTable=" + table);

		assertEnd("done", process);
		final Map<String, Map<String, byte[]>> rows = HBaseTables.table(table);
		// Three mock rows, in key order from mock-0 to mock-2.
		assertEquals(List.of("project::mock-0", "project::mock-1", "project::mock-2"), new ArrayList<String>(rows.keySet()));
		assertEquals("Mock project 1", new String(rows.get("project::mock-1").get("project:title"), StandardCharsets.UTF_8));
		// The column keys of a row come back sorted by name.
		assertEquals(List.of("project:code", "project:contractType", "project:subject", "project:title"), new ArrayList<String>(rows.get("project::mock-2").keySet()));
		// The store node reports its row count as the string 3.
		assertEquals("3", token(process, "store").getEnv().getAttribute("total"));
	}

	@Test
	public void updatedStoreOfARepositoryIsFedIntoTheDatabase() throws Exception {
		// A results row for a, which the feed is expected to remove.
		db.update("INSERT INTO results (resultid, datasourceid) VALUES (?, ?)", "r-" + a, a);
		// Three records: one collected from a and hosted by a, one collected from repo and hosted
		// at a's OAI address, and one collected from and hosted by c.
		final String store = context.getBean(MDStoreService.class).createStore("OAF", "openaire", "index",
				Map.of("1", record(a, a), "2", record(repo, "http://" + a + "/oai"), "3", record("c", "c")));
		final ISRegistryService registry = context.getBean("isStandIn", ISRegistryService.class);
		registry.registerProfile("<RESOURCE_PROFILE><HEADER><RESOURCE_TYPE value='HarvestingInstanceDSResourceType'/></HEADER><BODY><CONFIGURATION>"
				+ "<REPOSITORY_SERVICE_IDENTIFIER>" + repo + "</REPOSITORY_SERVICE_IDENTIFIER><MDSTORE_DS_IDENTIFIER>" + store
				+ "</MDSTORE_DS_IDENTIFIER></CONFIGURATION></BODY></RESOURCE_PROFILE>");
		// announced again, now that its repository is known
		registry.updateProfile(store, lookup.getResourceProfile(store), "MDStoreDSResourceType");

		// Polls at most 200 times 50 ms, about 10 s, for a second feedDb process of the store and
		// for that process to complete; the first such process is not the one checked.
		GraphProcess process = null;
		for (int i = 0; i < 200 && (process == null || !process.isComplete()); i++) {
			Thread.sleep(50);
			final List<GraphProcess> processes = context.getBean(GraphProcessRegistry.class).getProcesses(store).stream()
					.filter(p -> p.getGraph().getName().equals("feedDb")).toList();
			process = processes.size() < 2 ? null : processes.get(1);
		}
		assertEnd("success", process);
		assertEquals(repo, token(process, "findRepository").getEnv().getAttribute("repositoryId"));
		assertFalse(db.queryForObject("SELECT EXISTS (SELECT 1 FROM results WHERE datasourceid = ?)", Boolean.class, a));
		// All three input records come out; the c record comes out as an empty record element
		// rather than being left out.
		final List<String> fed = records(token(process, "resolve"), "dataSource");
		assertEquals(3, fed.size());
		// the record of a kept, the one hosted at a's address kept with a as host, the one of c dropped
		final String all = String.join("", fed);
		assertTrue(all, all.contains(record(a, a)) && all.contains(record(repo, a)) && all.contains("<record/>"));
	}
}
