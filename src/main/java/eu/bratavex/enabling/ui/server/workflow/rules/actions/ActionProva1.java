/*
 * Workflow action that writes its configured integer into the static TestVariable.value when it is
 * performed.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;
import eu.bratavex.enabling.ui.server.workflow.rules.controls.TestVariable;

import org.springframework.beans.factory.annotation.Required;

public class ActionProva1 extends AbstractActionNode {

	private int newValue;

	
	@Override
	public void performCorrectiveAction() {
		// The field is static, so every reader of TestVariable sees this value.
		TestVariable.value = newValue;
	}


	public int getNewValue() {
		return newValue;
	}


	/**
	 * Flagged for Spring's required-property check, so the bean definition must supply it.
	 */
	@Required
	public void setNewValue(int newValue) {
		this.newValue = newValue;
	}
	
	
}
