/*
 * Exercises the EFG workflows inside the Spring test context. Records go into a store through
 * MDStoreService, resource profiles are registered through the isStandIn registry bean, and
 * results are read back through the result-set client, the lookup service and the index. One test
 * drives ApplyPatch directly. Another runs the efg.xml graph end to end and checks the back links,
 * the patched feed and the index size. A third checks that creating a store and updating profiles
 * start the expected workflows, which it finds by polling GraphProcessRegistry.
 */
package eu.bratavex.enabling.manager.msro.efg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.httpclient.util.URIUtil;
import org.dom4j.Namespace;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.data.index.IIndexService;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.manager.msro.WorkflowRunner;
import eu.bratavex.enabling.resultset.ResultSetFactory;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.stubs.mdstore.MDStoreService;
import eu.bratavex.workflow.GraphProcessRegistry;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class EfgWorkflowTest {

	/**
	 * RECORD takes, in order, the identifier, the title and any extra markup that follows the
	 * title.
	 */
	private static final String RECORD = "<record><objIdentifier>%s</objIdentifier><title>%s</title>%s</record>";

	/**
	 * FAKE is the exact string expected from ApplyPatch when a patch does not apply, and in the
	 * valid feed for a record that has no objIdentifier.
	 */
	private static final String FAKE = "<record xmlns:dri='http://www.driver-repository.eu/namespace/dri'><header><dri:objIdentifier>FAKE</dri:objIdentifier>"
			+ "<dri:repositoryId>FAKE</dri:repositoryId></header><metadata /></record>";

	@Autowired
	private ApplicationContext context;

	@Autowired
	private ISLookUpService lookup;

	private String store(final Map<String, String> records) throws Exception {
		return context.getBean(MDStoreService.class).createStore("EFG", "efg", "index", records);
	}

	private String register(final String type, final String configuration) throws Exception {
		// Both the type and the kind are derived from the given type; for example, MDFormatDS
		// gives MDFormatDSResourceType and MDFormatDSResources. The identifier the registry
		// returns is what update and launched use later.
		return context.getBean("isStandIn", ISRegistryService.class).registerProfile("<RESOURCE_PROFILE><HEADER><RESOURCE_IDENTIFIER value=''/><RESOURCE_TYPE value='"
				+ type + "ResourceType'/><RESOURCE_KIND value='" + type + "Resources'/></HEADER><BODY><CONFIGURATION>" + configuration + "</CONFIGURATION></BODY></RESOURCE_PROFILE>");
	}

	private static String patch(final String record, final String patches) {
		// Builds a patches document for a single record: the record id inside dri:objIdentifier,
		// followed by the patch elements as given.
		return "<patches><dri:objIdentifier xmlns:dri='http://www.driver-repository.eu/namespace/dri'>" + record + "</dri:objIdentifier>" + patches + "</patches>";
	}

	private List<String> read(final W3CEndpointReference epr) {
		final List<String> records = new ArrayList<String>();
		for (final String r : context.getBean(ResultSetClientFactory.class).getClient(epr)) {
			// Any __dsversion element is stripped, so that records can be compared with RECORD and
			// FAKE exactly as written.
			records.add(r.replaceAll("<__dsversion>.*</__dsversion>", ""));
		}
		return records;
	}

	@Test
	public void applyPatchDoesEachOperationAndGivesThePlaceholderForAPatchThatDoesNotApply() throws Exception {
		// Record a starts out with note, year and an empty x, so each patch operation below has
		// something to act on.
		final String store = store(Map.of("a", String.format(RECORD, "a", "Old", "<note>n</note><year>1</year><x/>")));
		final ApplyPatch apply = new ApplyPatch(context.getBean(MDStoreService.class), store, new Namespace("efg", "http://www.europeanfilmgateway.eu/efg"));
		// Traced through the expected result: EDIT sets title to New, DELETENODE removes note from
		// /record, and VERIFYNODE adds the missing efg:country under x but leaves the existing
		// year alone. VERIFYATTRIBUTE adds an empty lang to x, ADDSUBTREE appends y, and the EDIT
		// on //missing changes nothing. The XML declaration is cut off before the comparison.
		assertEquals("<record><objIdentifier>a</objIdentifier><title>New</title><year>1</year><x lang=\"\">"
				+ "<efg:country xmlns:efg=\"http://www.europeanfilmgateway.eu/efg\"/><y>1</y></x></record>",
				apply.evaluate(patch("a", "<patch xpath='//title' value='New' operation='EDIT'/><patch xpath='/record' value='note' operation='DELETENODE'/>"
						+ "<patch xpath='//x' value='country' operation='VERIFYNODE'/><patch xpath='/record' value='year' operation='VERIFYNODE'/>"
						+ "<patch xpath='//x' value='lang' operation='VERIFYATTRIBUTE'/><patch xpath='//x' value='' operation='ADDSUBTREE'><y>1</y></patch>"
						+ "<patch xpath='//missing' value='v' operation='EDIT'/>")).replaceFirst("<\\?xml[^>]*>\\s*", ""));
		// Both an unknown operation (RENAME) and a record id that is not in the store yield FAKE.
		assertEquals(FAKE, apply.evaluate(patch("a", "<patch xpath='//title' value='New' operation='RENAME'/>")));
		assertEquals(FAKE, apply.evaluate(patch("nothere", "")));
	}

	@Test
	public void backlinksFilterAndPatchedIncrementalFeed() throws Exception {
		// The index layout of the EFG format takes its title field from //title, and the lookup at
		// the end of the test searches this field.
		register("MDFormatDS", "<NAME>EFG</NAME><LAYOUTS><LAYOUT name='index'><FIELDS><FIELD name='title' xpath='//title'/></FIELDS></LAYOUT></LAYOUTS>");
		// Record c has no objIdentifier, and a's relation to b is what the back-link step has to
		// mirror onto b.
		final String store = store(Map.of("a", String.format(RECORD, "a", "Alpha", "<relation>b</relation>"), "b", String.format(RECORD, "b", "Beta", ""), "c",
				"<record/>"));
		// The patches travel as a result set, whose address is URL-encoded into the
		// dataSourcePatches parameter.
		final W3CEndpointReference patches = context.getBean("resultSetFactory", ResultSetFactory.class).createResultSet(
				List.of(patch("b", "<patch xpath='//title' value='Gamma' operation='EDIT'/>")));
		// Each name=value pair goes into the workflow env. The same store serves as the source of
		// back links, as the data source and as mdId.
		final GraphProcess process = WorkflowRunner.run(context, new File(getClass().getResource("efg.xml").toURI()), "dsForBackLinks=dnet://MDStore/" + store,
				"mdId=" + store, "dataSource=dnet://MDStore/" + store, "format=EFG", "layout=index", "interpretation=efg",
				"dataSourcePatches=dnet://EPR/" + URIUtil.encodePath(patches.toString()));
		final List<NodeToken> tokens = process.getNodeTokens();
		// The last token is the node the process ended on. If the assertion fails, its message is
		// the env's error attribute.
		final NodeToken done = tokens.get(tokens.size() - 1);
		assertEquals(done.getEnv().getAttribute("error"), "done", done.getNode().getName());

		// the back link of a, the record c without objIdentifier as the placeholder, b fed again patched after a, b and c
		assertEquals("1", done.getEnv().getAttribute("fixed"));
		// b gained a relation back to a, yet its stored title is still Beta: the Gamma patch
		// changes only what is fed, not the stored record.
		assertEquals(String.format(RECORD, "b", "Beta", "<relation>a</relation>"), context.getBean(MDStoreService.class).deliverRecord(store, "b"));
		final List<String> valid = read((W3CEndpointReference) done.getEnv().getTransientAttribute("validEseEpr"));
		// Three valid records: a unchanged, FAKE in place of c, and b.
		assertEquals(3, valid.size());
		assertTrue(valid.contains(String.format(RECORD, "a", "Alpha", "<relation>b</relation>")));
		assertTrue(valid.contains(FAKE));
		final String index = done.getEnv().getAttribute("id");
		// An index size of 4 means a, b and c plus the second, patched feed of b.
		assertEquals("4", lookup.getResourceProfileByQuery("//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value='" + index + "']//INDEX_SIZE/string()"));
		// The title=gamma lookup finds exactly one index record, the one fed from the patched b.
		assertEquals(List.of("<indexRecord format=\"EFG\"><title>Gamma</title></indexRecord>"),
				read(context.getBean(IIndexService.class).indexLookup(index, "title=gamma", "EFG", "index")));
	}

	/** The env of the n-th process of the workflow started for the resource id, once it is complete. */
	private Env launched(final String id, final String workflow, final int n) throws InterruptedException {
		// Polls every 50 ms, up to 200 times (about 10 s), until at least n processes of that
		// workflow exist for the id and the n-th one is complete. If fewer than n were found by
		// then, get throws IndexOutOfBoundsException.
		List<GraphProcess> found = List.of();
		for (int i = 0; i < 200 && (found.size() < n || !found.get(n - 1).isComplete()); i++) {
			Thread.sleep(50);
			// getProcesses returns a copy taken under the registry's lock, oldest first, so n
			// counts the starts in order and filtering the copy cannot clash with new
			// registrations.
			found = context.getBean(GraphProcessRegistry.class).getProcesses(id).stream().filter(p -> p.getGraph().getName().equals(workflow)).toList();
		}
		return found.get(n - 1).getEnv();
	}

	private void update(final String id) throws Exception {
		// Resubmits the profile unchanged. This update is what the Update-OAI and reindexEFG
		// checks below wait on.
		context.getBean("isStandIn", ISRegistryService.class).updateProfile(id, lookup.getResourceProfile(id), "");
	}

	@Test
	public void handlersStartTheirWorkflowWithTheEnvTheyPrepare() throws Exception {
		// Creating an empty store is by itself enough to start cleanEFG and editEFG for it, each
		// with the store as its dataSource.
		final String store = store(Map.of());
		assertEquals("dnet://MDStore/" + store, launched(store, "cleanEFG", 1).getAttribute("dataSource"));
		assertEquals("dnet://MDStore/" + store, launched(store, "editEFG", 1).getAttribute("dataSource"));

		// A transformation from the store to an ese- store gives the store an ese sink.
		register("TransformationDS", "<DATA_SOURCE>dnet://MDStore/" + store + "</DATA_SOURCE><DATA_SINK>dnet://MDStore/ese-" + store
				+ "</DATA_SINK><SINK_METADATA_FORMAT name='ese'/>");
		update(store);
		// the first Update-OAI: the store had no ese sink at its creation, so none was started then
		assertEquals("dnet://MDStore/ese-" + store, launched(store, "Update-OAI", 1).getAttribute("dataSink"));

		// A second transformation names a repository service and has the store, with type=REFRESH,
		// as its sink.
		final String tds = register("TransformationDS", "<REPOSITORY_SERVICE_IDENTIFIER>repo-" + store + "</REPOSITORY_SERVICE_IDENTIFIER><DATA_SINK>dnet://MDStore/"
				+ store + "?type=REFRESH</DATA_SINK>");
		update(tds);
		final Env env = launched(tds, "reindexEFG", 1);
		assertEquals(List.of("dnet://MDStore/" + store, store, "EFG", "efg", "index"), List.of(env.getAttribute("dataSource"), env.getAttribute("mdId"),
				env.getAttribute("format"), env.getAttribute("interpretation"), env.getAttribute("layout")));
		// profileTDS holds the whole profile text, so only that it contains the id is checked.
		assertTrue(env.getAttribute("profileTDS").contains(tds));
		// A single reindexEFG process is found under both the repository id and the store id, so
		// both lookups give the same env.
		assertEquals(launched("repo-" + store, "reindexEFG", 1), launched(store, "reindexEFG", 1));
	}
}
