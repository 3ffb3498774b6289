/*
 * Combines several managers and asks them in list order: the first non-null principal from
 * authenticate wins, and authorization succeeds as soon as any manager grants it.
 */
package eu.bratavex.enabling.ui.server.auth;

import java.util.List;

import org.springframework.beans.factory.annotation.Required;

public class AuthenticationManagerChain implements AuthenticationManager {

	/**
	 * Order matters for authenticate; an empty list authenticates nobody and authorizes nothing.
	 */
	private List<AuthenticationManager> authenticationManagers;
	
	@Override
	public Principal authenticate(String login, String pwd) {
		for(AuthenticationManager m: authenticationManagers) {
			Principal principal = m.authenticate(login, pwd);
			if (principal != null)
				return principal;
		}
		return null;
	}
	
	@Override
	public boolean authorize(Principal principal) {
		for(AuthenticationManager m: authenticationManagers) {
			if (m.authorize(principal))
				return true;
		}
		return false;
	}
	@Override
	public boolean authorize(Principal principal, String resource, String action) {
		// A principal issued by one manager is also offered to the others, which must answer false
		// for users they do not know.
		for (AuthenticationManager m: authenticationManagers)
			if (m.authorize(principal, resource, action))
				return true;
		return false;
	}
	
	public List<AuthenticationManager> getAuthenticationManagers() {
		return authenticationManagers;
	}
	@Required
	public void setAuthenticationManagers(List<AuthenticationManager> authenticationManagers) {
		this.authenticationManagers = authenticationManagers;
	}

    
}
