/*
 * Authenticates users of the LDAP and AAS sources through the authentication servlet, then checks
 * which repositories and aggregators the lookup servlet lists for the returned session. A second
 * repository, of institution Other Inst and aggregator Aggr2, is registered once next to the
 * shared one of Inst and Aggr1, so that visibility can be told apart. One test builds its own
 * LookupServlet from the injected locator and managers to vary the policy action.
 */
package eu.bratavex.enabling.ui.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.auth.AuthenticationManager;
import eu.bratavex.enabling.ui.server.auth.ExtendedPrincipal;
import eu.bratavex.enabling.ui.server.session.SessionManager;

/** Logins of the users of the LDAP and AAS stand-ins (ldap-users.ldif, aas.properties). */
public class LoginTest extends AbstractUiServerTest {

	@Resource(name = "/userinterface/authentication.do")
	private AuthenticationServlet authentication;

	@Resource
	private AuthenticationManager authenticationManager;

	@Resource
	private SessionManager sessionManager;

	@Resource(name = "lookupLocator")
	private ServiceLocator<ISLookUpService> lookupLocator;

	/**
	 * Static and null-checked like repo in the base class, so the second repository is registered
	 * only once.
	 */
	private static String otherRepo;

	@Before
	public void registerRepositoryOfAnotherInstitution() throws Exception {
		if (otherRepo != null) return;
		otherRepo = register("RepositoryServiceResourceType", "<CONFIGURATION><OFFICIAL_NAME>Repo Two</OFFICIAL_NAME>"
				+ "<REPOSITORY_INSTITUTION>Other Inst</REPOSITORY_INSTITUTION><LATITUDE>1</LATITUDE><LONGITUDE>2</LONGITUDE><EXTRA_FIELDS>"
				+ "<FIELD><key>aggregatorName</key><value>Aggr2</value></FIELD></EXTRA_FIELDS></CONFIGURATION>"
				+ "<STATUS><NUMBER_OF_OBJECTS>1</NUMBER_OF_OBJECTS></STATUS>");
	}

	@Test
	public void ldapUserSeesTheRepositoriesOfItsOrganisation() throws Exception {
		// The session returned for alice decides the listing: the Inst repository is shown and the
		// Other Inst one is not.
		final List<String> ids = lookup.listRepositoriesForUser(authentication.authenticate("alice", "alice"), false).stream()
				.map(r -> r.getIdentifier()).collect(Collectors.toList());
		assertTrue(ids.contains(repo));
		assertFalse(ids.contains(otherRepo));
	}

	@Test
	public void aasUserSeesTheAggregatorsItIsAuthorizedFor() throws Exception {
		// carol must get exactly Aggr1, while dave's list only has to include Aggr2.
		assertEquals(List.of("Aggr1"), lookup.listAggregatorsForUser(authentication.authenticate("carol", "carol")));
		assertTrue(lookup.listAggregatorsForUser(authentication.authenticate("dave", "dave")).contains("Aggr2"));
	}

	@Test
	public void userAuthorizedForNoAggregatorSeesNoRepositoryOfAnAggregator() throws Exception {
		// the lookup servlet's own listing, with a policy action that carol is granted on no aggregator
		final LookupServlet servlet = new LookupServlet();
		servlet.setIsLookUpLocator(lookupLocator);
		servlet.setSessionManager(sessionManager);
		servlet.setAuthenticationManager(authenticationManager);
		servlet.setAggregatorPolicyAction("delete");
		final String session = authentication.authenticate("carol", "carol");
		assertEquals(List.of(), servlet.listAggregatorsForUser(session));
		// Since carol is granted no aggregator for this action, every repository listed must carry
		// an empty aggregator.
		assertTrue(servlet.listRepositoriesForUser(session, false).stream().allMatch(r -> r.getAggregator().isEmpty()));
	}

	@Test
	public void ldapEntryWithoutOrganisationAuthorizesNoResource() {
		// as the LDAP manager's authenticate makes it for an entry without the attribute "o"
		assertFalse(authenticationManager.authorize(new ExtendedPrincipal("alice", null), "Inst", "manage"));
	}

	@Test
	public void wrongPasswordOfAnLdapOrAasUserGivesNoSession() throws Exception {
		// A failed login returns null rather than throwing, for both sources.
		assertNull(authentication.authenticate("alice", "wrong"));
		assertNull(authentication.authenticate("carol", "wrong"));
	}
}
