package eu.bratavex.enabling.manager.msro.espas;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reachability check for one provider: true if its URL answers an HTTP request, false otherwise.
 */
class ProviderTask implements Callable<Boolean> {
	
	private static final Log log = LogFactory.getLog(ProviderTask.class);
	
	private DataProvider provider;	

	public ProviderTask(DataProvider dataProvider) {
		this.provider = dataProvider;
	}


	@Override
	public Boolean call() {
		log.info("Checking data provider: " +provider.getId()+ " (" +provider.getUrl()+ ")");
		  
		boolean status = getDataProviderStatus(provider.getUrl());
		
		log.debug("Status for provider " +provider.getId()+ ": " +status);
		
		return status;
	}
	
	private boolean getDataProviderStatus(String urlString) {

		try {
			// The provider is considered up if it answers an HTTP request at all
			URL url = new URL(urlString);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// a host that does not answer within the sweep's wait gives up the thread
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// Any response code counts as up, including 404 or 500. Only exceptions such as a
			// malformed URL, a refused connection or a timeout give false.
			con.getResponseCode();
			con.disconnect();
			return true;
		} catch (Exception e) {
			log.info("Error getting data provider status", e);
			return false;
		}

	}
	
	

}
