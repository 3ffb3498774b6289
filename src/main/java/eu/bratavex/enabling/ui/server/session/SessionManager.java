package eu.bratavex.enabling.ui.server.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import eu.bratavex.enabling.ui.server.auth.Principal;

/**
 * The sessions of the UI: a session id (the client's "session" cookie) for each authenticated
 * principal.
 */
public class SessionManager {

	private static final Log log = LogFactory.getLog(SessionManager.class);

	private final Map<String, Principal> sessions = new ConcurrentHashMap<String, Principal>();

	/**
	 * Opens a session for the principal.
	 * 
	 * @return the new session id
	 */
	public String createSession(final Principal principal) {
		final String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, principal);
		log.info("session opened for " + principal.getUserName());
		return sessionId;
	}

	/**
	 * @return the principal of the session, or null for an unknown (or null) session id
	 */
	public Principal getPrincipal(final String sessionId) {
		if (sessionId == null) return null;
		return sessions.get(sessionId);
	}
}
