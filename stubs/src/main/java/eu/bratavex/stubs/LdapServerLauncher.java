/*
 * Stand-in for the LDAP directory of the UI's users (AuthenticationManagerLDAP): the in-process
 * directory server of com.unboundid:unboundid-ldapsdk, in memory, loaded from an LDIF file and
 * listening on host:port.
 */
package eu.bratavex.stubs;

import java.io.InputStream;
import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * Serves the users' directory from memory: entries come from the LDIF file at start, and changes
 * made over LDAP are kept nowhere else, so stop discards them.
 */
public class LdapServerLauncher {

	private static final Log log = LogFactory.getLog(LdapServerLauncher.class);

	private String host = "127.0.0.1";

	private int port;

	private String baseDN;

	private Resource ldif;

	private InMemoryDirectoryServer server;

	public void start() throws Exception {
		final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(host), port, null));
		server = new InMemoryDirectoryServer(config);
		try (InputStream in = ldif.getInputStream()) {
			server.importFromLDIF(true, new LDIFReader(in));
		}
		server.startListening();
		log.info("LDAP stand-in listening on " + host + ":" + port + " with " + server.countEntries() + " entries under " + baseDN);
	}

	public void stop() {
		server.shutDown(true);
	}

	public void setHost(final String host) {
		this.host = host;
	}

	@Required
	public void setPort(final int port) {
		this.port = port;
	}

	@Required
	public void setBaseDN(final String baseDN) {
		this.baseDN = baseDN;
	}

	@Required
	public void setLdif(final Resource ldif) {
		this.ldif = ldif;
	}
}
