package eu.bratavex.enabling.datasources.common;

/**
 * A datasource with its organizations, identities and PID systems; each kind of datasource says how it keeps its
 * affiliated gateways.
 */
public abstract class Datasource<ORG extends Organization<?>, ID extends Identity, PIDS extends PidSystem> {

	public abstract String[] getAffiliatedProvideGateways();

	public abstract Datasource<ORG, ID, PIDS> setAffiliatedProvideGateways(final String[] affiliatedProvideGateways);
}
