/*
 * Bundles an HTML string with two millisecond intervals as a GWT RPC serializable result, so one
 * call can return the markup and both timings together.
 */
package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ProcessHtmlInfo implements IsSerializable {

	private String html;
	/**
	 * Both intervals are plain ints in milliseconds; zero or negative values are stored as given,
	 * since nothing here validates them.
	 */
	private int refreshFrequencyMillis;
	private int frameDelayMillis;

	public ProcessHtmlInfo() {}

	public ProcessHtmlInfo(final String html, final int refreshFrequencyMillis, final int frameDelayMillis) {
		this.html = html;
		this.refreshFrequencyMillis = refreshFrequencyMillis;
		this.frameDelayMillis = frameDelayMillis;
	}

	public String getHtml() {
		return html;
	}

	public int getRefreshFrequencyMillis() {
		return refreshFrequencyMillis;
	}

	public int getFrameDelayMillis() {
		return frameDelayMillis;
	}

	public void setHtml(final String html) {
		this.html = html;
	}

	public void setRefreshFrequencyMillis(final int refreshFrequencyMillis) {
		this.refreshFrequencyMillis = refreshFrequencyMillis;
	}

	public void setFrameDelayMillis(final int frameDelayMillis) {
		this.frameDelayMillis = frameDelayMillis;
	}

}
