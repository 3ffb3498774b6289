package eu.bratavex.enabling.ui.server;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import eu.bratavex.enabling.ui.common.services.AuthenticationService;
import eu.bratavex.enabling.ui.common.services.MyGwtException;
import eu.bratavex.enabling.ui.server.auth.AuthenticationManager;
import eu.bratavex.enabling.ui.server.auth.ExtendedPrincipal;
import eu.bratavex.enabling.ui.server.auth.Principal;
import eu.bratavex.enabling.ui.server.session.SessionManager;

/**
 * The login of the UI: authenticates through the configured AuthenticationManager and opens a
 * session whose id the client keeps in its "session" cookie.
 */
public class AuthenticationServlet extends RemoteServiceServlet implements AuthenticationService {

	private static final long serialVersionUID = -3016457702938224406L;

	private static final Log log = LogFactory.getLog(AuthenticationServlet.class);

	private AuthenticationManager authenticationManager;

	private SessionManager sessionManager;

	/**
	 * @return the id of the new session, or null when the login or the password is wrong
	 */
	@Override
	public String authenticate(final String username, final String password) throws MyGwtException {
		try {
			final Principal principal = authenticationManager.authenticate(username, password);
			if (principal == null) {
				log.info("authentication failed for " + username);
				return null;
			}
			return sessionManager.createSession(principal);
		} catch (final Exception e) {
			log.error("cannot authenticate " + username, e);
			throw new MyGwtException("Authentication failed: " + e.getMessage(), "Try again later");
		}
	}

	/**
	 * @return whether the user of the request's session is authorized on the resource "role" (or
	 *         at all, with no role)
	 */
	@Override
	public boolean authorize(final String role) {
		final Principal principal = sessionManager.getPrincipal(requestSession());
		if (role == null || role.isEmpty()) return authenticationManager.authorize(principal);
		return principal != null && authenticationManager.authorize(principal, role, null);
	}

	/**
	 * @param session
	 *            the session id (the client's "session" cookie)
	 * @return the named property of the session's user, or null
	 */
	@Override
	public String getAuthenticationProperty(final String session, final String name) {
		final Principal principal = sessionManager.getPrincipal(session);
		if (principal instanceof ExtendedPrincipal) return ((ExtendedPrincipal) principal).getProperties().get(name);
		return null;
	}

	private String requestSession() {
		final HttpServletRequest request = getThreadLocalRequest();
		if (request == null || request.getCookies() == null) return null;
		for (final Cookie cookie : request.getCookies()) {
			if ("session".equals(cookie.getName())) return cookie.getValue();
		}
		return null;
	}

	@Required
	public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}

	@Required
	public void setSessionManager(final SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}
}
