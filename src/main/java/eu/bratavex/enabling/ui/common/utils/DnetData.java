/*
 * Holds a shared countries map that starts empty and is replaced with the loaded map when
 * loadCountries succeeds. On failure it stays empty.
 */
package eu.bratavex.enabling.ui.common.utils;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.HashMap;
import java.util.Map;

public class DnetData {

	static private Map<String, String> countriesMap;

	static {
		countriesMap = new HashMap<String, String>();
		
		// Replaced asynchronously once the countries have been loaded
		GWTStubs.lookupService.loadCountries(new AsyncCallback<Map<String, String>>(){
			@Override
			public void onFailure(Throwable caught) {
			}

			@Override
			public void onSuccess(Map<String, String> result) {
				countriesMap = result;
			}			
		});
	}

	/**
	 * Returns the current reference, so a map obtained before loading finishes remains the empty
	 * one.
	 */
	public static Map<String, String> getCountriesMap() {
		return countriesMap;
	}

	public static void setCountriesMap(Map<String, String> countriesMap) {
		DnetData.countriesMap = countriesMap;
	}

}
