package eu.bratavex.enabling.ui.common.pages;

import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Abstract object to represent a page displayed into the web browser.
 */
public abstract class GWTPage extends VerticalPanel {

	/**
	 * Gets the label that identifies this page in the menu bar.
	 * 
	 * @return the label that identifies this page in the menu bar.
	 */
	public abstract String getMenuItem();

	/**
	 * Gets the history token for this page.
	 * 
	 * @return the history token for this page.
	 */
	public String getHistoryToken() {
		// For example "Import bulk profiles" becomes "importbulkprofiles". A null menu label
		// throws here.
		String token = getMenuItem();
		return token.replaceAll(" ", "").toLowerCase();
	}

	/**
	 * Refresh page data.
	 */
	public abstract void refresh();
}
