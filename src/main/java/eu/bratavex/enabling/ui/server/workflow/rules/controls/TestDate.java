/*
 * Verify node that passes when the static date differs from DateUtils.now() by less than 10000;
 * ActionUpdateDate sets that date.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.controls;

import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractVerifyNode;
import eu.bratavex.miscutils.datetime.DateUtils;

public class TestDate extends AbstractVerifyNode {
	public static long date=0;
	
	

	@Override
	public boolean verifyRule() {
		System.out.println("AAAA");
		// Math.abs makes the check symmetric, so a date slightly ahead of now also passes.
		if (Math.abs(DateUtils.now()-date)<10000) return true;
		else return false;
	}

}
