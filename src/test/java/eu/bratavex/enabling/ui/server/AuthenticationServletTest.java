/*
 * Checks that the authentication servlet turns a user name and password into a session key, which
 * the session manager resolves to a principal of that user.
 */
package eu.bratavex.enabling.ui.server;

import static org.junit.Assert.assertEquals;

import javax.annotation.Resource;

import org.junit.Test;

import eu.bratavex.enabling.ui.server.session.SessionManager;

public class AuthenticationServletTest extends AbstractUiServerTest {

	@Resource(name = "/userinterface/authentication.do")
	private AuthenticationServlet authentication;

	@Resource
	private SessionManager sessionManager;

	@Test
	public void loginOpensSessionOfTheUser() throws Exception {
		final String session = authentication.authenticate("admin", "admin");
		assertEquals("admin", sessionManager.getPrincipal(session).getUserName());
	}
}
