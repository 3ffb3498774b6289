/*
 * Page for profile clean-up: refresh asks the lookup service for a listing with the delete flag
 * off and shows a loader meanwhile. The reply is rendered as one bold heading per group, each
 * followed by a bullet list of its entries. The 'Start cleaning' button repeats the call with
 * true, and the same onSuccess renders that reply.
 */
package eu.bratavex.enabling.ui.common.pages.infra;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;

import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.AjaxLoader;

import java.util.List;
import java.util.Map;

/**
 * Shows the list of profiles ready to be cleaned up.
 */
public class CleanUpPage extends GWTPage implements ClickHandler, AsyncCallback<Map<String, List<Map<String, String>>>> {
	private Button button = new Button("Start cleaning");
	/**
	 * Nothing here changes this flag, so every refresh passes false.
	 */
	private Boolean delete = false;

	/**
	 * Constuctor.
	 */
	public CleanUpPage() {
		setSpacing(10);
		button.addClickHandler(this);
	}

	@Override
	public void refresh() {
		clear();
		GWTStubs.lookupService.cleanUP(delete, this);
		add(new AjaxLoader());
	}
	
	
	@Override
	public void onFailure(Throwable caught) {
		clear();
		add(new HTML("<p style='font-size: 15px'>" + "Error in ajax call: " + escape(caught.getMessage()) + "</p>"));
	}

	@Override
	public void onSuccess(Map<String, List<Map<String, String>>> result) {
		clear();
		for (Map.Entry<String, List<Map<String, String>>> entry : result.entrySet()) {
			add(new HTML("<p style='font-size: 12px'>" + "<b>" + escape(entry.getKey()) + "</b></p>"));
			String html = "";
			for (Map<String, String> elem : entry.getValue()) {
				// Each item starts with its 'id' value, and every other key follows as a bold ',
				// key=value'. For {id=7, type=x} the item reads '7, type=x'.
				String s = escape(elem.get("id"));
				for (Map.Entry<String, String> e : elem.entrySet()) {
					if (!e.getKey().equals("id")) {
						s += "<b>, " + escape(e.getKey()) + "=" + escape(e.getValue()) + "</b>";
					}
				}
				html += "<li>" + s + "</li>";
			}

			// A group with no entries gets an 'empty list' note instead of an empty list element.
			if (html.equals("")) {
				add(new HTML("<i>" + "empty list" + "</i>"));
			} else {
				add(new HTML("<ul>" + html + "</ul>"));	
			}
		}
		add(button);
	}

	@Override
	public void onClick(ClickEvent event) {
		clear();
		add(new AjaxLoader());
		GWTStubs.lookupService.cleanUP(true, this);
	}

	@Override
	public String getMenuItem() {
		return "CleanUp";
	}

	private static String escape(String value) {
		// String.valueOf turns null into the text 'null', so escaping never receives a null.
		return SafeHtmlUtils.htmlEscape(String.valueOf(value));
	}
}
