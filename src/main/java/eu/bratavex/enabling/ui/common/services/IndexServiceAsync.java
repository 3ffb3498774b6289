/*
 * Async twin of IndexService; the query's List<String> result or MyGwtException arrives through
 * the callback.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface IndexServiceAsync {
	public void executeQueryCQL(String indexURL, String repoId, String cql, AsyncCallback<List<String>> callback);
}
