/*
 * Base callback whose subclasses supply only onSuccess; failures become a browser alert, built
 * from MyGwtException's msg and suggest fields when available.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Generic async callback that reports failures in an alert.
 */
public abstract class MyAsyncCallback<T> implements AsyncCallback<T> {

	public void onFailure(Throwable caught) {
		if (caught instanceof MyGwtException) {
			Window.alert("PROBLEM:\n" + ((MyGwtException) caught).getMsg() + "\n\n" +
						"SUGGEST:\n" + ((MyGwtException) caught).getSuggest());
		} else {
			Window.alert("Failed Call: " + caught.getMessage());
		}
	}
}
