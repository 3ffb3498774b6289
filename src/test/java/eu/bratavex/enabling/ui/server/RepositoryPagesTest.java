/*
 * Checks the repository, aggregator and index pages through the lookup, registry and index
 * servlets, using the shared profiles of the base class and repositories added within the tests.
 * Repository listings are searched by identifier with find, which returns null when an identifier
 * is absent. Added repositories are filled by details, which always sets institution Inst and
 * aggregator Aggr1. The index query test first builds an indexed dmf store through
 * IndexWorkflowTest with the Spring context, then queries the first listed index address.
 */
package eu.bratavex.enabling.ui.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.annotation.Resource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import eu.bratavex.enabling.manager.msro.wf.IndexWorkflowTest;
import eu.bratavex.enabling.ui.common.beans.IndexInfo;
import eu.bratavex.enabling.ui.common.beans.MDStoreInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryStatusInfo;

/** Repositories list, map, popup, details, add and edit; aggregators; verify indexes; index queries. */
public class RepositoryPagesTest extends AbstractUiServerTest {

	@Resource(name = "/userinterface/authentication.do")
	private AuthenticationServlet authentication;

	@Resource(name = "/userinterface/index.do")
	private IndexServlet indexQueries;

	@Autowired
	private ApplicationContext context;

	private RepositoryStatusInfo find(final List<RepositoryStatusInfo> repos, final String id) {
		// Returns null instead of throwing, which lets popupInvalidatesValidatesAndDeletes show
		// that a deleted repository is no longer listed.
		return repos.stream().filter(r -> r.getIdentifier().equals(id)).findFirst().orElse(null);
	}

	@Test
	public void listOfTheUserAndMapShowTheRepositoryWithItsStatus() throws Exception {
		final RepositoryStatusInfo r = find(lookup.listRepositoriesForUser(authentication.authenticate("admin", "admin"), false), repo);
		assertEquals("Repo One", r.getName());
		assertEquals("Aggr1", r.getAggregator());
		// harvested store not indexed, aggregated one indexed
		assertEquals("2oai_dc.1dmf", r.getStatusImage());
		// The latitude of 41.9 from the base profile is read back as a float with zero tolerance.
		assertEquals(41.9f, find(lookup.listRepositories(false), repo).getLat(), 0);
		// A null session still gets the aggregator list.
		assertTrue(lookup.listAggregatorsForUser(null).contains("Aggr1"));
		// a repository whose profile has no size or position yet is listed with 0, for a super user and for its institution's user
		final String bare = register("RepositoryServiceResourceType", "<CONFIGURATION><OFFICIAL_NAME>Bare</OFFICIAL_NAME><REPOSITORY_INSTITUTION>Inst"
				+ "</REPOSITORY_INSTITUTION><LATITUDE/><LONGITUDE/></CONFIGURATION><STATUS><NUMBER_OF_OBJECTS/></STATUS>");
		// An empty NUMBER_OF_OBJECTS reads as size 0.
		assertEquals(0, find(lookup.listRepositories(false), bare).getSize());
		// alice's listing includes this Inst repository, and its empty LATITUDE reads as 0.
		assertEquals(0f, find(lookup.listRepositoriesForUser(authentication.authenticate("alice", "alice"), false), bare).getLat(), 0);
		registry.deleteProfile(bare);
	}

	@Test
	public void popupInvalidatesValidatesAndDeletes() throws Exception {
		// A repository added through the registry servlet starts pending; validate and invalidate
		// then toggle that state.
		final String id = registry.addRepository(details("To delete", 1, 2));
		assertTrue(find(lookup.listRepositories(false), id).isPending());
		registry.validateProfile(id);
		assertFalse(find(lookup.listRepositories(false), id).isPending());
		registry.invalidateProfile(id);
		assertTrue(find(lookup.listRepositories(false), id).isPending());
		assertTrue(registry.deleteProfile(id));
		// Once the repository is deleted, find returns null.
		assertEquals(null, find(lookup.listRepositories(false), id));
	}

	@Test
	public void detailsShowStoresAndTheirIndex() throws Exception {
		final RepositoryDetailsInfo d = lookup.getRepositoryDetailsInfo(repo, false);
		assertEquals("Repo One", d.getName());
		assertEquals(hi, d.getHiid());
		// The aggregator URL is the url property of the profile named Aggr1, which is the
		// repository's aggregatorName.
		assertEquals("http://aggr.example.org/", d.getAggrURL());
		assertEquals("http://oai.example.org/oai", d.getBaseUrl());
		// The two formats match the two aggregating units of the harvesting instance, not the
		// single FORMAT of the interface.
		assertEquals(2, d.getFormats().size());
		final MDStoreInfo dmf = lookup.getMDStoreInfo(List.of(mdDmf)).get(0);
		assertEquals("dmf", dmf.getMdName());
		// The dmf store reports the index that the manager map pairs with it.
		assertEquals(index, dmf.getIndex());
		assertEquals(10, dmf.getIndexSize());
		// The index's last update is earlier than the store's last storage date, and it is
		// reported as not updated.
		assertFalse(dmf.isIndexUpdated());
	}

