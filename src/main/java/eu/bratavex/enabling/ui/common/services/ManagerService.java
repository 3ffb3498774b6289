/*
 * GWT RPC contract for orchestration processes and manager rules: listing processes and rules,
 * fetching process or node HTML, updating, verifying and reactivating rules, and rendering current
 * or saved graphs as image maps. Each method declares MyGwtException and is mirrored by
 * ManagerServiceAsync.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.rpc.RemoteService;

import eu.bratavex.enabling.ui.common.beans.GraphInfo;
import eu.bratavex.enabling.ui.common.beans.ManagerRuleInfo;
import eu.bratavex.enabling.ui.common.beans.ProcessHtmlInfo;
import eu.bratavex.enabling.ui.common.beans.ProcessInfo;

import java.util.List;

public interface ManagerService extends RemoteService {

	public List<ProcessInfo> listOrchestrationProcess(String rsId, int maxProcesses) throws MyGwtException;

	public ProcessHtmlInfo obtainHtmlProcess(String procId) throws MyGwtException;

	public String obtainHtmlProcessNode(String procId, String nodeId) throws MyGwtException;

	public List<String> listCategoryRules() throws MyGwtException;

	public List<ManagerRuleInfo> listRules(String category) throws MyGwtException;

	public Boolean updateRule(ManagerRuleInfo rule) throws MyGwtException;

	public ProcessHtmlInfo verifyRule(String ruleId) throws MyGwtException;

	public ProcessHtmlInfo asImageMap(String ruleId) throws MyGwtException;

	public Boolean reactivateRule(String ruleId, String action) throws MyGwtException;

	public List<GraphInfo> listSavedGraphs(String ruleId) throws MyGwtException;

	/**
	 * saveId is a primitive int and cannot be null, unlike the boxed Boolean results of updateRule
	 * and reactivateRule.
	 */
	public ProcessHtmlInfo asSavedImageMap(String ruleId, int saveId) throws MyGwtException;
}
