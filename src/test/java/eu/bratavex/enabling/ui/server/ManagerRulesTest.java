/*
 * Drives the manager servlet's rules through verify, reactivate, configure and listing calls
 * against the injected information service, and checks the outcome with XQuery searches of the
 * registry. Before each test, every profile without a PARENT_ID or VOCABULARY_NAME is deleted, and
 * the base class's repo is reset so its shared profiles are registered anew when such a test next
 * runs. Profiles registered here are collected in created and deleted afterwards, skipping those a
 * rule already removed. Scheduled runs are observed through the SMTP server's received messages
 * and the static values of the demo controls.
 */
package eu.bratavex.enabling.ui.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import eu.bratavex.enabling.ui.common.beans.GraphInfo;
import eu.bratavex.enabling.ui.common.beans.ManagerRuleInfo;
import eu.bratavex.enabling.ui.common.beans.ProcessInfo;
import eu.bratavex.enabling.ui.common.services.MyGwtException;
import eu.bratavex.enabling.ui.server.workflow.rules.controls.TestDate;
import eu.bratavex.enabling.ui.server.workflow.rules.controls.TestVariable;
import eu.bratavex.stubs.SmtpServerLauncher;
import eu.bratavex.stubs.is.InformationService;

/**
 * The manager pages: the rules, their configuration, runs and saved graphs, and the processes.
 * Each check is made to fail by the profiles a test registers; the test removes what is left of
 * them.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextHierarchy({ @ContextConfiguration("classpath:test-context.xml"), @ContextConfiguration("classpath:mvc-context.xml") })
public class ManagerRulesTest {

	@Autowired
	private ManagerServlet servlet;

	@Autowired
	private InformationService is;

	@Autowired
	private SmtpServerLauncher smtp;

	// A per-test list, since JUnit builds a new instance for each test. pendingRepositoryIsEmptied
	// also adds an id that does not come from register.
	private final List<String> created = new ArrayList<String>();

	/** The rules act on the whole registry: only the stand-ins' own profiles (with a PARENT_ID) and the vocabularies stay. */
	@Before
	public void onlyStandInProfiles() throws Exception {
		// The rules scan the whole registry, so only profiles with a PARENT_ID and vocabularies
		// are kept.
		for (String id : query("//RESOURCE_PROFILE[not(.//PARENT_ID) and not(.//VOCABULARY_NAME)]//RESOURCE_IDENTIFIER/@value/string()")) {
			is.deleteProfile(id);
		}
		// Without this reset, AbstractUiServerTest would keep the identifiers of profiles just
		// deleted and skip registering them again.
		AbstractUiServerTest.repo = null;
	}

	@After
	public void removeProfiles() {
		for (String id : created) {
			// Exceptions are swallowed per id, so a profile already removed by a corrective action
			// does not stop the remaining deletions.
			try {
				is.deleteProfile(id);
			} catch (Exception e) {
				// deleted by the rule
			}
		}
	}

	private String register(final String type, final String body) throws Exception {
		// Unlike the base class's register, this adds the ServiceResources kind to every type
		// ending in ServiceResourceType except repositories, and writes no RESOURCE_URI.
		// DeadServiceResourceType gets the kind; RepositoryServiceResourceType does not.
		final String id = is.registerProfile("<RESOURCE_PROFILE><HEADER><RESOURCE_TYPE value='" + type + "'/>"
				+ (type.endsWith("ServiceResourceType") && !type.startsWith("Repository") ? "<RESOURCE_KIND value='ServiceResources'/>" : "")
				+ "</HEADER><BODY>" + body + "</BODY></RESOURCE_PROFILE>");
		// Recorded so that removeProfiles deletes it after the test.
		created.add(id);
		return id;
	}

	private String repo(final String officialName, final int size) throws Exception {
		// Every repository gets the English name Eng, which the name-fixing action copies into an
		// empty official name.
		return register("RepositoryServiceResourceType", "<CONFIGURATION><OFFICIAL_NAME>" + officialName + "</OFFICIAL_NAME><ENGLISH_NAME>Eng</ENGLISH_NAME>"
				+ "</CONFIGURATION><STATUS><NUMBER_OF_OBJECTS>" + size + "</NUMBER_OF_OBJECTS></STATUS>");
	}

	private String hi(final String repoId, final String mdId) throws Exception {
		// The ids are inserted verbatim and need not name real profiles; tests pass made-up ones
		// such as no-repo or md1.
		return register("HarvestingInstanceDSResourceType", "<CONFIGURATION><REPOSITORY_SERVICE_IDENTIFIER>" + repoId + "</REPOSITORY_SERVICE_IDENTIFIER>"
				+ "<AGGREGATING_UNIT><METADATA_FORMAT>dmf</METADATA_FORMAT><MDSTORE_DS_IDENTIFIER>" + mdId + "</MDSTORE_DS_IDENTIFIER></AGGREGATING_UNIT></CONFIGURATION>");
	}

	private String index(final int size) throws Exception {
		return register("IndexDSResourceType", "<STATUS><INDEX_SIZE>" + size + "</INDEX_SIZE></STATUS>");
	}

	private List<String> query(final String xquery) throws Exception {
		return is.quickSearchProfile(xquery);
	}

	/** Runs the rule, which has no configuration: it waits for a choice; choosing the action corrects it. */
	private void assertCorrectedByChoice(final String ruleId, final String action) throws Exception {
		// Runs the check. With no automatic action, the page must offer one reactivation link per
		// action, of the form #reactivaterule_<rule>|<action>.
		final String html = servlet.verifyRule(ruleId).getHtml();
		assertTrue(html, html.contains("<a href='#reactivaterule_" + ruleId + "|" + action + "'>"));
		// Reactivating with the chosen action must succeed, and the newest saved graph, at index
		// 0, must end in Corrected.
		assertTrue(servlet.reactivateRule(ruleId, action));
		assertEquals("Corrected", servlet.listSavedGraphs(ruleId).get(0).getFinalNode());
	}

	private ManagerRuleInfo info(final String category, final String ruleId) throws Exception {
		// A linear search of the category's rules; a missing rule fails the test with
		// AssertionError instead of returning null.
		for (ManagerRuleInfo info : servlet.listRules(category)) {
			if (info.getId().equals(ruleId)) return info;
		}
		throw new AssertionError("no rule " + ruleId);
	}

	private void configure(final String ruleId, final boolean auto, final String action, final boolean scheduled, final String cron) throws Exception {
		// The rule is always looked up in the Demo category, so only Demo rules can be configured
		// this way.
		final ManagerRuleInfo info = info("Demo", ruleId);
		info.setAutomatic(auto);
		info.setDefaultCorrectiveAction(action);
		info.setSchedulingEnabled(scheduled);
		info.setScheduling(cron);
		// Notification is switched on in every configuration, which the mail test relies on.
		info.setNotificationMode(true);
		// The cron test expects updateRule to throw MyGwtException for an expression it refuses.
		assertTrue(servlet.updateRule(info));
	}

	@Test
	public void listsCategoriesAndRules() throws Exception {
		// Category order matters, because the lists are compared element by element.
		assertEquals(List.of("Services", "Repositories", "Harvesting", "Indexes", "Demo"), servlet.listCategoryRules());
		final ManagerRuleInfo info = info("Repositories", "repoName");
		assertEquals("NOT RUNNING", info.getProcessStatus());
		// Each corrective action is encoded as id|label, in this order.
		assertEquals(List.of("ActionFixRepoNames|Fill the empty names from the other name", "ActionNull|Ignore the problem", "ActionFail|Give up: the rule fails"),
				info.getCorrectiveActions());
		assertEquals("ActionFixRepoNames", info.getDefaultCorrectiveAction());
		assertFalse(info.getAutomatic());
	}

	@Test
	public void changesConfigurationAndRefusesInvalidCron() throws Exception {
		configure("variable", true, "ActionNull", true, "0 0 3 * * ?");
		final ManagerRuleInfo info = info("Demo", "variable");
		assertEquals("ActionNull", info.getDefaultCorrectiveAction());
		assertTrue(info.getAutomatic() && info.isSchedulingEnabled() && info.getNotificationMode());
		assertEquals("0 0 3 * * ?", info.getScheduling());
		// The second configure must throw. The stored schedule is then read straight from the
		// config database to show that the refused update left it unchanged.
		try {
			configure("variable", true, "ActionNull", true, "every night");
			fail();
		} catch (MyGwtException e) {
			assertEquals("0 0 3 * * ?", servlet.getRulesManager().getConfigDatabase().getConfig("variable").getScheduling());
		}
		// Puts the rule back to manual and unscheduled before the test ends.
		configure("variable", false, "ActionProva1", false, "0 0 3 * * ?");
	}

	@Test
	public void passingCheckEndsStableAndIsSaved() throws Exception {
		// Saved graphs accumulate across tests, so they are counted first, and the new run must
		// add exactly one.
		final int saved = servlet.listSavedGraphs("indexManager").size();
		// Passes because the clean-up in @Before left no index outside a manager map.
		assertTrue(servlet.verifyRule("indexManager").getHtml().contains("Final status: Stable"));
		final List<GraphInfo> graphs = servlet.listSavedGraphs("indexManager");
		assertEquals(saved + 1, graphs.size());
		assertEquals("Stable", graphs.get(0).getFinalNode());
		// The end time must not precede the start time.
		assertTrue(graphs.get(0).getTimeEnd().compareTo(graphs.get(0).getTimeStart()) >= 0);
		// Index 0 is the newest saved graph, and its stable node must be rendered as visited.
		assertTrue(servlet.asSavedImageMap("indexManager", 0).getHtml().contains("<tr class='visited' style='background:#cfc'><td><b>stable</b>"));
	}

	@Test
	public void automaticCorrectionRechecks() throws Exception {
		configure("variable", true, "ActionProva1", false, "0 0 3 * * ?");
		// TestVariable.value is static and reset to 0 here; the automatic ActionProva1 correction
		// must leave it at 1.
		TestVariable.value = 0;
		assertTrue(servlet.verifyRule("variable").getHtml().contains("Final status: Corrected"));
		assertEquals(1, TestVariable.value);
	}

	@Test
	public void manualCorrectionWaitsForTheChosenAction() throws Exception {
		final String id = repo("", 0);
		hi(id, "md");
		servlet.verifyRule("repoName");
		// A manual rule stops after a failing check and waits for an action.
		assertEquals("WAITING FOR AN ACTION", info("Repositories", "repoName").getProcessStatus());
		// An action that this rule does not offer is refused with false, and the rule keeps
		// waiting for the later valid choice.
		assertFalse(servlet.reactivateRule("repoName", "ActionProva1"));
		assertCorrectedByChoice("repoName", "ActionFixRepoNames");
		// The fix copied Eng into the empty official name of the only repository left.
		assertEquals(List.of("Eng"), query("collection('/db/DRIVER/RepositoryServiceResources')//OFFICIAL_NAME/string()"));
	}

	@Test
	public void scheduledRunSendsItsNoticeByMail() throws Exception {
		// Counts the mails already received, so messages[mails] is the first one from this test.
		final int mails = smtp.getReceivedMessages().length;
		TestDate.date = 0;
		// An every-second schedule with automatic correction. The loop polls up to 300 times at
		// 100 ms, about 30 seconds, until a new mail arrives.
		configure("date", true, "ActionUpdateDate", true, "0/1 * * * * ?");
		try {
			for (int i = 0; i < 300 && smtp.getReceivedMessages().length == mails; i++) {
				Thread.sleep(100);
			}
		} finally {
			// Placed in finally, so the every-second schedule is turned off even if waiting fails.
			configure("date", false, "ActionUpdateDate", false, "0 0 2 * * ?");
		}
		final MimeMessage[] messages = smtp.getReceivedMessages();
		assertTrue(messages.length > mails);
		assertEquals("[Bratavex] Manager rules (autocorrection of rule  date)", messages[mails].getSubject());
		assertTrue(servlet.listSavedGraphs("date").stream().anyMatch(g -> g.getFinalNode().equals("Corrected")));
	}

	@Test
	public void deadServiceIsDeleted() throws Exception {
		// The service's SOAP address is expected to get no answer, so the deadProfiles rule flags
		// this profile.
		final String id = register("DeadServiceResourceType", "<PROTOCOLS><PROTOCOL name='SOAP' address='http://127.0.0.1:9/dead'/></PROTOCOLS>");
		assertCorrectedByChoice("deadProfiles", "ActionDeleteDeadProfiles");
		assertEquals(List.of(), query("collection('/db/DRIVER')//RESOURCE_IDENTIFIER[@value='" + id + "']"));
		// the stand-in services answer and stay
		assertEquals(1, query("collection('/db/DRIVER/ServiceResources/MSROServiceResourceType')//RESOURCE_IDENTIFIER").size());
	}

	@Test
	public void repositoryWithoutInstanceIsInvalidated() throws Exception {
		// A repository with no harvesting instance. Invalidation moves it to the pending
		// collection.
		final String id = repo("Repo", 0);
		assertCorrectedByChoice("repoWithoutHI", "ActionInvalidateRepoWithoutHI");
		assertEquals(List.of(id), query("collection('/db/DRIVER/PendingRepositoryResources')//RESOURCE_IDENTIFIER/@value/string()"));
	}

	@Test
	public void instanceWithoutRepositoryOrStoreIsDeleted() throws Exception {
		// also those that name a part of the id of a registered repository or store
		final String repo = repo("Repo", 0), md = register("MDStoreDSResourceType", "<CONFIGURATION/>");
		// Points at neither a real repository nor a real store.
		hi("no-repo", "no-store");
		// substring(1) drops the first character, so this instance names no registered repository
		// even though its string is contained in one.
		hi(repo.substring(1), md);
		assertCorrectedByChoice("hiWithoutRepo", "ActionDeleteHiWithoutRepo");
		// A second pair is needed because the first correction deleted both instances.
		hi("no-repo", "no-store");
		// The repository is real, but the store id lacks its first character.
		hi(repo, md.substring(1));
		assertCorrectedByChoice("hiWithoutMDStore", "ActionDeleteHiWithoutMDStore");
		// No harvesting instance is left, so both rules removed every instance they flagged.
		assertEquals(List.of(), query("collection('/db/DRIVER/HarvestingInstanceDSResources')//RESOURCE_IDENTIFIER"));
	}

	@Test
	public void storeWithoutInstanceIsDeleted() throws Exception {
		// A store that no harvesting instance names.
		register("MDStoreDSResourceType", "<CONFIGURATION><METADATA_FORMAT>dmf</METADATA_FORMAT></CONFIGURATION>");
		assertCorrectedByChoice("mdstoreWithoutHI", "ActionDeleteMDStoreWithoutHI");
	}

	@Test
	public void indexNotInManagerMapIsDeleted() throws Exception {
		// An index that no manager map names.
		index(3);
		assertCorrectedByChoice("indexManager", "ActionDeleteIndexNotManaged");
	}

	@Test
	public void managerMapEntryOfMissingStoreIsRemoved() throws Exception {
		final String md = register("MDStoreDSResourceType", "<CONFIGURATION><METADATA_FORMAT>dmf</METADATA_FORMAT></CONFIGURATION>");
		// ix2 points at the store id with _old appended, which no profile has, so its entry is
		// removed and ix1 remains.
		register("ManagerServiceMapDSResourceType", "<CONFIGURATION><INDEX_MAP><INDEX id='ix1'><MDSTORE id='" + md + "'/></INDEX>"
				+ "<INDEX id='ix2'><MDSTORE id='" + md + "_old'/></INDEX></INDEX_MAP></CONFIGURATION>");
		assertCorrectedByChoice("mdstoreManager", "ActionDeleteMDStoreIndexManager");
		assertEquals(List.of("ix1"), query("collection('/db/DRIVER')//INDEX_MAP/INDEX/@id/string()"));
	}

	@Test
	public void repositorySizeTakesIndexSize() throws Exception {
		final String repo = repo("Repo", 10);
		hi(repo, "md1");
		// index(7) is called inline for the map's id. The map ties that index to md1, the store of
		// the repository's instance, so the correction changes the size from 10 to the index size
		// 7.
		register("ManagerServiceMapDSResourceType", "<CONFIGURATION><INDEX_MAP><INDEX id='" + index(7) + "' format='dmf'><MDSTORE id='md1'/></INDEX>"
				+ "</INDEX_MAP></CONFIGURATION>");
		assertCorrectedByChoice("indexRepoSize", "ActionUpdateRepoSize");
		assertEquals(List.of("7"), query("collection('/db/DRIVER/RepositoryServiceResources')//NUMBER_OF_OBJECTS/string()"));
	}

	@Test
	public void pendingRepositoryIsEmptied() throws Exception {
		// Inserted directly as pending rather than through register, so its id is added to created
		// by hand.
		created.add(is.insertProfileForValidation("RepositoryServiceResourceType", "<RESOURCE_PROFILE><HEADER/><BODY><STATUS>"
				+ "<NUMBER_OF_OBJECTS>5</NUMBER_OF_OBJECTS></STATUS></BODY></RESOURCE_PROFILE>"));
		// The pending profile's object count of 5 is what this check is made to flag.
		assertCorrectedByChoice("pendingRepoSize", "ActionResetPendingRepo");
	}

	@Test
	public void demoDateIsUpdatedByChoice() throws Exception {
		// Resets the static demo date so that the date rule's check fails and waits for a choice.
		TestDate.date = 0;
		assertCorrectedByChoice("date", "ActionUpdateDate");
	}

	@Test
	public void processPagesShowTheProcesses() throws Exception {
		servlet.verifyRule("indexManager");
		ProcessInfo latest = null;
		// An empty id lists the processes of all resources; the first indexManager entry is taken
		// as the latest.
		for (ProcessInfo p : servlet.listOrchestrationProcess("", 0)) {
			if (latest == null && p.getWorkflowName().equals("indexManager")) latest = p;
		}
		assertEquals("COMPLETED", latest.getStatus());
		assertTrue(servlet.obtainHtmlProcess(latest.getProcessId()).getHtml().contains("<h3>indexManager (" + latest.getProcessId() + ")</h3>"));
		// a process started for a resource is listed on the resource's page
		final String id = register("TextDSResourceType", "<CONFIGURATION><TEXT>rules</TEXT></CONFIGURATION>");
		// The process for the new resource starts without this thread. The loop polls up to 100
		// times at 50 ms, about 5 seconds, before the list is read.
		List<ProcessInfo> processes = servlet.listOrchestrationProcess(id, 0);
		for (int i = 0; i < 100 && processes.isEmpty(); i++) {
			Thread.sleep(50);
			processes = servlet.listOrchestrationProcess(id, 0);
		}
		assertEquals("blackboardTest", processes.get(0).getWorkflowName());
	}
}
