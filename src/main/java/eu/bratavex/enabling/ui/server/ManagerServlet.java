package eu.bratavex.enabling.ui.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import eu.bratavex.enabling.manager.msro.rmi.MSROService;
import eu.bratavex.enabling.manager.msro.rmi.ProcessDescription;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.common.beans.GraphInfo;
import eu.bratavex.enabling.ui.common.beans.ManagerRuleInfo;
import eu.bratavex.enabling.ui.common.beans.ProcessHtmlInfo;
import eu.bratavex.enabling.ui.common.beans.ProcessInfo;
import eu.bratavex.enabling.ui.common.services.ManagerService;
import eu.bratavex.enabling.ui.common.services.MyGwtException;
import eu.bratavex.enabling.ui.server.workflow.Rule;
import eu.bratavex.enabling.ui.server.workflow.RulesManager;
import eu.bratavex.enabling.ui.server.workflow.configuration.RuleConfiguration;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Required;

/**
 *
 * The Class ManagerServlet.
 * 
 * Implementation of the RPC for the management frontend page.
 *
 */
public class ManagerServlet extends RemoteServiceServlet implements ManagerService {

	/**
	 * Eclipse generated.
	 */
	private static final long serialVersionUID = 874365563782740856L;

	/** The MSRO service locator. */
	private ServiceLocator<MSROService> msroLocator;

	/** The rules manager . */
	private RulesManager rulesManager;
 
	/** The refresh Frequency, in Ms, for both scripts and css. */
	private int refreshFrequencyMillis;

	/** The frame delay, in Ms, for both scripts and css. */
	private int frameDelayMillis;
	
    /** The Constant log. */
    private static final Log log = LogFactory.getLog(ManagerServlet.class);

	/**
	 * Gets the MSRO service locator.
	 * 
	 * @return The MSRO service locator
	 */
	public ServiceLocator<MSROService> getMsroLocator() {
		return msroLocator;
	}

	/**
	 * Sets the MSRO service locator.
	 * 
	 * @param msroLocator The MSRO service locator
	 */
	@Required
	public void setMsroLocator(final ServiceLocator<MSROService> msroLocator) {
		this.msroLocator = msroLocator;
	}

	@Override
	public List<ProcessInfo> listOrchestrationProcess(final String rsId, final int maxProcesses) throws MyGwtException { 
		List<ProcessInfo> list = new ArrayList<ProcessInfo>();
		List<ProcessDescription> plist = msroLocator.getService().listOrchestrationProcesses(rsId, maxProcesses);
		if (plist == null)
		{
			log.error("MSRO.listOrchestrationProcesses has returned NULL (rsId: [" + rsId + "], maxProcess: ["+maxProcesses+"])");
		}
		else 
		{
			for(ProcessDescription p: plist) {
				final ProcessInfo info = new ProcessInfo();
				info.setProcessId(p.getProcessId());
				info.setLastActivity(p.getLastActivity());
				info.setStatus(p.getStatus().toString());
				info.setWorkflowName(p.getWorkflowName());
				info.setCompletionStatus(p.getCompletionStatus().toString());
				list.add(info);
			}
		}
		return list;
	}

	@Override
	public ProcessHtmlInfo obtainHtmlProcess(final String pid) throws MyGwtException {
		final ProcessHtmlInfo info = new ProcessHtmlInfo();
		info.setRefreshFrequencyMillis(refreshFrequencyMillis);
		info.setFrameDelayMillis(frameDelayMillis);
		info.setHtml(msroLocator.getService().processHtmlMap(pid));
		return info;
	}

	@Override
	public String obtainHtmlProcessNode(final String pid, final String nodeId) throws MyGwtException {
		return "NOT IMPLEMENTED";
	}

	@Override
	public ProcessHtmlInfo verifyRule(final String ruleId) throws MyGwtException {
		final ProcessHtmlInfo info = new ProcessHtmlInfo();
		info.setRefreshFrequencyMillis(refreshFrequencyMillis);
		info.setFrameDelayMillis(frameDelayMillis);
		final Rule rule = rulesManager.getRule(ruleId);
		if (rule == null) {
			info.setHtml("Invalid Rule");
		} else {
			info.setHtml(rule.execute(rulesManager.getConfigDatabase().getConfig(ruleId)));
		}
		return info;
	}

