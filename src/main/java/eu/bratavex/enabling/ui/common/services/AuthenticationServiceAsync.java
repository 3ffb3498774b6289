/*
 * Client-side twin of AuthenticationService: each method takes the same arguments plus a trailing
 * callback, and authorize's boolean result arrives boxed as Boolean.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface AuthenticationServiceAsync {
	public void authenticate(String username, String password, AsyncCallback<String> callback);

	public void authorize(String role, AsyncCallback<Boolean> callback);

	public void getAuthenticationProperty(String session, String name, AsyncCallback<String> callback);
}
