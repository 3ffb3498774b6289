/*
 * Fixes the generic datasource to organization, identity and PID-system types and stores the
 * affiliated gateways as a string array.
 */
package eu.bratavex.enabling.datasources;

import eu.bratavex.enabling.datasources.common.Datasource;
import eu.bratavex.enabling.datasources.common.Identity;
import eu.bratavex.enabling.datasources.common.Organization;
import eu.bratavex.enabling.datasources.common.PidSystem;

public class OpenaireDatasource extends Datasource<Organization<?>, Identity, PidSystem> {

	/**
	 * Null until the setter runs, so the getter can return null.
	 */
	private String[] affiliatedProvideGateways;

	@Override
	public String[] getAffiliatedProvideGateways() {
		return affiliatedProvideGateways;
	}

	@Override
	public Datasource<Organization<?>, Identity, PidSystem> setAffiliatedProvideGateways(final String[] affiliatedProvideGateways) {
		this.affiliatedProvideGateways = affiliatedProvideGateways;
		// Returns this for call chaining; the array is kept by reference, not copied.
		return this;
	}
}
