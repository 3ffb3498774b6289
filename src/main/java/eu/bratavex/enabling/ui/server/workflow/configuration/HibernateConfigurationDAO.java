/*
 * Persists rule configurations through the Hibernate template that comes from Spring's DAO support
 * base class, with the rule id as key; init does nothing here.
 */
package eu.bratavex.enabling.ui.server.workflow.configuration;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class HibernateConfigurationDAO extends HibernateDaoSupport implements
		ConfigurationDAO {

	public HibernateConfigurationDAO() {

	}

	public void init() {
	}
	public void addOrUpdateConfig(RuleConfiguration config) {
		getHibernateTemplate().saveOrUpdate(config);
		
	}

	public RuleConfiguration getConfig(String ruleId) {
		// Hibernate's get returns null when no stored configuration has this id.
		return this.getHibernateTemplate().get(RuleConfiguration.class,ruleId);
	}
}
