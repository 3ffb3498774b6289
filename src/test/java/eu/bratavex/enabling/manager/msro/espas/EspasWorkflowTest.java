/*
 * Tests the ESPAS workflows in the Spring test context: the CSW handlers and harvests, reindexing,
 * the database jobs and the data provider status monitor. Resources are registered as profiles
 * built from PROFILE. Processes that handlers start are found by polling GraphProcessRegistry,
 * while the rest are run directly through WorkflowRunner with a graph file and name=value
 * parameters. Results are checked through the node a process ended on, its env, the rules
 * database, the records behind a data source and the INDEX_SIZE in an index profile.
 */
package eu.bratavex.enabling.manager.msro.espas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;
import com.sun.net.httpserver.HttpServer;

import eu.bratavex.data.information.EPRDataSourceResolverImpl;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.manager.msro.WorkflowRunner;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.workflow.GraphProcessRegistry;
import eu.bratavex.stubs.mdstore.MDStoreService;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class EspasWorkflowTest {

	/**
	 * The first argument fills both the type and, through %1$s, the kind; the second is the
	 * configuration. For example, CSWDS gives CSWDSResourceType and CSWDSResources.
	 */
	private static final String PROFILE = "<RESOURCE_PROFILE><HEADER><RESOURCE_IDENTIFIER value=''/><RESOURCE_TYPE value='%sResourceType'/>"
			+ "<RESOURCE_KIND value='%1$sResources'/></HEADER><BODY><CONFIGURATION>%s</CONFIGURATION><STATUS/></BODY></RESOURCE_PROFILE>";

	@Autowired
	private ApplicationContext context;

	@Autowired
	private ISLookUpService lookup;

	@Autowired
	private GraphProcessRegistry processes;

	private String register(final String type, final String configuration) throws Exception {
		return context.getBean("isStandIn", ISRegistryService.class).registerProfile(String.format(PROFILE, type, configuration));
	}

	/** The process an espas handler started for the resource (a store's update also starts feedDb). */
	private GraphProcess started(final String rsId) throws InterruptedException {
		// Polls every 50 ms for up to 200 rounds (about 10 s). Only graphs whose name starts with
		// csw count, so other processes for the same resource, such as feedDb, are skipped. The
		// first match is awaited for up to 60 s.
		for (int i = 0; i < 200; i++) {
			for (GraphProcess process : processes.getProcesses(rsId)) {
				if (process.getGraph().getName().startsWith("csw")) {
					process.awaitCompletion(60000);
					return process;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no process for " + rsId);
	}

	private static NodeToken last(final GraphProcess process) {
		final List<NodeToken> tokens = process.getNodeTokens();
		return tokens.get(tokens.size() - 1);
	}

	private List<String> records(final String dataSource) throws Exception {
		final List<String> res = new ArrayList<String>();
		// Resolves the data source address to an endpoint reference and collects every record it
		// serves.
		context.getBean(ResultSetClientFactory.class).getClient(new EPRDataSourceResolverImpl().resolve(dataSource).retrieve()).forEach(res::add);
		return res;
	}

	private String file(final String name) {
		return getClass().getResource(name).toString();
	}

	@Test
	public void cswHandlersStartTheirGraphsAndHarvestStoresRecordsAssignedToTheCsw() throws Exception {
		final String csw = register("CSWDS", "<INTERFACE><ACCESS_PROTOCOL>CSW</ACCESS_PROTOCOL><BASE_URL>" + file("csw.xml") + "</BASE_URL></INTERFACE><DATA_SINK/>");
		// The env of the second token carries cswId, the id of the CSW profile that was just
		// registered.
		assertEquals(csw, started(csw).getNodeTokens().get(1).getEnv().getAttribute("cswId"));
		// The harvest points at that CSW and has empty date bounds.
		final String harvest = register("CSWHarvestDS", "<CSW_IDENTIFIER>" + csw + "</CSW_IDENTIFIER><DATE_FROM/><DATE_TO/><OBJECT_TYPE>csw:Record</OBJECT_TYPE>");
		final NodeToken stored = last(started(harvest));
		assertEquals("done", stored.getNode().getName());
		// The harvest ended at done and stored two records.
		assertEquals(2, records(stored.getEnv().getAttribute("dataSource")).size());

		// Running harvest.xml directly with both ids sets the CSW profile's DATA_SINK to the
		// created store with type=REFRESH.
		final GraphProcess process = WorkflowRunner.run(context, new File(getClass().getResource("harvest.xml").toURI()), "cswHarvestId=" + harvest, "cswId=" + csw);
		assertEquals(csw, last(process).getEnv().getAttribute("cswId"));
		final String mdId = last(process).getEnv().getAttribute("emf_native_id");
		assertEquals("dnet://MDStoreDS/" + mdId + "?type=REFRESH", lookup.getResourceProfileByQuery("//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value='" + csw + "']//DATA_SINK/string()"));
		assertTrue(records(last(process).getEnv().getAttribute("dataSource")).toString().contains(">obs1</dc:identifier>"));
	}

	private String store() throws Exception {
		// The ESPAS format is registered only if no profile with that NAME exists, so repeated
		// calls reuse it. Its title field matches a title element in any namespace through
		// local-name().
		if (lookup.quickSearchProfile("//RESOURCE_PROFILE[.//NAME='ESPAS']").isEmpty()) register("MDFormatDS", "<NAME>ESPAS</NAME><LAYOUTS><LAYOUT name='index'><FIELDS><FIELD name='title' xpath=\"//*[local-name()='title']\"/></FIELDS></LAYOUT></LAYOUTS>");
		// Each call creates a new store holding the records a and b.
		return context.getBean(MDStoreService.class).createStore("ESPAS", "espas", "index", Map.of("a", "<r><title>Alpha</title></r>", "b", "<r><title>Beta</title></r>"));
	}

	private String indexSize(final String index) throws Exception {
		return lookup.getResourceProfileByQuery("//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value='" + index + "']//INDEX_SIZE/string()");
	}

	@Test
	public void reindexHandlerFeedsAnIndexWhoseFreshRecordsStayEastOfUtc() throws Exception {
		final String mdId = store();
		final TimeZone zone = TimeZone.getDefault();
		// The notification runs with a default time zone ahead of UTC. The previous default is
		// restored in finally, even if notifying throws.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			final CSWReindexNotificationHandler handler = context.getBean(CSWReindexNotificationHandler.class);
			handler.notified("s", handler.getTopicPrefix() + mdId, mdId, null);
		} finally {
			TimeZone.setDefault(zone);
		}
		final NodeToken done = last(started(mdId));
		assertEquals("done", done.getNode().getName());
		// The handler's run fed the index as an UPDATE, and both records of the store ended up in
		// it.
		assertEquals("UPDATE", done.getEnv().getAttribute("feedingType"));
		assertEquals("2", indexSize(done.getEnv().getAttribute("id")));
	}

	@Test
	public void reindexPassFeedsTheObservationsInTwoPartsAndDeletesTheRecordsFedBeforeTheIndexDate() throws Exception {
		store();
		final JdbcTemplate db = new JdbcTemplate(context.getBean("rulesDataSource", javax.sql.DataSource.class));
		// Three observations: o1 with result r1, and o2 and o3 with none.
		db.update("delete from observation; insert into observation values ('o1', 'r1'), ('o2', null), ('o3', null)");
		// Index dates are formatted in UTC with a Z suffix, whatever the default zone is.
		final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The first pass has indexDate now and the second one hour later (3600000 ms). According
		// to the expected sizes, the first pass feeds 3 records and the second, dated after them,
		// leaves the index empty.
		for (final long later : new long[] { 0, 3600000 }) {
			final GraphProcess process = WorkflowRunner.run(context, new File(getClass().getResource("reindex.xml").toURI()), "format=ESPAS", "layout=index",
					"interpretation=espas", "indexDate=" + utc.format(new Date(System.currentTimeMillis() + later)));
			assertEquals("done", last(process).getNode().getName());
			assertEquals(later == 0 ? "3" : "0", indexSize(last(process).getEnv().getAttribute("id")));
		}
	}

	@Test
	public void databaseJobsUpdateCollectionsImportLocationsComputeMeasurementsAndReadOntologies() throws Exception {
		final JdbcTemplate db = new JdbcTemplate(context.getBean("rulesDataSource", javax.sql.DataSource.class));
		// Empties every table the jobs read or write, so that the results below come only from
		// this test's rows.
		for (final String table : new String[] { "observationcollection", "observation", "observation_context", "result", "result_onlineresource",
				"onlineresource", "location.observation_locationfile", "location.location", "views.observation", "views.location",
				"views.observation_location", "views.measurement" }) {
			db.update("delete from " + table);
		}
		// This is a stale link from c1 to old. The expected links no longer contain it, so the
		// collection update rewrites the links rather than adding to them.
		db.update("insert into shadow.observation_observationcollection values ('old', 'c1')");
		// c1 matches ids by wildcard, c2 names two ids, and bad has a query that does not parse.
		// The expected links show that bad matches nothing and does not stop the others: c1 gets
		// obs1 and obs2, and c2 gets loc1 and obs1.
		db.update("insert into observationcollection values ('c1', 'id = \"obs*\"'), ('c2', 'id = \"obs1\" OR id = loc1'), ('bad', 'id = (')");
		db.update("insert into observation values ('obs1', null), ('obs2', null), ('loc1', 'r1'), ('loc2', 'r2')");
		db.update("insert into observation_context values ('obs1', 'loc1', 'http://ontology.espas-fp7.eu/relatedObservationRole/satelliteLocation')");
		// obs1's locations in two files, obs2's in a file that breaks after its first batch (of 2)
		db.update("insert into observation_context values ('obs2', 'loc2', 'http://ontology.espas-fp7.eu/relatedObservationRole/satelliteLocation')");
		// r1 has two location files (or1 and or2), and r2 has one (or3).
		db.update("insert into result values ('r1'), ('r2'); insert into result_onlineresource values ('r1', 'or1'), ('r1', 'or2'), ('r2', 'or3')");
		db.update("insert into onlineresource values ('or1', ?), ('or2', ?), ('or3', ?)", file("locations.txt"), file("locationsLater.txt"), file("locationsBroken.txt"));
		// p2's resolution is under a second: no step, no measurement
		db.update("insert into views.observation values ('p1', '2012-01-01 00:00', '2012-01-01 01:00', '30 minutes'), ('p2', '2012-01-01 00:00', '2012-01-01 00:00:02', '0.5 seconds')");
		db.update("insert into views.location values ('l1', 'POINT(1 2)', 'EPSG:4326'); insert into views.observation_location values ('p1', 'l1'), ('p2', 'l1')");

		// database.xml takes no parameters.
		final GraphProcess process = WorkflowRunner.run(context, new File(getClass().getResource("database.xml").toURI()));
		assertEquals("done", last(process).getNode().getName());
		assertEquals(List.of("c1 obs1", "c1 obs2", "c2 loc1", "c2 obs1"), db.queryForList(
				"select observationcollection || ' ' || observation from shadow.observation_observationcollection order by 1", String.class));
		assertEquals(List.of("GEI 1 2 3", "GEI 1.5 2.5 3.5", "GEI 2 3 4", "GSE 3 4 5"),
				db.queryForList("select crs || ' ' || x || ' ' || y || ' ' || z from location.location order by date", String.class));
		// Only obs1's two files are recorded as read; obs2's broken file is not.
		assertEquals(List.of("obs1", "obs1"), db.queryForList("select observation from location.observation_locationfile", String.class));
		// p1 spans one hour in 30-minute steps, which gives its two measurements, both at l1.
		assertEquals(List.of("p1 POINT(1 2)", "p1 POINT(1 2)"), db.queryForList("select observation || ' ' || location from views.measurement", String.class));
		final List<String> concepts = records(last(process).getEnv().getAttribute("dataSource"));
		assertEquals(2, concepts.size());
		assertTrue(concepts.get(0).contains("<label>Particle</label>") && concepts.get(1).contains("<broader>urn:c:particle</broader>"));
	}

	@Test
	public void providerStatusIsRecordedForTheProviderAnsweringAndTheOnesNot() throws Exception {
		// accepts connections and never answers
		final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// An HTTP server on a free port answers every request with 200 and no body.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		final JdbcTemplate db = new JdbcTemplate(context.getBean("rulesDataSource", javax.sql.DataSource.class));
		try {
			// Only the three providers inserted below are checked.
			db.update("delete from dataprovider; delete from dataprovider_status");
			// up answers, down points at port 1 on the loopback, and silent accepts connections
			// but never answers.
			db.update("insert into dataprovider values ('up', ?, 'Up'), ('down', 'http://127.0.0.1:1/', 'Down'), ('silent', ?, 'Silent')",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/", "http://127.0.0.1:" + silent.getLocalPort() + "/");
			final DataProviderStatusMonitor monitor = context.getBean(DataProviderStatusMonitor.class);
			monitor.execute();
			// Waits up to 400 × 50 ms (about 20 s) for the silent provider's row, since that
			// provider is the one that never answers.
			for (int i = 0; i < 400 && db.queryForObject("select count(*) from dataprovider_status where dataprovider = 'silent'", Integer.class) < 1; i++) Thread.sleep(50);
			// the check of the silent one gives up its thread once the sweep has stopped waiting for it
			for (int i = 0; i < 100 && ((ThreadPoolExecutor) monitor.executor).getActiveCount() > 0; i++) Thread.sleep(50);
			assertEquals(0, ((ThreadPoolExecutor) monitor.executor).getActiveCount());
		} finally {
			server.stop(0);
			silent.close();
		}
		// Both the unreachable provider and the silent one are recorded as false; only up is
		// recorded as true.
		assertEquals(List.of("down false", "silent false", "up true"), db.queryForList("select dataprovider || ' ' || status from dataprovider_status order by 1", String.class));
		// no provider of the test is checked when the program starts next (in the tests' start, its check would race this one)
		db.update("delete from dataprovider");
	}
}
