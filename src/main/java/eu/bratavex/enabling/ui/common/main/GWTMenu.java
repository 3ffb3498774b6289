package eu.bratavex.enabling.ui.common.main;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.RootPanel;

import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.pages.LoginPage;
import eu.bratavex.enabling.ui.common.utils.CookieSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic menu bar.
 */
public abstract class GWTMenu extends MenuBar {
	/**
	 * Holds history token and entry.
	 */
	protected Map<String, GWTPage> historyItems = new HashMap<>();

	/**
	 * Stays empty until prepareItem is called with isDefaultToken set; until then getDefaultPage
	 * alerts and returns null.
	 */
	private String defaultToken = "";
	
	private String loginToken = "";

	/**
	 * Menu bar driven by a login page.
	 */
	public GWTMenu(LoginPage loginPage) {
		setAutoOpen(true);
		setStyleName("null");
		prepareItem(loginPage, false, true);
	}

	protected abstract void prepareMenu();
	
	public GWTPage getPage(String historyToken) {
		// Clearing the items makes the menu be rebuilt on the first request after the next
		// successful login.
		if (!CookieSession.isValidSession()) {
			clearItems();
			return getLoginPage();
		} else if (getItems().size() == 0) {
			prepareMenu();
			addItem("Logout", new Command() {
				public void execute() {
					// The reload restarts the module, so the next getPage sees no session and
					// shows the login page.
					CookieSession.removeCookie();
					Window.Location.reload();
				}
			});
		}
		
		// Unknown tokens, including the empty one, fall back to the default page.
		if (historyItems.containsKey(historyToken)) {
			return historyItems.get(historyToken);
		} else {
			return getDefaultPage();
		}
		
	}
	
	/**
	 * Sets the page content and associates it with a token in the HistoryManager.
	 * 
	 * @param page
	 *            page content
	 * @param isDefaultToken
	 * 			  the page to publish as default page.
	 * @return the associated menu item.
	 */
	public MenuItem prepareItem(GWTPage page, boolean isDefaultToken, boolean isLoginToken) {
		// Tokens come from menu labels, so two pages whose labels match after the normalisation
		// share one map entry, and the later put wins.
		String token = page.getHistoryToken();

		if (isDefaultToken) {
			defaultToken = token;			
		}
		
		if (isLoginToken) {
			loginToken = token;
		}
				
		historyItems.put(token, page);
		// The item only changes the history token; the page swap happens in the history handler.
		return new MenuItem(page.getMenuItem(), callPage(token));

	}
	
	/**
	 * Creates an item menu that points to an external web page.
	 * 
	 * @param item
	 *            item name.
	 * @param url
	 *            url to external page.
	 * @param newWindow
	 *            if true the external page is created in a new window.
	 * @return menu item.
	 */
	public MenuItem prepareItem(String item, final String url, final Boolean newWindow) {
		// The label is inserted as HTML, and nobr keeps it on one line.
		return new MenuItem("<nobr>" + item + "</nobr>", true, new Command() {
			public void execute() {
				if (newWindow) {
					Window.open(url, "_blank", "");
				} else {
					// replace does not add a browser history entry, so Back will not return to
					// this page.
					Window.Location.replace(url);
				}					
			}
		});
	}
	
	public String getDefaultToken() {
		return defaultToken;
	}
	
	public String getLoginToken() {
		return loginToken;
	}
	
	public GWTPage getDefaultPage() {
		GWTPage page = historyItems.get(getDefaultToken());
		// Returns null when no default page was registered.
		if (page == null) {
			Window.alert("Default Page not setted");
		}
		return page;
	}
	
	public GWTPage getLoginPage() {
		GWTPage page = historyItems.get(getLoginToken());
		if (page == null) {
			Window.alert("Login Page not setted");
		}
		return page;
	}
	
	/**
	 * Adds the menu bar to the page.
	 * 
	 * @param rootPanelId
	 *            id of the panel where this menu has to be added to.
	 */
	public void publish(String rootPanelId) {
		RootPanel.get(rootPanelId).add(this);
	}

	protected Command callPage(final String historyToken) {
		return new Command() {
			public void execute() {
				// Navigation goes through history, so Back and Forward and bookmarked tokens reach
				// the same pages.
				History.newItem(historyToken);
			}
		};
	}

}
