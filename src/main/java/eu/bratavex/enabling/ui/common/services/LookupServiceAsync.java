/*
 * Async contract the GWT client calls in place of LookupService: every method repeats the
 * LookupService parameters and adds an AsyncCallback typed with that method's return type. Calls
 * return at once and the result or a MyGwtException arrives later through the callback, for
 * example a MyAsyncCallback subclass, which alerts on failure.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.rpc.AsyncCallback;

import eu.bratavex.enabling.ui.common.beans.AllDSInfo;
import eu.bratavex.enabling.ui.common.beans.BlackBoardInfo;
import eu.bratavex.enabling.ui.common.beans.CountryInfo;
import eu.bratavex.enabling.ui.common.beans.DHNInfo;
import eu.bratavex.enabling.ui.common.beans.IndexInfo;
import eu.bratavex.enabling.ui.common.beans.MDStoreInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryStatusInfo;
import eu.bratavex.enabling.ui.common.beans.ServiceInfo;
import eu.bratavex.enabling.ui.common.beans.UnibiServiceInfo;

import java.util.List;
import java.util.Map;

public interface LookupServiceAsync {
	public void loadCountries(AsyncCallback<Map<String, String>> callback);

	public void executeQuery(String query, AsyncCallback<List<String>> callback);

	public void listServices(AsyncCallback<List<ServiceInfo>> callback);

	public void listSchemas(AsyncCallback<List<String>> callback);

	public void listDHNs(AsyncCallback<List<DHNInfo>> callback);

	public void infoDataStructures(AsyncCallback<List<AllDSInfo>> callback);

	public void listDataStructures(String dsType, AsyncCallback<List<Map<String, String>>> callback);

	/**
	 * The parameters stay primitive as in LookupService; only the return value moves into the
	 * callback's type.
	 */
	public void listRepositories(boolean withTransformator, AsyncCallback<List<RepositoryStatusInfo>> callback);

	public void listRepositoriesForUser(String session, boolean withTransformator, AsyncCallback<List<RepositoryStatusInfo>> callback);

	public void getRepositoryDetailsInfo(String id, boolean withTransformator, AsyncCallback<RepositoryDetailsInfo> callback);

	public void getMDStoreInfo(List<String> mdStoreIds, AsyncCallback<List<MDStoreInfo>> callback);

	public void listRecentDataStructures(int limit, AsyncCallback<List<Map<String, String>>> callback);

	/**
	 * These three lack the public modifier, which changes nothing because interface methods are
	 * public anyway.
	 */
	void getOldOrDuplicatedIndexes(AsyncCallback<List<IndexInfo>> callback);

	/**
	 * The callback's type must spell out the full nested Map<String, List<Map<String, String>>>
	 * that cleanUP returns, or the pair no longer matches.
	 */
	void cleanUP(Boolean delete, AsyncCallback<Map<String, List<Map<String, String>>>> callback);

	void listAggregators(AsyncCallback<List<UnibiServiceInfo>> callback);

	public void listBlackboards(AsyncCallback<List<BlackBoardInfo>> callback);

	public void listIndeces(AsyncCallback<List<String>> callback);

	public void listCountries(AsyncCallback<List<CountryInfo>> callback);

	public void listTransformators(AsyncCallback<List<UnibiServiceInfo>> callback);

	public void listHarvesters(AsyncCallback<List<UnibiServiceInfo>> callback);

	public void listAggregatorsForUser(String session, AsyncCallback<List<String>> callback);

	@Deprecated
	public void listMetadataFormats(AsyncCallback<List<String>> callback);
}
