/*
 * Publishes the autowired list of SubscriptionAction beans as a Spring bean, handing back the same
 * field on each getObject call.
 */
package eu.bratavex.enabling.hcm.sn;

import eu.bratavex.enabling.actions.SubscriptionAction;

import java.util.List;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

public class HCMSubscriptionListFactory implements FactoryBean{

	/**
	 * Optional injection: with no SubscriptionAction beans this stays null, so getObject returns
	 * null.
	 */
	@Autowired(required=false)
	private List<SubscriptionAction> actions;	

	public List<SubscriptionAction> getActions() {
		return actions;
	}

	public void setActions(List<SubscriptionAction> actions) {
		this.actions = actions;
	}
	
	@Override
	public Object getObject() {
		return getActions();
	}

	@Override
	public Class<?> getObjectType() {
		// Null tells Spring the product type is unknown in advance.
		return null;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

}
