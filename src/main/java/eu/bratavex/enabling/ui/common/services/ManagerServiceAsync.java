/*
 * Client-side counterpart of ManagerService that the GWT-generated proxy implements; each method
 * passes the ManagerService arguments plus a callback receiving the boxed result, such as Boolean
 * for updateRule and reactivateRule, or the MyGwtException on failure.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.rpc.AsyncCallback;

import eu.bratavex.enabling.ui.common.beans.GraphInfo;
import eu.bratavex.enabling.ui.common.beans.ManagerRuleInfo;
import eu.bratavex.enabling.ui.common.beans.ProcessHtmlInfo;
import eu.bratavex.enabling.ui.common.beans.ProcessInfo;

import java.util.List;

/**
 * Parameter names follow ManagerService. Only the types and their order have to
 * match, and the method order does not.
 */
public interface ManagerServiceAsync {

	/**
	 * maxProcesses stays a primitive int as in ManagerService; only the return value moves into
	 * the callback type.
	 */
	public void listOrchestrationProcess(String rsId, int maxProcesses, AsyncCallback<List<ProcessInfo>> callback);

	public void obtainHtmlProcess(String procId, AsyncCallback<ProcessHtmlInfo> callback);

	public void obtainHtmlProcessNode(String procId, String nodeId, AsyncCallback<String> callback);

	public void listCategoryRules(AsyncCallback<List<String>> callback);

	public void listRules(String category, AsyncCallback<List<ManagerRuleInfo>> callback);

	public void updateRule(ManagerRuleInfo rule, AsyncCallback<Boolean> callback);

	public void verifyRule(String ruleId, AsyncCallback<ProcessHtmlInfo> callback);

	public void reactivateRule(String ruleId, String action, AsyncCallback<Boolean> callback);

	public void listSavedGraphs(String ruleId, AsyncCallback<List<GraphInfo>> callback);

	/**
	 * asImageMap sits here rather than after verifyRule as in ManagerService; its single ruleId
	 * argument and ProcessHtmlInfo callback still match.
	 */
	public void asImageMap(String ruleId, AsyncCallback<ProcessHtmlInfo> callback);

	public void asSavedImageMap(String ruleId, int saveId, AsyncCallback<ProcessHtmlInfo> callback);
}
