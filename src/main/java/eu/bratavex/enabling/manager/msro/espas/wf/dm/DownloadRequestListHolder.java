package eu.bratavex.enabling.manager.msro.espas.wf.dm;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 *holds the provider list of the specific download request
 */
public class DownloadRequestListHolder {

	/**
	 * download request identifier
	 */
	private long requestId = 0;
	/**
	 * list of the providers that are part of the dataset
	 */
	private List<String> providersList = new LinkedList<String>();

	/**
	 * Returns the live list, not a copy, so changes made through it are seen by the holder.
	 */
	public Collection<String> getProviderJobList() {
		return providersList;
	}
	
	/**
	 * Replaces the list reference, so later pushes go into the list passed in.
	 */
	public void setProviderJobList(List<String> providerJobList) {
		providersList = providerJobList;
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	/**
	 * Reads by zero-based index without removing anything. An index out of range throws
	 * IndexOutOfBoundsException.
	 */
	public synchronized String getProviderJob(int index) {
		return providersList.get(index);
	}

	public synchronized void pushProviderJob(String provider) {
		providersList.add(provider);
	}

	/**
	 * The function returns true if the list of the providers is empty
	 * 
	 * @return boolean is empty
	 */
	boolean isEmtpy() {
		return providersList.isEmpty();
	}

}
