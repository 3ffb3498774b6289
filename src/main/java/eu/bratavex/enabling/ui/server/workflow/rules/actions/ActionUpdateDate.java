/*
 * Workflow action that stamps the static TestDate.date with DateUtils.now(); the check in TestDate
 * compares against this value.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;
import eu.bratavex.enabling.ui.server.workflow.rules.controls.TestDate;
import eu.bratavex.miscutils.datetime.DateUtils;

public class ActionUpdateDate extends AbstractActionNode {
		
	@Override
	public void performCorrectiveAction() {
		TestDate.date=DateUtils.now();
	}
	
}
