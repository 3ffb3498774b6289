/*
 * Checked exception carrying a problem text and a suggestion across GWT RPC; IsSerializable and
 * the no-argument constructor let the client deserialize it.
 */
package eu.bratavex.enabling.ui.common.services;

import com.google.gwt.user.client.rpc.IsSerializable;

public class MyGwtException extends Exception implements IsSerializable {

	private static final long serialVersionUID = 1L;
	private String msg;
	private String suggest;

	public String getSuggest() {
		return suggest;
	}

	public void setSuggest(String suggest) {
		this.suggest = suggest;
	}

	/**
	 * msg is not passed to Exception, so getMessage() returns null.
	 */
	public MyGwtException(String msg, String suggest) {
		this.msg = msg;
		this.suggest = suggest;
	}

	public MyGwtException() {

	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
