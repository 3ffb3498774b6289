/*
 * Sends rule notifications by mail. Each inform method copies the template message, appends the
 * rule id to the subject and sets a fixed body text. sendMessage then stamps the date and passes
 * the message to the configured sender. Both sender and template must be injected before any call.
 */
package eu.bratavex.enabling.ui.server.workflow.notifier;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;

public class MailNotifier implements Notifier {

	private static final Log log = LogFactory.getLog(MailNotifier.class);
	private MailSender sender;
	private SimpleMailMessage message;

	public void informRuleBlocked(final String ruleId) throws Exception {
		// Copying keeps the shared template unchanged, so the subject suffixes do not build up
		// across calls.
		final SimpleMailMessage msg = new SimpleMailMessage(message);

		// For example, a template subject "Alert" with rule r1 becomes "Alert (Problem with rule
		// r1)", with the double space that the literal contains.
		msg.setSubject(msg.getSubject() + " (Problem with rule  " + ruleId
				+ ")");

		msg.setText("\nRule [" + ruleId + "]\n"
				+ "is waiting the selection of a corrective action.\n\n"
				+ "Please go to the Driver Repository Interface and verify.\n\n"
				+ "DRIVER Team");

		sendMessage(msg);
	}

	public void informRuleCorrected(final String ruleId, final String action)
			throws Exception {
		SimpleMailMessage msg = new SimpleMailMessage(message);

		msg.setSubject(msg.getSubject() + " (autocorrection of rule  "
				+ ruleId + ")");

		msg.setText("\nRule [" + ruleId + "]\n"
				+ "has been corrected performing the default action (" + action
				+ ").\n\n"
				+ "Please go to the Driver Repository Interface and verify.\n\n"
				+ "DRIVER Team");
		sendMessage(msg);
	}

	private void sendMessage(final SimpleMailMessage msg) throws Exception {
		msg.setSentDate(new Date());

		// run is called directly below, so the mail is sent on the caller's thread before this
		// method returns.
		final Runnable thread = new Runnable() {

			public void run() {
				// Send failures are only logged, so the catch blocks in ChooseActionNode never see
				// them.
				try {
					log.info("Sending mail...");
					sender.send(msg);
					log.info("... done");
				} catch (Exception e) {
					log.error("Error sending mail: " + e.getMessage());
				}
			}
		};
		thread.run();
	}

	public MailSender getSender() {
		return sender;
	}

	@Required
	public void setSender(MailSender sender) {
		this.sender = sender;
	}

	public SimpleMailMessage getMessage() {
		return message;
	}

	@Required
	public void setMessage(SimpleMailMessage message) {
		this.message = message;
	}

}
