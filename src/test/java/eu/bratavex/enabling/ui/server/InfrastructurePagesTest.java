/*
 * Exercises the lookup and registry servlets behind the infrastructure pages, using the shared
 * profiles of the base class plus profiles that some tests add. Results are read back through
 * lookup calls and XQuery, so each test sees the registry state left by earlier ones. Counts are
 * therefore checked as lower bounds or as membership where other profiles may exist. The import
 * test works in a temporary folder that JUnit creates fresh for each test.
 */
package eu.bratavex.enabling.ui.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.bratavex.enabling.ui.common.beans.AllDSInfo;
import eu.bratavex.enabling.ui.common.beans.BlackBoardInfo;
import eu.bratavex.enabling.ui.common.beans.DHNInfo;
import eu.bratavex.enabling.ui.common.beans.ServiceInfo;

/** Services, schemas, data structures, blackboard, xquery, import, clean-up and network map. */
public class InfrastructurePagesTest extends AbstractUiServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void servicesListsTheStandInServices() {
		boolean found = false;
		for (final ServiceInfo s : lookup.listServices()) {
			// The |= accumulates, so one matching service anywhere in the list is enough.
			found |= s.getType().equals("ISLookUpServiceResourceType") && s.getUri().endsWith("/isLookUp?wsdl");
		}
		assertTrue(found);
	}

	@Test
	public void uploadedDefaultSchemasAreListed() {
		assertTrue(registry.uploadDefaultSchemas());
		assertTrue(lookup.listSchemas().contains("RepositoryServiceResourceType"));
	}

	@Test
	public void dataStructuresSummaryRecentAndOneType() {
		int stores = 0;
		for (final AllDSInfo ds : lookup.infoDataStructures()) {
			if (ds.getName().equals("MDStore")) stores = ds.getCount();
		}
		// The check uses >= rather than equality, since other tests register more stores in the
		// same registry.
		assertTrue(stores >= 2);
		// The base class registers five profiles whose types end in DSResourceType, so the limit
		// of five is reached.
		assertEquals(5, lookup.listRecentDataStructures(5).size());
		final List<Map<String, String>> rows = lookup.listDataStructures("MDStore");
		assertTrue(rows.stream().allMatch(row -> "MDStore".equals(row.get("Type"))));
		// At least one store row must report the 10 records set in the base class's store status.
		assertTrue(rows.stream().anyMatch(row -> "10".equals(row.get("Records"))));
	}

	@Test
	public void blackboardShowsTheMessages() throws Exception {
		// If message m1 is not listed, get() fails the test with NoSuchElementException.
		final BlackBoardInfo msg = lookup.listBlackboards().stream().filter(m -> "m1".equals(m.getMessageId())).findFirst().get();
		assertEquals("AggregatorServiceResourceType", msg.getResourceType());
		assertEquals("DONE", msg.getActionStatus());
	}

	@Test
	public void xqueryAndMalformedXquery() {
		assertEquals(List.of("Repo One"), lookup.executeQuery("collection('/db/DRIVER')//OFFICIAL_NAME[. = 'Repo One']/string()"));
		// A malformed query yields an empty list, not an exception.
		assertTrue(lookup.executeQuery("for $x in").isEmpty());
	}

	@Test
	public void importRegistersEveryProfileOfTheFolder() throws Exception {
		for (final String name : new String[] { "repo.xml", "vocabulary.xml" }) {
			// Copies the two profile files from the import/ test resources into the temporary
			// folder.
			Files.copy(getClass().getResourceAsStream("import/" + name), new File(folder.getRoot(), name).toPath());
		}
		// The expected summary for the two copied files is 2/2.
		assertEquals("2/2", registry.importProfiles(folder.getRoot().getPath()));
		assertEquals(List.of("Imported Repo"), lookup.executeQuery("collection('/db/DRIVER')//OFFICIAL_NAME[. = 'Imported Repo']/string()"));
		// The folder's first entry must now be a directory holding two entries, since list() on a
		// plain file returns null.
		assertEquals(2, folder.getRoot().listFiles()[0].list().length);
	}

	@Test
	public void cleanUpListsTheInconsistenciesAndCleansThem() throws Exception {
		// The false argument only lists inconsistencies; the result maps six category labels to
		// rows that each carry an id.
		Map<String, List<Map<String, String>>> res = lookup.cleanUP(false);
		assertEquals(6, res.size());
		// The shared repository has a harvesting instance, so it must not be listed here.
		assertTrue(res.get("REPOs without HI - Cleaning will INVALIDATE them").stream().noneMatch(m -> repo.equals(m.get("id"))));
		// mdDc appears in no INDEX_MAP entry, so it is reported as needing a feed.
		assertTrue(res.get("MDSTORES without index - to FEED (manually)").stream().anyMatch(m -> mdDc.equals(m.get("id"))));

		// a repository without HI, an HI of no repository and the store that only it names
		final String lone = register("RepositoryServiceResourceType", "<CONFIGURATION><OFFICIAL_NAME>Lone</OFFICIAL_NAME><LATITUDE>0</LATITUDE>"
				+ "<LONGITUDE>0</LONGITUDE></CONFIGURATION><STATUS><NUMBER_OF_OBJECTS>0</NUMBER_OF_OBJECTS></STATUS>");
		final String store = register("MDStoreDSResourceType", "<CONFIGURATION/>");
		// This instance names the repository id none, which matches no profile, and it is the only
		// instance that names the new store.
		final String orphan = register("HarvestingInstanceDSResourceType", "<CONFIGURATION><REPOSITORY_SERVICE_IDENTIFIER>none"
				+ "</REPOSITORY_SERVICE_IDENTIFIER><AGGREGATING_UNIT><MDSTORE_DS_IDENTIFIER>" + store + "</MDSTORE_DS_IDENTIFIER></AGGREGATING_UNIT></CONFIGURATION>");
		// The true argument performs the clean-up and still returns what it found.
		res = lookup.cleanUP(true);
		assertTrue(res.get("HIs without REPOSITORY - Cleaning will DELETE them").stream().anyMatch(m -> orphan.equals(m.get("id"))));
		assertTrue(res.get("MDSTORES without HI - Cleaning will DELETE them").stream().anyMatch(m -> store.equals(m.get("id"))));
		// A second listing after cleaning must be empty for every label announcing a deletion or
		// invalidation; other categories may stay non-empty.
		for (final Map.Entry<String, List<Map<String, String>>> e : lookup.cleanUP(false).entrySet()) {
			assertTrue(e.getKey(), !e.getKey().contains("DELETE") && !e.getKey().contains("INVALIDATE") || e.getValue().isEmpty());
		}
		// Invalidation moves the lone repository into the pending collection instead of deleting
		// it.
		assertEquals(List.of(lone), lookup.executeQuery("collection('/db/DRIVER/PendingRepositoryResources')//RESOURCE_IDENTIFIER[@value='" + lone + "']/@value/string()"));
		// The store named only by the orphan instance is gone from the whole registry.
		assertTrue(lookup.executeQuery("collection('/db/DRIVER')//RESOURCE_IDENTIFIER[@value='" + store + "']").isEmpty());
	}

	@Test
	public void networkMapShowsNodeWithServicesAndEditsIt() throws Exception {
		DHNInfo node = lookup.listDHNs().get(0);
		assertTrue(node.getServices().size() >= 2);
		node.setName("node one");
		node.setLat(45.5f);
		node.setLng(9.2f);
		// The edits are written back through the registry servlet, and the listing is read again
		// to confirm they persisted.
		assertTrue(registry.updateDHN(node));
		node = lookup.listDHNs().get(0);
		assertEquals("node one", node.getName());
		assertEquals(45.5f, node.getLat(), 0);
		assertEquals(9.2f, node.getLng(), 0);
		// a node whose profile gives no position is listed at 0, 0
		final String bare = register("HostingNodeManagerServiceResourceType", "<CONFIGURATION><SERVICE_PROPERTIES><PROPERTY key='name' value='bare'/>"
				+ "</SERVICE_PROPERTIES></CONFIGURATION>");
		// Only the timezone is asserted; it must read as 0 for a profile without position data.
		assertEquals(0f, lookup.listDHNs().stream().filter(n -> n.getIdentifier().equals(bare)).findFirst().get().getTimezone(), 0);
		// Removed so that the extra node does not remain in the shared registry.
		registry.deleteProfile(bare);
	}
}
