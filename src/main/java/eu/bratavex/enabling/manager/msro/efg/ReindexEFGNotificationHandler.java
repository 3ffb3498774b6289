package eu.bratavex.enabling.manager.msro.efg;

/**
 * Reindexes the mdstore a transformation feeds: the notified profile is the transformation's
 * (profileTDS), whose DATA_SINK names the mdstore.
 */
public class ReindexEFGNotificationHandler extends AbstractReindexEFGNotificationHandler {

	@Override
	protected String obtainMdId(final String rsId, final String profile) {
		return profile.replaceAll("(?s).*<DATA_SINK>dnet://MDStore(DS)?/([^<?]*).*", "$2");
	}
}
