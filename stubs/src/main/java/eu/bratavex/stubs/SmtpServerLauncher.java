/*
 * Stand-in for the mail server that the rules' notices go to: the SMTP server of
 * com.icegreen:greenmail, keeping the messages it receives in memory, on host:port, and its POP3
 * server on host:pop3Port, where a recipient reads them (login and password: the address).
 */
package eu.bratavex.stubs;

import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class SmtpServerLauncher {

	private static final Log log = LogFactory.getLog(SmtpServerLauncher.class);

	private String host = "127.0.0.1";

	private int port;

	private int pop3Port;

	private GreenMail server;

	public void start() {
		server = new GreenMail(new ServerSetup[] { new ServerSetup(port, host, ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(pop3Port, host, ServerSetup.PROTOCOL_POP3) });
		server.start();
		log.info("SMTP stand-in listening on " + host + ":" + port + ", POP3 on " + host + ":" + pop3Port);
	}

	public void stop() {
		server.stop();
	}

	/** @return every message received so far, oldest first */
	public MimeMessage[] getReceivedMessages() {
		return server.getReceivedMessages();
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public void setPop3Port(final int pop3Port) {
		this.pop3Port = pop3Port;
	}
}
