/*
 * Page listing blackboard messages: refresh empties the page and asks the lookup service for them,
 * and the page receives the reply as its own callback. Each message becomes a table row of escaped
 * text cells plus a button that opens its profile in a new window. An empty list yields a single
 * notice row.
 */
package eu.bratavex.enabling.ui.common.pages.infra;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

import eu.bratavex.enabling.ui.common.beans.BlackBoardInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.GWTTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Specific wrapper to show the blackboard messages operated on repositories.
 */
public class BlackboardPage extends GWTPage implements AsyncCallback<List<BlackBoardInfo>> {
	/**
	 * Constructor.
	 * 
	 */
	public BlackboardPage() {
		setSpacing(10);	
	}
	
	@Override
	public String getMenuItem() {
		return "Blackboard";
	}
	
	@Override
	public void refresh() {
		this.clear();
		// The table is added only when the reply arrives, so the page stays empty until then.
		GWTStubs.lookupService.listBlackboards(this);
	}
	
	@Override
	public void onFailure(Throwable caught) {
		// The error is appended rather than replacing content, since refresh has already cleared
		// the page.
		add(new HTML("<b>An error occurred</b>"));
	}

	@Override
	public void onSuccess(List<BlackBoardInfo> result) {
		GWTTable table = new GWTTable("Message Id|Resource Type|Date|Action|Action Status|Error", true);
		if (result.size() > 0) {
			for (final BlackBoardInfo b : result) {
				List<Widget> row = new ArrayList<Widget>();
				row.add(text(b.getMessageId()));
				row.add(text(b.getResourceType()));
				row.add(text(b.getDate()));
				row.add(text(b.getAction()));
				row.add(text(b.getActionStatus()));
				row.add(text(b.getError()));				
				// Because b is final, each button's handler keeps its own message's profile id.
				row.add(new Button("Show profile", new ClickHandler() {
					@Override
					public void onClick(ClickEvent event) {
					    Window.open(GWTConstants.SHOW_PROFILE_URL + "?id=" + b.getProfId() + "&style=generic", 
								"_blank", "");
					}
				}));
				table.addRowWidgets(row);
			}
		} else {
			table.addLongRow(new HTML("<b><i>Blackboard message list is empty</i></b>"));
		}
		add(table);
	}

	/**
	 * Null values become an empty cell, and any other text is HTML-escaped before it goes into an
	 * HTML widget.
	 */
	private static HTML text(String value) {
		return new HTML(SafeHtmlUtils.htmlEscape(value == null ? "" : value));
	}
}
