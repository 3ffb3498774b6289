package eu.bratavex.enabling.ui.server.workflow.rules.controls;

import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractVerifyNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Test rule for a node that simply reads the value of a variable.
 * 
 *
 */
public class TestVariable extends AbstractVerifyNode {

	/**
	 * Static and public, so every instance shares one value; at the default 0 the rule fails until
	 * it is set above zero.
	 */
	public static int value=0;
	private static final Log log = LogFactory.getLog(TestVariable.class);

	/**
	 * {@inheritDoc}Returns true if value greater than 0, false otherwise.
	 */
	@Override
	public boolean verifyRule() {
		boolean val = value > 0;
		log.info("Verification result: "+val);
		return val;
	}

}
