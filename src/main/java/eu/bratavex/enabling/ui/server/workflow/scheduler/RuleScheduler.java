/*
 * Keeps one Quartz cron trigger per scheduled rule in the DEFAULT group: updateRuleJob always
 * removes the rule's trigger first, then schedules a new RuleJob carrying the rule and its
 * configuration if scheduling is enabled. Trigger and job names are derived from the rule id,
 * which is how later updates find the existing trigger. The scheduler is created with this object
 * and starts only once setStartDelay runs.
 */
package eu.bratavex.enabling.ui.server.workflow.scheduler;

import eu.bratavex.enabling.ui.server.workflow.Rule;
import eu.bratavex.enabling.ui.server.workflow.configuration.RuleConfiguration;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.annotation.Required;

public class RuleScheduler {

	private static final Log log = LogFactory.getLog(RuleScheduler.class);

	/**
	 * Quartz cron with a leading seconds field: fires every day at 02:00:00.
	 */
	public static final String DEFAULT_SCHEDULING = "0 0 2 * * ?";

	public static final String RULE_CONFIG_VAR = "config";

	public static final String RULE_VAR = "rule";
	
	/**
	 * Started once the start delay is set (Quartz reads the delay in seconds).
	 */
	private Scheduler scheduler = (new StdSchedulerFactory()).getScheduler();

	private int startDelay;

	public RuleScheduler() throws SchedulerException {
		super();
	}

	/**
	 * For rule id r1 this gives trigger_r1; suspendRule and isScheduled rely on the same name to
	 * find it.
	 */
	private String calculateTriggerName(String ruleId) {
		return "trigger_" + ruleId;
	}

	private String calculateJobName(final String ruleId) {
		return "job_" + ruleId;
	}

	public void updateRuleJob(Rule rule, RuleConfiguration config) throws SchedulerException, ParseException {
		suspendRule(rule);
		// A null or disabled configuration leaves the rule only suspended.
		if ((config != null) && (config.isSchedulingEnabled())) {
			activeRule(rule, config);
		}
	}

	private void activeRule(Rule rule, RuleConfiguration config) throws SchedulerException, ParseException {
		final String ruleId = rule.getId();
		
		final String jobName = calculateJobName(ruleId);
		final String triggerName = calculateTriggerName(ruleId);

		JobDetail job = new JobDetail(jobName, "DEFAULT", RuleJob.class);
		job.getJobDataMap().put(RULE_VAR, rule);
		job.getJobDataMap().put(RULE_CONFIG_VAR, config);
		
		String scheduling = config.getScheduling();
		
		CronTrigger trigger = new CronTrigger(triggerName, "DEFAULT");
		// Throws ParseException for an invalid cron string before anything is scheduled, so the
		// rule stays suspended.
		trigger.setCronExpression(scheduling);
		scheduler.scheduleJob(job, trigger);
		log.info("Rule "+ruleId+" activated with cron: "+scheduling);
	}

	private void suspendRule(Rule rule) throws SchedulerException {
		final String ruleId = rule.getId();
		log.info("Rule "+ruleId+" suspended");
		if (isScheduled(ruleId)) {
			scheduler.unscheduleJob(calculateTriggerName(ruleId), "DEFAULT");
		}
	}

	private boolean isScheduled(final String ruleId) throws SchedulerException {
		List<String> triggers = Arrays.asList(scheduler.getTriggerNames("DEFAULT"));
		return triggers.contains(calculateTriggerName(ruleId));
	}

	public int getStartDelay() {
		return startDelay;
	}

	@Required
    public void setStartDelay(int startDelay) throws SchedulerException {
		this.startDelay = startDelay;
		scheduler.startDelayed(startDelay);
	}
	
	
}
