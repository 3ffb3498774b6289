/*
 * Wraps GWT's browser cookie API around a single cookie named "session", so client code can store,
 * read, clear and check it.
 */
package eu.bratavex.enabling.ui.common.utils;

import com.google.gwt.user.client.Cookies;

public class CookieSession {
	
	public static boolean isValidSession() {
		// A missing cookie and an empty one both count as no valid session.
		if (Cookies.getCookie("session") == null) return false;
		
		if (Cookies.getCookie("session").isEmpty()) return false;
		
		return true;
	}
	
	public static void setCookie(String session) {
		Cookies.setCookie("session", session);
	}
	
	public static void removeCookie() {
		Cookies.removeCookie("session");
	}
	
	public static String getCookie() {
		return Cookies.getCookie("session");
	}
}
