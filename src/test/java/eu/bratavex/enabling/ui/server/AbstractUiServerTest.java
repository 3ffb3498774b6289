/*
 * Registers one shared set of profiles in the registry before the first test, through the registry
 * service that the injected locator finds, and keeps their identifiers in static fields that
 * subclass tests read. register wraps each body in a RESOURCE_PROFILE whose header carries the
 * type and, for aggregator and hosting-node types, a service resource kind. The harvesting
 * instance names the repository and both metadata stores, and the manager map ties the index to
 * the dmf store, so the profiles must be registered in this order. Subclasses reach the lookup and
 * registry servlets through the injected fields.
 */
package eu.bratavex.enabling.ui.server;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;

/**
 * The UI's servlets and controllers as the web application joins them: the DispatcherServlet's
 * context (mvc-context.xml) under the shared test context, over a small infrastructure: a
 * repository with its harvesting instance, two metadata stores (oai_dc, dmf), the index of the dmf
 * one in the manager map, and an aggregator with a blackboard message.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextHierarchy({ @ContextConfiguration("classpath:test-context.xml"), @ContextConfiguration("classpath:mvc-context.xml") })
public abstract class AbstractUiServerTest {

	// These fields are static so the identifiers outlive the per-test instances that JUnit
	// creates. repo also marks that the set exists, and ManagerRulesTest resets it to null to
	// force registration again.
	protected static String repo, mdDc, mdDmf, hi, index;

	@Resource(name = "registryLocator")
	protected ServiceLocator<ISRegistryService> registryLocator;

	@Resource(name = "/userinterface/lookup.do")
	protected HopeLookupServlet lookup;

	@Resource(name = "/userinterface/registry.do")
	protected RegistryServlet registry;

	@Before
	public void registerInfrastructure() throws Exception {
		// This method runs before every test but registers only while repo is null. After a reset
		// to null, the whole set is registered again with new identifiers.
		if (repo != null) return;
		repo = register("RepositoryServiceResourceType", "<CONFIGURATION><OFFICIAL_NAME>Repo One</OFFICIAL_NAME><ENGLISH_NAME>Repo One</ENGLISH_NAME>"
				+ "<REPOSITORY_INSTITUTION>Inst</REPOSITORY_INSTITUTION><ICON_URI/><ADMIN_INFO>a@example.org</ADMIN_INFO><REPOSITORY_WEBPAGE/>"
				+ "<TYPOLOGY>DSpace</TYPOLOGY><COUNTRY>IT</COUNTRY><LATITUDE>41.9</LATITUDE><LONGITUDE>12.5</LONGITUDE><TIMEZONE>1.0</TIMEZONE>"
				+ "<EXTRA_FIELDS><FIELD><key>aggregatorName</key><value>Aggr1</value></FIELD></EXTRA_FIELDS><INTERFACES><INTERFACE>"
				+ "<ACCESS_PROTOCOL>OAI</ACCESS_PROTOCOL><BASE_URL>http://oai.example.org/oai</BASE_URL><FORMATS><FORMAT>oai_dc</FORMAT></FORMATS>"
				+ "<SETS/></INTERFACE></INTERFACES></CONFIGURATION><STATUS><NUMBER_OF_OBJECTS>10</NUMBER_OF_OBJECTS></STATUS>");
		mdDc = register("MDStoreDSResourceType", store("oai_dc"));
		mdDmf = register("MDStoreDSResourceType", store("dmf"));
		// mdDc and mdDmf must already be assigned, since their identifiers are joined into the
		// configuration.
		hi = register("HarvestingInstanceDSResourceType", "<CONFIGURATION><REPOSITORY_SERVICE_IDENTIFIER>" + repo + "</REPOSITORY_SERVICE_IDENTIFIER>"
				+ unit("oai_dc", mdDc) + unit("dmf", mdDmf) + "</CONFIGURATION>");
		index = register("IndexDSResourceType", "<STATUS><INDEX_SIZE>10</INDEX_SIZE><INDEX_LAST_UPDATE>2020-01-01T00:00:00+01:00</INDEX_LAST_UPDATE></STATUS>");
		// The map links the index to mdDmf only, so mdDc is left without an index.
		register("ManagerServiceMapDSResourceType", "<CONFIGURATION><INDEX_MAP><INDEX id='" + index + "' format='dmf'><MDSTORE id='" + mdDmf
				+ "'/></INDEX></INDEX_MAP></CONFIGURATION>");
		register("AggregatorServiceResourceType", "<CONFIGURATION><SERVICE_PROPERTIES><PROPERTY key='name' value='Aggr1'/>"
				+ "<PROPERTY key='url' value='http://aggr.example.org/'/></SERVICE_PROPERTIES></CONFIGURATION>"
				+ "<BLACKBOARD><MESSAGE id='m1' date='2020-01-01'><ACTION>CREATE</ACTION><ACTION_STATUS>DONE</ACTION_STATUS></MESSAGE></BLACKBOARD>");
	}

	protected String register(final String type, final String body) throws Exception {
		// Types starting with Aggregator or HostingNode get the ServiceResources kind element.
		// Every other type gets an empty string: RepositoryServiceResourceType, for example,
		// yields a header with only type and URI.
		final String kind = type.startsWith("Aggregator") || type.startsWith("HostingNode") ? "<RESOURCE_KIND value='ServiceResources'/>" : "";
		// The returned identifier is the one the registry assigns. The RESOURCE_URI is built from
		// the type alone, so all profiles of one type share it.
		return registryLocator.getService().registerProfile("<RESOURCE_PROFILE><HEADER><RESOURCE_TYPE value='" + type + "'/>" + kind
				+ "<RESOURCE_URI value='http://127.0.0.1/" + type + "'/></HEADER><BODY>" + body + "</BODY></RESOURCE_PROFILE>");
	}

	// Both stores get the same record count of 10 and the same storage status; only the format
	// differs.
	private static String store(final String format) {
		return "<CONFIGURATION><METADATA_FORMAT>" + format + "</METADATA_FORMAT></CONFIGURATION><STATUS><NUMBER_OF_RECORDS>10</NUMBER_OF_RECORDS>"
				+ "<LAST_STORAGE_DATE>2020-01-02T00:00:00+01:00</LAST_STORAGE_DATE></STATUS>";
	}

	// One aggregating unit per format. The harvesting instance gets two of them, which is how it
	// names both stores.
	private static String unit(final String format, final String mdId) {
		return "<AGGREGATING_UNIT><METADATA_FORMAT>" + format + "</METADATA_FORMAT><MDSTORE_DS_IDENTIFIER>" + mdId
				+ "</MDSTORE_DS_IDENTIFIER></AGGREGATING_UNIT>";
	}
}
