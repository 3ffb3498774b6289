/*
 * Page that shows a URL in an iframe, labelled in the menu with a caller-supplied name.
 */
package eu.bratavex.enabling.ui.common.pages;

import com.google.gwt.user.client.ui.HTML;

/**
 * Generic frame page.
 */
public class GenericFramePage extends GWTPage {
	private HTML frame;
	private String menuItem;

	/**
	 * Constructor.
	 * 
	 * @param url
	 *            frame url.
	 * @param menuItem
	 *            menu item.
	 */
	public GenericFramePage(String url, String menuItem) {
		setWidth("100%");
		setSpacing(0);
		setBorderWidth(0);
		String html = "<IFRAME src='" + url + "'" + " width='90%' height='700' frameborder='0' "
				+ " scrolling='auto'></IFRAME>";
		this.menuItem = menuItem;
		// The HTML widget is built once and refresh only re-attaches it, so the frame's URL is
		// fixed at construction.
		frame = new HTML(html);
	}

	
	@Override
	public String getMenuItem() {
		return menuItem;
	}

	@Override
	public void refresh() {
		// Clearing first keeps repeated refreshes from stacking several frames.
		clear();
		add(frame);
	}
}
