package eu.bratavex.enabling.ui.server.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * A principal with properties of the user (e.g. the organization "o" read from LDAP).
 */
public class ExtendedPrincipal extends Principal {

	private final Map<String, String> properties = new HashMap<String, String>();

	public ExtendedPrincipal(final String userName, final String securityContext) {
		super(userName, securityContext);
	}

	public void addProperty(final String key, final String value) {
		properties.put(key, value);
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
