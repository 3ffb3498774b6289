/*
 * Page that asks the registry service to import profiles from a server directory the user types
 * in, prefilled with /tmp/driverImport. The click handler sends only paths starting with '/' and
 * shows a loader meanwhile. The page is its own callback and swaps the loader for a response
 * message.
 */
package eu.bratavex.enabling.ui.common.pages.infra;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.TextBox;

import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.AjaxLoader;

/**
 * Import pages uses exported profiles.
 */
public class ImportPage extends GWTPage implements ClickHandler, AsyncCallback<String> {
	private HTML response = new HTML();
	private HTML loaderPane = new AjaxLoader();

	private TextBox boxDir = new TextBox();

	private Button button = new Button("Import");

	/**
	 * Constructor.
	 */
	public ImportPage() {
		boxDir.setWidth("400px");
		boxDir.setText("/tmp/driverImport");
		button.addClickHandler(this);
		
		setSpacing(40);
		setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
	}

	@Override
	public void refresh() {
		clear();
		add(new HTML("<span style='font-size:14px;'>" 
				+ "Choose the directory on server that contains the profiles to import"
				+ "</span>"));
		add(boxDir);
		add(button);
		add(response);
	}

	@Override
	public void onClick(ClickEvent event) {
		// Removing the old message first keeps it from showing next to the loader, and both
		// callbacks add it back at the end.
		remove(response);
		String dir = boxDir.getText();
		// A path such as 'tmp/x' is rejected with an alert and no request is made. The previous
		// message stays removed.
		if (dir.startsWith("/")) {
			add(loaderPane);
			GWTStubs.registryService.importProfiles(dir, this);
		} else {
			Window.alert("You have inserted an invalid path");
		}
	}

	@Override
	public void onFailure(Throwable caught) {
		remove(loaderPane);
		response.setHTML("<span style='font-size:14px;color:#DF7401;'>" + "Error importing profiles: <i>"
				+ SafeHtmlUtils.htmlEscape(String.valueOf(caught.getMessage())) + "</i>" + "</span>");
		add(response);
	}

	@Override
	public void onSuccess(String result) {
		remove(loaderPane);
		// A successful call can still report a problem. Any reply containing 'error' in any case,
		// such as 'Error: no files', is shown in orange; any other reply is shown as the import
		// result.
		if (result.toLowerCase().contains("error")) {
			response.setHTML("<span style='font-size:14px;color:#DF7401;'>" + SafeHtmlUtils.htmlEscape(result) + "</span>");
		} else {
			response.setHTML("<span style='font-size:14px;'>" + "Profiles imported: <b>" + SafeHtmlUtils.htmlEscape(result) + "</b></span>");			
		}
		add(response);
	}

	@Override
	public String getMenuItem() {
		return "Import bulk profiles";
	}
}
