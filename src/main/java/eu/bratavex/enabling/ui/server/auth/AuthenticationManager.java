/*
 * Common contract: check a login and password, then decide whether the resulting principal may
 * act, either generally or on a resource.
 */
package eu.bratavex.enabling.ui.server.auth;

/**
 * common interface for authentication managers
 */
public interface AuthenticationManager {

	public Principal authenticate(String login, String pwd);
	public boolean authorize(Principal principal);
	public boolean authorize(Principal principal, String resource, String action);
}
