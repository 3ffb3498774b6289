/*
 * GWT RPC contract for running a CQL query against an index URL and repository id, returning a
 * list of strings.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;

public interface IndexService extends RemoteService {
	/**
	 * Execute a CQL query.
	 * @throws MyGwtException
	 */
	public List<String> executeQueryCQL(String indexURL, String repoId, String cql) throws MyGwtException;
}