	@Test
	public void addWithCoordinatesOrGeocodedAndEdit() throws Exception {
		// the country box: the program's vocabulary, held by the information service from the start
		assertEquals("Italy", lookup.loadCountries().get("IT"));
		// Nonzero coordinates are kept as given.
		final String id = registry.addRepository(details("New Repo", 10.5f, 20.5f));
		RepositoryDetailsInfo d = lookup.getRepositoryDetailsInfo(id, false);
		assertEquals(10.5f, d.getLat(), 0);
		// 0/0: the geocoding stand-in knows repository.example.org
		d = lookup.getRepositoryDetailsInfo(registry.addRepository(details("Geo Repo", 0, 0)), false);
		// These are the coordinates the geocoding lookup returns for the repository's site.
		assertEquals(52.52f, d.getLat(), 0);
		assertEquals(13.405f, d.getLng(), 0);
		registry.updateRepository(id, details("Renamed Repo", 1, 2));
		d = lookup.getRepositoryDetailsInfo(id, true);
		assertEquals("Renamed Repo", d.getName());
		assertEquals("Aggr1", d.getExtraFields().get("aggregatorName"));
	}

	@Test
	public void aggregatorsHarvestersAndTransformators() throws Exception {
		// Aggr1 is expected first, and no harvester or transformator profiles are registered.
		assertEquals("Aggr1", lookup.listAggregators().get(0).getName());
		assertTrue(lookup.listHarvesters().isEmpty());
		assertTrue(lookup.listTransformators().isEmpty());
	}

	@Test
	public void verifyIndexesFindsTheOutdatedIndex() throws Exception {
		// The shared index is expected as the first outdated entry, reported against the shared
		// repository.
		final IndexInfo info = lookup.getOldOrDuplicatedIndexes().get(0);
		assertEquals(repo, info.getRepositoryId());
		assertEquals(index, info.getIndexId());
	}

	@Test
	public void indexQueriesShowTheRecordsOfTheRepositoryThatMatchAndRefuseWhatIsNoCql() throws Exception {
		// Creates indexed dmf records of repository rq-1 before any query runs.
		IndexWorkflowTest.indexedStore(context, "dmf", "rq-1", new String[1]);
		final String address = lookup.listIndeces().get(0);
		final List<String> found = indexQueries.executeQueryCQL(address, "rq-1", "title=alpha");
		// A match yields a count line, a separator, then one line per record listing field names
		// and values.
		assertEquals(List.of("<b>Total of elements:</b> 1", "<hr>"), found.subList(0, 2));
		assertTrue(found.get(2).startsWith("<b>title:</b> Alpha beta<br><b>repositoryId:</b> rq-1<br>"));
		// Without a match, only the count line and the separator are returned.
		assertEquals(List.of("<b>Total of elements:</b> 0", "<hr>"), indexQueries.executeQueryCQL(address, "rq-1", "title=delta"));
		// a record's text is shown as text
		assertTrue(indexQueries.executeQueryCQL(address, "rq-1", "title=gamma").get(2).startsWith("<b>title:</b> Gamma &lt;i&gt;ray&lt;/i&gt;<br>"));
		// An invalid CQL query yields an ERROR line instead of an exception, and an empty
		// repository id is accepted.
		assertTrue(indexQueries.executeQueryCQL(address, "", "title = (").get(0).startsWith("<b>ERROR:</b>"));
	}

	/**
	 * Every field except the name and the coordinates is fixed, and both names take the same
	 * value.
	 */
	private static RepositoryDetailsInfo details(final String name, final float lat, final float lng) {
		final RepositoryDetailsInfo d = new RepositoryDetailsInfo();
		d.setName(name);
		d.setEnglishName(name);
		d.setInstitution("Inst");
		d.setUrl("http://repository.example.org/");
		d.setIcon("");
		d.setEmail("a@example.org");
		d.setPlatform("DSpace");
		d.setCountry("IT");
		d.setBaseUrl("http://repository.example.org/oai");
		d.setHarvProtocol("OAI");
		d.setHarvMetadataFormat("oai_dc");
		d.setLat(lat);
		d.setLng(lng);
		d.getExtraFields().put("aggregatorName", "Aggr1");
		return d;
	}
}
