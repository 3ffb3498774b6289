/*
 * Client-side twin of RegistryService: each method keeps the synchronous parameter types in order
 * and adds a trailing AsyncCallback typed with the synchronous return type, so results and
 * MyGwtException failures arrive later through the callback.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.rpc.AsyncCallback;

import eu.bratavex.enabling.ui.common.beans.DHNInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;

import java.util.List;

public interface RegistryServiceAsync {

	/**
	 * Methods are listed in a different order from RegistryService; only each signature has to
	 * match.
	 */
	public void uploadDefaultSchemas(AsyncCallback<Boolean> callback);

	/**
	 * The synchronous side already returns a boxed Boolean, so the callback type is unchanged.
	 */
	public void updateDHN(DHNInfo dhnInfo, AsyncCallback<Boolean> callback);

	public void deleteProfile(String id, AsyncCallback<Boolean> callback);

	public void removeAllProfiles(List<String> profiles, AsyncCallback<Boolean> callback);

	public void validateProfile(String id, AsyncCallback<String> callback);

	public void invalidateProfile(String id, AsyncCallback<String> callback);

	public void importProfiles(String path, AsyncCallback<String> callback);

	public void addRepository(RepositoryDetailsInfo repositoryDetail, AsyncCallback<String> callback);

	/**
	 * The Void callback mirrors the void return of updateRepository; its success value is always
	 * null.
	 */
	public void updateRepository(String profileId, RepositoryDetailsInfo repositoryDetail, AsyncCallback<Void> callback);
}
