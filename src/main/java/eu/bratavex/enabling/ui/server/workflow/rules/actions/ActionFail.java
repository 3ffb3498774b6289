/*
 * Workflow action node whose corrective action does nothing when it is performed.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;

public class ActionFail extends AbstractActionNode {

	 
	@Override
	public void performCorrectiveAction() {
	}
	
}
