/*
 * Prepares each launched process to upper-case the notified profile's TEXT.
 */
package eu.bratavex.workflow;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.enabling.manager.msro.AbstractWorkflowLauncherNotificationHandler;

/**
 * Test launcher: the process upper-cases the TEXT of the notified profile.
 */
public class TextLauncher extends AbstractWorkflowLauncherNotificationHandler {

	@Override
	protected void prepareProcess(final GraphProcess process, final Env env, final String rsId, final String profile) {
		env.setAttribute("action", "UPPERCASE");
		// (?s) lets . cross line breaks, and the greedy leading .* picks the last TEXT element, so
		// <TEXT>abc</TEXT> gives abc; without one the whole profile is kept.
		env.setAttribute("text", profile.replaceAll("(?s).*<TEXT>(.*)</TEXT>.*", "$1"));
	}
}
