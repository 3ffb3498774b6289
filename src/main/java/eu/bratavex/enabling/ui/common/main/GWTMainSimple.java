/*
 * Entry point for a single-page layout: onModuleLoad hides the no-JavaScript notice and puts one
 * SimplePanel into 'mainPage', and setContentPage then swaps that panel's widget.
 */
package eu.bratavex.enabling.ui.common.main;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;

import eu.bratavex.enabling.ui.common.pages.GWTPage;

public abstract class GWTMainSimple implements EntryPoint {
	private SimplePanel panel = new SimplePanel();
	
	protected GWTMainSimple() {
	}

	@Override
	public void onModuleLoad() {
		RootPanel.get("noJSMessage").setVisible(false);
		
		RootPanel.get("mainPage").clear();
		RootPanel.get("mainPage").add(panel);		
		RootPanel.get("mainPage").setWidth("1000px");
		panel.setSize("100%", "100%");
	}	
	
	public void setContentPage(GWTPage page) {
		// A SimplePanel holds one widget, so setting a page replaces the previous one.
		panel.setWidget(page);
		page.refresh();
	}
}
