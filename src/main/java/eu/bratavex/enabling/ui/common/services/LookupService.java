/*
 * GWT RPC contract the UI calls to fetch lists and details of services, schemas, data structures,
 * repositories, indexes, countries and similar entries, returned as beans or string maps. Each
 * method has an exact counterpart in LookupServiceAsync, so a signature change here must be
 * repeated there. Every method except listMetadataFormats declares MyGwtException, which the
 * client receives in onFailure.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.rpc.RemoteService;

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

public interface LookupService extends RemoteService {

	public Map<String, String> loadCountries() throws MyGwtException;

	public List<String> executeQuery(String query) throws MyGwtException;

	public List<ServiceInfo> listServices() throws MyGwtException;

	public List<String> listSchemas() throws MyGwtException;

	public List<DHNInfo> listDHNs() throws MyGwtException;

	public List<AllDSInfo> infoDataStructures() throws MyGwtException;

	public List<Map<String, String>> listDataStructures(String dsType) throws MyGwtException;

	public List<RepositoryStatusInfo> listRepositories(boolean withTransformator) throws MyGwtException;

	/**
	 * Same result type and withTransformator flag as listRepositories, plus a session string like
	 * the ones taken by listAggregatorsForUser and
	 * AuthenticationService.getAuthenticationProperty.
	 */
	public List<RepositoryStatusInfo> listRepositoriesForUser(String session, boolean withTransformator) throws MyGwtException;

	public RepositoryDetailsInfo getRepositoryDetailsInfo(String id, boolean withTransformator) throws MyGwtException;

	public List<MDStoreInfo> getMDStoreInfo(List<String> mdStoreIds) throws MyGwtException;

	public List<Map<String, String>> listRecentDataStructures(int limit) throws MyGwtException;

	public List<IndexInfo> getOldOrDuplicatedIndexes() throws MyGwtException;

	/**
	 * Takes a boxed Boolean, so null can be sent as well as true or false; the result groups lists
	 * of string maps under string keys.
	 */
	public Map<String, List<Map<String, String>>> cleanUP(Boolean delete) throws MyGwtException;

	public List<UnibiServiceInfo> listAggregators() throws MyGwtException;

	public List<BlackBoardInfo> listBlackboards() throws MyGwtException;

	public List<String> listIndeces() throws MyGwtException;

	public List<CountryInfo> listCountries() throws MyGwtException;

	public List<UnibiServiceInfo> listTransformators() throws MyGwtException;

	public List<UnibiServiceInfo> listHarvesters() throws MyGwtException;

	public List<String> listAggregatorsForUser(String session) throws MyGwtException;

	/**
	 * Marked deprecated here and in LookupServiceAsync, and the only method here that declares no
	 * MyGwtException.
	 */
	@Deprecated
	public List<String> listMetadataFormats();

}
