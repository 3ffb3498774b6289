/*
 * Workflow action node with an empty corrective action, so running it changes nothing.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;

public class ActionNull extends AbstractActionNode {
	

	@Override
	protected void performCorrectiveAction() {
	}
}
