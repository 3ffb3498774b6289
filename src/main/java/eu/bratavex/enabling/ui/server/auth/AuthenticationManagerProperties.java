/*
 * Checks logins against a Properties table that maps each user name to its plain password.
 * Authorization only requires the name to be present, whatever the resource or action.
 */
package eu.bratavex.enabling.ui.server.auth;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Required;

public class AuthenticationManagerProperties implements AuthenticationManager {

	private Properties authProp;
	
	@Override
	public Principal authenticate(String login, String pwd) {
		if (!authProp.containsKey(login))
			return null;
        // Exact, case-sensitive comparison; a null pwd never matches.
        if (!authProp.getProperty(login).equals(pwd)) {
        	return null;
        }
        // This manager issues no security context.
        return new Principal(login, null);
	}

	@Override
	public boolean authorize(Principal principal) {
		if (principal == null)
			return false;
        if (authProp.containsKey(principal.getUserName())) {
        	return true;
        }
        return false;
	}
	@Override
	public boolean authorize(Principal principal, String resource, String action) {
		return authorize(principal);
	}

	public Properties getAuthProp() {
		return authProp;
	}

	@Required
	public void setAuthProp(Properties authProp) {
		this.authProp = authProp;
	}

    
}
