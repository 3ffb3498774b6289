/*
 * Runs the dataStructures graph on a store, a repository profile and a harvesting instance. It
 * then checks through the lookup service the profiles the graph created, changed and deleted. The
 * static helpers are shared: register fills PROFILE and registers it with isStandIn, and token
 * finds a node's token by name. OpenaireWorkflowTest and IndexWorkflowTest import both helpers.
 */
package eu.bratavex.enabling.manager.msro.wf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.manager.msro.WorkflowRunner;
import eu.bratavex.stubs.mdstore.MDStoreService;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class DataStructureWorkflowTest {

	/**
	 * The arguments are the resource type, the kind prefix and the CONFIGURATION body. For
	 * example, type RepositoryService gives RepositoryServiceResourceType and kind
	 * RepositoryServiceResources.
	 */
	static final String PROFILE = "<RESOURCE_PROFILE><HEADER><RESOURCE_IDENTIFIER value=''/><RESOURCE_TYPE value='%s'/>"
			+ "<RESOURCE_KIND value='%sResources'/><DATE_OF_CREATION value=''/></HEADER><BODY><CONFIGURATION>%s</CONFIGURATION><STATUS/></BODY></RESOURCE_PROFILE>";

	@Autowired
	private ApplicationContext context;

	@Autowired
	private ISLookUpService lookup;

	/**
	 * Returns the identifier the registry assigns to the new profile.
	 */
	static String register(final ApplicationContext context, final String type, final String configuration) throws Exception {
		return context.getBean("isStandIn", ISRegistryService.class).registerProfile(
				String.format(PROFILE, type + "ResourceType", type, configuration));
	}

	/**
	 * Scans tokens in process order and returns the first one whose node has this name, so a node
	 * visited twice yields its earliest token. It returns null if the node was never reached.
	 */
	public static NodeToken token(final GraphProcess process, final String node) {
		for (final NodeToken t : process.getNodeTokens()) {
			if (t.getNode().getName().equals(node)) return t;
		}
		return null;
	}

	@Test
	public void hdsIsMadeManagedAndFoundThenHiAndStoreAreManagedVerifiedAndDeleted() throws Exception {
		// A store holding a single record, passed to the graph as DMF_driver_id.
		final String store = context.getBean(MDStoreService.class).createStore("DMF", "driver", "index", Map.of("a", "<record/>"));
		// The repository offers the DMF format and has aggregatorName DRIVER in its extra fields.
		final String repo = register(context, "RepositoryService", "<OFFICIAL_NAME>Repo</OFFICIAL_NAME><FORMATS><FORMAT>DMF</FORMAT></FORMATS>"
				+ "<EXTRA_FIELDS><FIELD><key>aggregatorName</key><value>DRIVER</value></FIELD></EXTRA_FIELDS>");
		final String hi = register(context, "HarvestingInstanceDS", "<REPOSITORY_SERVICE_IDENTIFIER>" + repo
				+ "</REPOSITORY_SERVICE_IDENTIFIER><AGGREGATOR_SERVICE_IDENTIFIER/><AGGREGATING_UNIT><MDSTORE_DS_IDENTIFIER>" + store
				+ "</MDSTORE_DS_IDENTIFIER></AGGREGATING_UNIT>");

		final GraphProcess process = WorkflowRunner.run(context, new File(getClass().getResource("dataStructures.xml").toURI()),
				"repositoryId=" + repo, "DMF_driver_id=" + store, "hiId=" + hi);

		final List<NodeToken> tokens = process.getNodeTokens();
		assertEquals("done", tokens.get(tokens.size() - 1).getNode().getName());
		// the hds profile from the template, managed by the data manager service, found for the repository
		final String hds = token(process, "findHds").getEnv().getAttribute("hdsId");
		// The profile that createHds made is the one findHds finds for the repository.
		assertEquals(token(process, "createHds").getEnv().getAttribute("dataDsId"), hds);
		// The data manager service's id is expected both as DATA_MANAGER_SERVICE_IDENTIFIER and as
		// MANAGED_BY of the new profile.
		final String dataManager = lookup.getResourceProfileByQuery(
				"collection('/db/DRIVER/ServiceResources/DataManagerServiceResourceType')//RESOURCE_IDENTIFIER/@value/string()");
		// The five fields are joined with bars into one string, so a single equality checks all of
		// them.
		assertEquals(List.of(repo + "|DMF|dnet://MDStore/" + store + "|" + dataManager + "|" + dataManager), lookup.quickSearchProfile(
				"//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value='" + hds + "']/concat(.//REPOSITORY_SERVICE_IDENTIFIER, '|', "
						+ ".//METADATA_FORMAT, '|', .//DATA_SOURCE, '|', .//DATA_MANAGER_SERVICE_IDENTIFIER, '|', .//MANAGED_BY)"));
		// the aggregator manages the hi; the store and then the hi were deleted, the second delete failed
		assertEquals(1, lookup.quickSearchProfile("//MANAGED_RESOURCES/RESOURCE[@id='" + hi + "']").size());
		// Neither the harvesting instance nor the store profile is left.
		assertTrue(lookup.quickSearchProfile("//RESOURCE_IDENTIFIER[@value='" + hi + "' or @value='" + store + "']").isEmpty());
		// The second delete is recorded as an error on its token instead of ending the process.
		assertTrue(token(process, "deleteHiAgain").getEnv().getAttribute("error").startsWith("cannot find harvesting instance"));
		// The error is not carried on to done's env.
		assertNull(token(process, "done").getEnv().getAttribute("error"));
	}
}
