/*
 * Authenticates by binding against an LDAP directory and authorizes by looking up the user's
 * entry. On success the principal carries the user's organisation, read from the attribute named
 * by ldapOrgAttribute. The three-argument authorize grants a resource only when it equals that
 * organisation, ignoring case. Lookups address entries as cn=<login> under baseDN, while the bind
 * finds the user through the configured search filter.
 */
package eu.bratavex.enabling.ui.server.auth;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapEncoder;
import org.springframework.ldap.core.simple.ParameterizedContextMapper;
import org.springframework.ldap.core.simple.SimpleLdapTemplate;

public class AuthenticationManagerLDAP implements AuthenticationManager {
	private static final Log log = LogFactory.getLog(AuthenticationManagerLDAP.class);
	private SimpleLdapTemplate ldapTemplate;
	private String baseDN;
	private String filter;
	/**
	 * Names the attribute read into the principal and also the property key it is stored under, so
	 * changing it after principals were issued makes their stored organisation unreachable.
	 */
	private String ldapOrgAttribute = "o";




	@Override
	public Principal authenticate(String login, String password) {
		// refused before the bind: with an empty password the directory may accept it as an unauthenticated bind
		if (password == null || password.isEmpty())
			return null;
		// Searches from the template's base with this login's filter and binds with the given
		// password; the result is true only when the bind succeeds.
		if (ldapTemplate.authenticate("", makeFilter(login), password)) {
			log.debug("User " + login + " authenticated");
			// A second lookup by DN reads the organisation; an entry without the attribute stores
			// null.
			String org = getUserContext(login);
			ExtendedPrincipal princ = new ExtendedPrincipal(login, null);
			princ.addProperty(ldapOrgAttribute, org);
			return princ;
		}
		log.debug("Cannot authenticate user " + login);
		return null;
		
	}

	@Override
	public boolean authorize(Principal principal) {
		log.debug("authorizing " + this + ": " + principal);
		if (principal == null)
			return false;
		log.warn("authorizing user " + principal.getUserName());
		if (principal.getUserName() == null || principal.getUserName().isEmpty())
			return false;
		try {
			// A user is known only if the entry cn=<login> exists and has a uid attribute.
			return userExists(principal.getUserName());
		} catch (NameNotFoundException e) {
			// not a user of this directory (e.g. one of another manager of the chain)
			return false;
		}
	}

	@Override
	public boolean authorize(Principal principal, String resource, String action) {
		log.debug("authorizing " + this + ": " + principal + " for resource: " + resource);
		if (!authorize(principal))
			return false;
		log.warn("authorizing " + this + ": " + principal.getUserName() + " for resource: " + resource);
		if (principal instanceof ExtendedPrincipal) {
			ExtendedPrincipal extPrinc = (ExtendedPrincipal)principal;
			// an entry without the organisation attribute authorizes nothing
			return resource.equalsIgnoreCase(extPrinc.getProperties().get(ldapOrgAttribute));
		}
		return false;
	}

	private String makeFilter(String login) {
		// Every %s in the filter is replaced by the escaped login, so (uid=%s) with login a*b
		// becomes (uid=a\2ab), and * or parentheses in a login match literally.
		return filter.replace("%s", LdapEncoder.filterEncode(login));
	}

	private boolean userExists(final String login) {
		String dn = "cn="+login+"," + baseDN;
		return ldapTemplate.lookup(dn, new ParameterizedContextMapper<Boolean>() {
			@Override
			public Boolean mapFromContext(Object ctx) {
				DirContextAdapter ctxAdapter = (DirContextAdapter) ctx;
				// Answers whether the entry has a uid, not merely whether the entry exists.
				return ctxAdapter.attributeExists("uid");
			}
		});		
	}
	
	private String getUserContext(final String userName) {
		String dn = "cn="+userName+"," + baseDN;
		return ldapTemplate.lookup(dn, new ParameterizedContextMapper<String>() {
			@Override
			public String mapFromContext(Object ctx) {
				DirContextAdapter ctxAdapter = (DirContextAdapter) ctx;
				// Null when the entry lacks the attribute.
				return ctxAdapter.getStringAttribute(ldapOrgAttribute);
			}
		});
	}
	
	
    public SimpleLdapTemplate getLdapTemplate() {
		return ldapTemplate;
	}
	@Required
	public void setLdapTemplate(SimpleLdapTemplate ldapTemplate) {
		this.ldapTemplate = ldapTemplate;
	}
	public String getBaseDN() {
		return baseDN;
	}
	@Required
	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}
	public String getFilter() {
		return filter;
	}
	@Required
	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getLdapContextAttribute() {
		return ldapOrgAttribute;
	}

	public void setLdapContextAttribute(String ldapContextAttribute) {
		ldapOrgAttribute = ldapContextAttribute;
	}

	
}
