/*
 * Builds indexes from a store through the index graph and checks them both in the IS profiles and
 * through a SOAP search. One test also deletes the index, and the other runs the generated reindex
 * graph. indexedStore is the shared setup: it registers a format, makes a two-record store, runs
 * index.xml and returns the index id held by the done token.
 */
package eu.bratavex.enabling.manager.msro.wf;

import static eu.bratavex.enabling.manager.msro.wf.DataStructureWorkflowTest.register;
import static eu.bratavex.enabling.manager.msro.wf.DataStructureWorkflowTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.data.index.IIndexService;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.manager.msro.WorkflowRunner;
import eu.bratavex.enabling.resultset.rmi.ResultSetService;
import eu.bratavex.enabling.tools.ServiceResolver;
import eu.bratavex.soap.cxf.StandaloneCxfEndpointReferenceBuilder;
import eu.bratavex.stubs.mdstore.MDStoreService;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class IndexWorkflowTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private ISLookUpService lookup;

	/** Makes a store of the two records, then an index of format/index fed from it; returns the index id. */
	public static String indexedStore(final ApplicationContext context, final String format, final String repo, final String[] store) throws Exception {
		// The index layout has two fields: title, matched by local name so namespaces do not
		// matter, and repositoryId.
		register(context, "MDFormatDS", "<NAME>" + format + "</NAME><LAYOUTS><LAYOUT name='index'><FIELDS><FIELD name='title' xpath=\"//*[local-name()='title']\"/>"
				+ "<FIELD name='repositoryId' xpath='//repositoryId'/></FIELDS></LAYOUT></LAYOUTS>");
		// The second record's title holds escaped markup as text.
		store[0] = context.getBean(MDStoreService.class).createStore(format, "driver", "index",
				Map.of("a", "<record><title>Alpha beta</title><repositoryId>" + repo + "</repositoryId></record>", "b",
						"<record><title>Gamma &lt;i&gt;ray&lt;/i&gt;</title><repositoryId>" + repo + "</repositoryId></record>"));
		final GraphProcess process = WorkflowRunner.run(context, new File(IndexWorkflowTest.class.getResource("index.xml").toURI()), "format=" + format,
				"layout=index", "interpretation=driver", "mdId=" + store[0], "dataSource=dnet://MDStore/" + store[0]);
		final List<NodeToken> tokens = process.getNodeTokens();
		// The assertion message is the last token's error, so a run that stops short shows why.
		assertEquals(tokens.get(tokens.size() - 1).getEnv().getAttribute("error"), "done", tokens.get(tokens.size() - 1).getNode().getName());
		return token(process, "done").getEnv().getAttribute("id");
	}

	@Test
	public void indexIsCreatedRegisteredFedSearchedAndDeleted() throws Exception {
		final String[] store = new String[1];
		final String index = indexedStore(context, "DMF", "r1", store);
		// INDEX_SIZE 2 counts both records, and the index map ties this index to the store.
		assertEquals(List.of("2|" + store[0]), lookup.quickSearchProfile("concat(//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value='" + index
				+ "']//INDEX_SIZE, '|', //INDEX_MAP/INDEX[@id='" + index + "']/MDSTORE/@id)"));

		// searched as the index page does: index service and result set through their SOAP addresses
		final ServiceResolver resolver = context.getBean(ServiceResolver.class);
		// The index service's SOAP address comes from its registered profile.
		final String address = lookup.getResourceProfileByQuery("//RESOURCE_PROFILE[.//RESOURCE_TYPE/@value='IndexServiceResourceType']//PROTOCOL/@address/string()");
		// The query needs repositoryId r1 and title alpha, which only record a matches, hence one
		// element below.
		final W3CEndpointReference epr = resolver.getService(IIndexService.class,
				context.getBean(StandaloneCxfEndpointReferenceBuilder.class).getEndpointReference(address, null, null, address + "?wsdl", null, null))
				.indexLookup("all", "(repositoryId=\"r1\") AND (title=alpha)", "DMF", "index");
		final ResultSetService rs = resolver.getService(ResultSetService.class, epr);
		final String rsId = resolver.getResourceIdentifier(epr);
		assertEquals(1, rs.getNumberOfElements(rsId));
		// The __dsversion element is removed before comparing, so only the stored fields are
		// checked.
		assertEquals("<indexRecord format=\"DMF\"><title>Alpha beta</title><repositoryId>r1</repositoryId></indexRecord>",
				rs.getResult(rsId, 1, 20, "WAITING").get(0).replaceAll("<__dsversion>.*</__dsversion>", ""));

		final GraphProcess deletion = WorkflowRunner.run(context, new File(getClass().getResource("deleteIndex.xml").toURI()), "id=" + index);
		// The third token of the deletion run is done.
		assertEquals("done", deletion.getNodeTokens().get(2).getNode().getName());
		assertTrue(lookup.quickSearchProfile("//RESOURCE_IDENTIFIER[@value='" + index + "']").isEmpty());
	}

	@Test
	public void generatedReindexGraphFeedsTheOutdatedIndexAndSkipsTheRepositoryWithout() throws Exception {
		final String[] store = new String[1];
		final String index = indexedStore(context, "DMF", "r3", store);
		// Writing an old timestamp into INDEX_LAST_UPDATE makes the index outdated for the reindex
		// graph.
		final String old = "2000-01-01T00:00:00Z";
		context.getBean("isStandIn", ISRegistryService.class).executeXUpdate("for $x in collection('')//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value='"
				+ index + "'] return update value $x//INDEX_LAST_UPDATE with '" + old + "'");
		// Repository A gets a harvesting instance on the store; repository B gets none and is the
		// one to be skipped.
		final String repoA = register(context, "RepositoryService", "<OFFICIAL_NAME>A</OFFICIAL_NAME>");
		register(context, "RepositoryService", "<OFFICIAL_NAME>B</OFFICIAL_NAME>");
		register(context, "HarvestingInstanceDS", "<REPOSITORY_SERVICE_IDENTIFIER>" + repoA
				+ "</REPOSITORY_SERVICE_IDENTIFIER><AGGREGATING_UNIT><MDSTORE_DS_IDENTIFIER>" + store[0] + "</MDSTORE_DS_IDENTIFIER></AGGREGATING_UNIT>");

		// the runner starts the generated graph, as the manager service does
		final GraphProcess process = WorkflowRunner.run(context, new File("reindexAllRepositories"));

		final List<NodeToken> tokens = process.getNodeTokens();
		assertEquals("success", tokens.get(tokens.size() - 1).getNode().getName());
		// Only nodes named with the feed_ prefix are counted; exactly one is expected, and it must
		// feed this index.
		int feeds = 0;
		for (final NodeToken t : tokens) {
			if (t.getNode().getName().startsWith("feed_")) {
				feeds++;
				assertEquals(index, t.getEnv().getAttribute("id"));
			}
		}
		assertEquals(1, feeds);
		// After the feed, the last-update value has moved off the old timestamp.
		assertNotEquals(old, lookup.getResourceProfileByQuery("//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value='" + index + "']//INDEX_LAST_UPDATE/string()"));
	}
}
