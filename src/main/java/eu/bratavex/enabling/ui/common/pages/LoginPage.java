/*
 * Login form page: refresh lays out the fields, and Enter in either box or a click on the button
 * sends the credentials to the authentication service. The page itself receives the asynchronous
 * answer. The form is disabled while a call is pending and is re-enabled on either outcome. A
 * non-empty session string is stored as a cookie, and the current history state is fired again so
 * the entry point resolves the page anew with a valid session.
 */
package eu.bratavex.enabling.ui.common.pages;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;

import eu.bratavex.enabling.ui.common.services.AuthenticationServiceAsync;
import eu.bratavex.enabling.ui.common.utils.CookieSession;

/**
 * Login manager page.
 */
public class LoginPage extends GWTPage implements ClickHandler, AsyncCallback<String> {

	TextBox login = new TextBox();
	PasswordTextBox password = new PasswordTextBox();
	Button button = new Button("login");
	HTML response = new HTML();

	private AuthenticationServiceAsync authService;

	/**
	 * Constructor.
	 * 
	 * @param authService
	 *            authentication service.
	 */
	public LoginPage(AuthenticationServiceAsync authService) {

		this.authService = authService;
		
		setSpacing(10);
		setWidth("100%");
		setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

		login.setWidth("180px");
		login.setMaxLength(64);
		password.setWidth("180px");
		password.setMaxLength(64);
		login.addKeyPressHandler(new KeyPressHandler() {
			@Override
			public void onKeyPress(KeyPressEvent event) {
				if (event.getCharCode() == KeyCodes.KEY_ENTER) {
					// Simulating a click sends Enter through the same onClick path as the button.
					button.click();
				}
			}
		});

		password.addKeyPressHandler(new KeyPressHandler() {
			@Override
			public void onKeyPress(KeyPressEvent event) {
				if (event.getCharCode() == KeyCodes.KEY_ENTER) {
					button.click();
				}
			}
		});

		// The page handles the clicks itself and is also passed as the AsyncCallback to
		// authenticate.
		button.addClickHandler(this);
		
	}

	@Override
	public void refresh() {
		clear();
		add(new HTML("<p style='font-size:14px'>" + "Access to these pages is restricted to administrators."
				+ "</p>"));
		add(new HTML("<span style='font-size:14px'>" + "Login" + "</span>"));
		add(login);
		add(new HTML("<span style='font-size:14px'>" + "Password" + "</span>"));
		add(password);
		add(button);
		add(response);
	}
	
	@Override
	public void onClick(ClickEvent event) {
		// The inputs stay disabled until onFailure or onSuccess runs, which blocks a second
		// request while one is pending.
		button.setEnabled(false);
		login.setEnabled(false);
		password.setEnabled(false);
		response.setText("");
		authService.authenticate(login.getText(), password.getText(), this);
	}

	@Override
	public void onFailure(Throwable caught) {
		button.setEnabled(true);
		login.setEnabled(true);
		password.setEnabled(true);
		response.setHTML("<span style='font-size:14px'>" + "<b>Authentication failed</b>" + "</span>");
	}

	@Override
	public void onSuccess(String session) {

		button.setEnabled(true);
		login.setEnabled(true);
		password.setEnabled(true);

		// A null or empty session counts as a rejected login and shows the same message as a
		// failed call.
		if (session != null && session.length() > 0) {
		
			CookieSession.setCookie(session);
			String historyToken = History.getToken();
			History.newItem(historyToken);
			// This re-delivers the current token to the history listeners. The entry point then
			// calls getPage again, and now that the cookie is set, it builds the menu and shows
			// the requested page.
			History.fireCurrentHistoryState();
			// The form is removed, so only the success message remains on this page.
			clear();			
			response.setHTML("<hr /><span style='font-size:22px'>" + "<b>Login Successful</b>" + "</span><hr />");
			add(response);
		} else {
			response.setHTML("<span style='font-size:14px'>" + "<b>Authentication failed</b>" + "</span>");
		}
	}

	@Override
	public String getMenuItem() {
		return "Login";
	}

	public AuthenticationServiceAsync getAuthService() {
		return authService;
	}

	public void setAuthService(AuthenticationServiceAsync authService) {
		this.authService = authService;
	}
}
