/*
 * GWT RPC contract for changing profiles and repositories: deleting, validating, invalidating and
 * importing profiles, uploading default schemas, and adding or updating DHNs and repositories.
 * Every method declares MyGwtException.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.rpc.RemoteService;

import eu.bratavex.enabling.ui.common.beans.DHNInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;

import java.util.List;

public interface RegistryService extends RemoteService {

	public Boolean deleteProfile(String id) throws MyGwtException;

	public Boolean uploadDefaultSchemas() throws MyGwtException;

	public Boolean updateDHN(DHNInfo dhnInfo) throws MyGwtException;

	public Boolean removeAllProfiles(List<String> profiles) throws MyGwtException;

	public String validateProfile(String id) throws MyGwtException;

	public String invalidateProfile(String id) throws MyGwtException;

	public String importProfiles(String path) throws MyGwtException;

	public String addRepository(RepositoryDetailsInfo repositoryDetail) throws MyGwtException;

	/**
	 * Returns void, so its async form takes an AsyncCallback<Void>, and success is known only from
	 * onSuccess being called.
	 */
	public void updateRepository(String profileId, RepositoryDetailsInfo repositoryDetail) throws MyGwtException;

}
