/*
 * Creates one asynchronous RPC proxy per remote service through GWT deferred binding. A static
 * initializer points each proxy at its servlet URL from GWTConstants. Client code calls these
 * shared static fields instead of building its own proxies. Because those URLs are fixed when
 * GWTConstants initializes, the host-page settings must exist before this class is first used.
 */
package eu.bratavex.enabling.ui.common.utils;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import eu.bratavex.enabling.ui.common.services.AuthenticationService;
import eu.bratavex.enabling.ui.common.services.AuthenticationServiceAsync;
import eu.bratavex.enabling.ui.common.services.IndexService;
import eu.bratavex.enabling.ui.common.services.IndexServiceAsync;
import eu.bratavex.enabling.ui.common.services.LookupService;
import eu.bratavex.enabling.ui.common.services.LookupServiceAsync;
import eu.bratavex.enabling.ui.common.services.ManagerService;
import eu.bratavex.enabling.ui.common.services.ManagerServiceAsync;
import eu.bratavex.enabling.ui.common.services.RegistryService;
import eu.bratavex.enabling.ui.common.services.RegistryServiceAsync;

public class GWTStubs {

	/**
	 * The fields are final and each entry point is set once in the static block, so every caller
	 * shares one configured proxy per service.
	 */
	public final static LookupServiceAsync lookupService = GWT.create(LookupService.class);
	public final static RegistryServiceAsync registryService = GWT.create(RegistryService.class);
	public final static AuthenticationServiceAsync authService = GWT.create(AuthenticationService.class);
	/**
	 * A second proxy for the same AuthenticationService interface is kept separate so it can be
	 * bound to the repository authentication URL while authService uses the general one.
	 */
	public final static AuthenticationServiceAsync repoAuthService = GWT.create(AuthenticationService.class);
	public final static IndexServiceAsync indexService = GWT.create(IndexService.class);
	public final static ManagerServiceAsync msroService = GWT.create(ManagerService.class);

	static {
		((ServiceDefTarget) lookupService).setServiceEntryPoint(GWTConstants.LOOKUP_SERVLET_URL);

		((ServiceDefTarget) registryService).setServiceEntryPoint(GWTConstants.REGISTRY_SERVLET_URL);

		((ServiceDefTarget) authService).setServiceEntryPoint(GWTConstants.AUTHENTICATION_SERVLET_URL);

		((ServiceDefTarget) repoAuthService).setServiceEntryPoint(GWTConstants.REPO_AUTHENTICATION_SERVLET_URL);


		((ServiceDefTarget) indexService).setServiceEntryPoint(GWTConstants.INDEX_SERVLET_URL);

		((ServiceDefTarget) msroService).setServiceEntryPoint(GWTConstants.MSRO_SERVLET_URL);
	}
}
