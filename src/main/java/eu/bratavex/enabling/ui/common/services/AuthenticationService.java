/*
 * GWT RPC contract for logging in, checking a role and reading a session property; only
 * authenticate declares MyGwtException.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.rpc.RemoteService;

public interface AuthenticationService extends RemoteService {
	public String authenticate(String username, String password) throws MyGwtException;

	public boolean authorize(String role);

	public String getAuthenticationProperty(String session, String name);
}
