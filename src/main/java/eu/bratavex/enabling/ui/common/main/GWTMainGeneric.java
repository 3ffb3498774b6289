/*
 * Entry point that mounts the menu (whose first item is the login page) into the host page, then
 * shows one page at a time in the 'mainPage' slot according to the browser history token. Page
 * choice goes through getPage, which returns the login page while the cookie session is invalid.
 * onModuleLoad renders the first token, and onValueChange repeats this for every later token.
 */
package eu.bratavex.enabling.ui.common.main;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;

import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.pages.LoginPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;

/**
 * Web module entry point.
 */
public abstract class GWTMainGeneric extends GWTMenu implements EntryPoint, ValueChangeHandler<String> {
	/**
	 * Constructor.
	 */
	public GWTMainGeneric() {
		super(new LoginPage(GWTStubs.authService));
	}

	@Override
	public void onModuleLoad() {
		
		RootPanel.get("noJSMessage").setVisible(false);
		
		RootPanel.get("menuTopLeft").add(this);
		
		String initToken = History.getToken();
		
		if (initToken.length() == 0) {
			// An empty token means the URL has no fragment. The default token comes from whichever
			// page was registered with isDefaultToken.
			initToken = getDefaultToken();
		}
		
		GWTPage page = getPage(initToken);
		
		RootPanel.get("mainPage").clear();
		RootPanel.get("mainPage").add(page);
		
		// Pages rebuild their widgets in refresh, so it runs after the page is attached.
		page.refresh();
	
		// This is registered after the first render, so the initial page is shown here rather than
		// by onValueChange.
		History.addValueChangeHandler(this);		
	}
	
	@Override
	public void onValueChange(ValueChangeEvent<String> event) {
		GWTPage page = getPage(event.getValue());
		RootPanel.get("lowbar").clear();
		RootPanel.get("lowbar").add(new Label(page.getMenuItem()));
		RootPanel.get("mainPage").clear();
		RootPanel.get("mainPage").add(page);
		page.refresh();		
	}
}