	@Override
	public ProcessHtmlInfo asImageMap(final String ruleId) throws MyGwtException {
		final ProcessHtmlInfo info = new ProcessHtmlInfo();
		info.setRefreshFrequencyMillis(refreshFrequencyMillis);
		info.setFrameDelayMillis(frameDelayMillis);
		final Rule rule = rulesManager.getRule(ruleId);
		if (rule == null) {
			info.setHtml("Invalid Rule");
		} else {
			info.setHtml(rule.generateImageMap());
		}
		return info;
	}

	@Override
	public ProcessHtmlInfo asSavedImageMap(final String ruleId, final int saveId) throws MyGwtException {
		final ProcessHtmlInfo info = new ProcessHtmlInfo();
		info.setRefreshFrequencyMillis(refreshFrequencyMillis);
		info.setFrameDelayMillis(frameDelayMillis);
		final Rule rule = rulesManager.getRule(ruleId);
		if (rule == null) {
			info.setHtml("Invalid Rule");
		} else {
			info.setHtml(rule.generateSavedImageMap(saveId));
		}
		return info;
	}

	@Override
	public List<GraphInfo> listSavedGraphs(final String ruleId) throws MyGwtException {
		final Rule rule = rulesManager.getRule(ruleId);
		if (rule == null) {
			return new ArrayList<GraphInfo>();
		} else {
			return rule.getSavedGraphs();
		}
	}

	@Override
	public List<String> listCategoryRules() throws MyGwtException {
		return rulesManager.listCategories();
	}

	@Override
	public List<ManagerRuleInfo> listRules(final String category) throws MyGwtException {
		return rulesManager.listRulesAsGwtInfo(category);
	}

	@Override
	public Boolean updateRule(final ManagerRuleInfo info) throws MyGwtException {
		final String ruleId = info.getId();

		final RuleConfiguration config = new RuleConfiguration(
				ruleId, 
				info.getAutomatic(), 
				info.getDefaultCorrectiveAction(), 
				info.isSchedulingEnabled(),
				info.getScheduling(),
				info.getNotificationMode());

		try {
			final Rule rule = rulesManager.getRule(ruleId);
			if (rule != null) {
				rulesManager.getScheduler().updateRuleJob(rule, config);
			}
			rulesManager.getConfigDatabase().addOrUpdateConfig(config);
		} catch (SchedulerException e) {
			log.error(e.getMessage());
			throw new MyGwtException();
		} catch (ParseException e) {
			log.error(e.getMessage());
			throw new MyGwtException("Invalid cron scheduling", "");
		}
		
		return true;
	}

	@Override
	public Boolean reactivateRule(final String ruleId, final String action) throws MyGwtException {
		return rulesManager.getTokenRegistry().reactivateNode(ruleId, action);
	}
	
	/**
	 * Gets the refresh Frequency, in Ms, for both scripts and css.
	 *
	 * @return The refresh Frequency, in Ms, for both scripts and css.
	 */
	public int getRefreshFrequencyMillis() {
		return refreshFrequencyMillis;
	}

	/**
	 * Sets the refresh Frequency, in Ms, for both scripts and css.
	 * 
	 * @param refreshFrequencyMillis The refresh Frequency, in Ms, for both scripts and css.
	 */
	@Required
	public void setRefreshFrequencyMillis(final int refreshFrequencyMillis) {
		this.refreshFrequencyMillis = refreshFrequencyMillis;
	}

	/**
	 * Gets the frame delay, in Ms, for both scripts and css.
	 *
	 * @return The frame delay, in Ms, for both scripts and css.
	 */
	public int getFrameDelayMillis() {
		return frameDelayMillis;
	}

	/**
	 * Sets the frame delay, in Ms, for both scripts and css.
	 * 
	 * @param frameDelayMillis The frame delay, in Ms, for both scripts and css.
	 */
	@Required
	public void setFrameDelayMillis(final int frameDelayMillis) {
		this.frameDelayMillis = frameDelayMillis;
	}

	/**
	 * Gets the rules manager.
	 * 
	 * @return The rules manager
	 */
	public RulesManager getRulesManager() {
		return rulesManager;
	}

	/**
	 * Sets the rules manager.
	 *
	 * @param rulesManager The rules manager
	 */
	@Required
	public void setRulesManager(final RulesManager rulesManager) {
		this.rulesManager = rulesManager;
	}


}
