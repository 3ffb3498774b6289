package eu.bratavex.enabling.manager.msro.efg;

/**
 * Test reindex handler: the store is the data sink of the notified profile.
 */
public class TdsReindexLauncher extends AbstractReindexEFGNotificationHandler {

	@Override
	protected String obtainMdId(final String rsId, final String profile) {
		return profile.replaceAll("(?s).*<DATA_SINK>dnet://MDStore/([^<?]*).*", "$1");
	}
}
