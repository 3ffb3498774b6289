/*
 * Runs one scheduled firing of a rule: Quartz calls execute, which pulls the rule and its
 * configuration from the job data that RuleScheduler stored under RULE_VAR and RULE_CONFIG_VAR,
 * runs the rule, and reports failure back to Quartz.
 */
package eu.bratavex.enabling.ui.server.workflow.scheduler;

import eu.bratavex.enabling.ui.server.workflow.Rule;
import eu.bratavex.enabling.ui.server.workflow.configuration.RuleConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Every instance of this class represents the execution of a rule at a specified time.
 * 
 *
 */
public class RuleJob implements Job {

	private static final Log log = LogFactory.getLog(RuleJob.class);

	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Rule rule = (Rule) context.getJobDetail().getJobDataMap().get(RuleScheduler.RULE_VAR);
		RuleConfiguration config = (RuleConfiguration) context.getJobDetail().getJobDataMap().get(RuleScheduler.RULE_CONFIG_VAR);
		log.info("I must execute rule "+rule.getId());
		try {
			rule.execute(config, true);
		} catch (Exception e) {
			log.error("Rule scheduled execution has reported this exception: "+e.getMessage());
			// Wrapping the cause lets Quartz record the firing as failed; only the message is
			// logged here, not the stack trace.
			throw new JobExecutionException(e);
		}
		log.info("Terminated execution of rule "+rule.getId());
	}

}
