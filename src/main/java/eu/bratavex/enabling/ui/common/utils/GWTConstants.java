/*
 * Builds the client's server URLs and image path from settings that the host page puts on the
 * browser window object, and exposes further settings through native accessors. The URL constants
 * are computed once, when the class initializes; the getter methods read the window again on every
 * call.
 */
package eu.bratavex.enabling.ui.common.utils;

public class GWTConstants {

	/**
	 * Each URL is the application context path plus a fixed servlet path, e.g. a context of "/app"
	 * gives "/app/mvc/userinterface/authentication.do".
	 */
	public static final String AUTHENTICATION_SERVLET_URL = appContext() + "/mvc/userinterface/authentication.do";
	public static final String REPO_AUTHENTICATION_SERVLET_URL = appContext() + "/mvc/userinterface/repoAuthentication.do";
	public static final String LOOKUP_SERVLET_URL = appContext() + "/mvc/userinterface/lookup.do";
	public static final String REGISTRY_SERVLET_URL = appContext() + "/mvc/userinterface/registry.do";
	public static final String INDEX_SERVLET_URL = appContext() + "/mvc/userinterface/index.do";
	public static final String MSRO_SERVLET_URL = appContext() + "/mvc/userinterface/msro.do";
	public static final String SHOW_PROFILE_URL = appContext() + "/mvc/userinterface/profile.do";
	public static final String SHOW_SCHEMA_URL = appContext() + "/mvc/userinterface/schema.do";
        public static final String MDFORMATS_IMG_URL = appContext() + "/mvc/userinterface/mdformats_img.do";
	public static final String SN_INSPECTOR_URL = appContext() + "/mvc/inspector/sn.do";
	/**
	 * Unlike the other URLs, this one carries an extra /db/list segment after the .do servlet
	 * path.
	 */
	public static final String XMLDB_INSPECTOR_URL = appContext() + "/mvc/inspector/index.do/db/list";

	public static final String BACKUP_INSPECTOR_URL = appContext() + "/mvc/inspector/backup.do";
	/**
	 * The repo and infrastructure map URLs share one servlet path and differ only in the fragment
	 * after #.
	 */
	public static final String REPO_MAP_URL = appContext() + "/mvc/userinterface/maps.do#repo";
	public static final String INFRA_MAP_URL = appContext() + "/mvc/userinterface/maps.do#infrastructure";

	/**
	 * Image paths are based on contentDir, not appContext.
	 */
	public static final String IMAGE_DIR = contentDir() + "/img";

	/**
	 * Captured once at class initialization, unlike searchPortalUrl(), which rereads the window
	 * value on each call.
	 */
	public static final String SEARCH_PORTAL_URL = searchPortalUrl();

	// JSNI accessors for settings defined on the host page's window object
	public static native String contentDir() /*-{
  		return $wnd.contentDir;
	}-*/;

	public static native String appContext() /*-{
  		return $wnd.appContext;
	}-*/;

	public static native String getHarvMetadataFormat() /*-{  		
  		return $wnd.harvestingMetadataFormat;
	}-*/;

	public static native String getAggrMetadataFormat() /*-{
  		return $wnd.aggregatingMetadataFormat;
	}-*/;

	public static native String searchPortalUrl() /*-{
  		return $wnd.searchPortalUrl;
	}-*/;

	public static native boolean isWithTransformatorService() /*-{
  		return $wnd.withTransformatorService;
	}-*/;

}
