/*
 * Lists harvesters in a table whose rows are built from widgets. refresh clears the page and asks
 * the lookup service with the page as callback. onSuccess adds each harvester's escaped name,
 * country and host plus an open button, which asks for an identifier and opens the harvester's URL
 * with it.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

import eu.bratavex.enabling.ui.common.beans.UnibiServiceInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.GWTTable;

import java.util.ArrayList;
import java.util.List;

public class HarvesterPage extends GWTPage implements AsyncCallback<List<UnibiServiceInfo>> {

	public HarvesterPage() {
		super();
	}

	@Override
	public void refresh() {
		clear();
		GWTStubs.lookupService.listHarvesters(this);
	}

	@Override
	public String getMenuItem() {
		return "List harvesters";
	}

	@Override
	public void onFailure(final Throwable caught) {
		Window.alert("Call failed");
	}

	@Override
	public void onSuccess(final List<UnibiServiceInfo> result) {
		final GWTTable t = new GWTTable("Name|Country|Host", true);
		if (result.size() > 0) {
			for (final UnibiServiceInfo tr : result) {
				final List<Widget> row = new ArrayList<>();
				row.add(new HTML(escape(tr.getName())));
				row.add(new HTML(escape(tr.getCountry())));
				row.add(new HTML(escape(tr.getHost())));
				row.add(new Button("open", new ClickHandler() {
					@Override
					public void onClick(final ClickEvent event) {
						// Window.prompt returns null when the user cancels, which takes the alert
						// branch just like an empty entry.
						final String id = Window.prompt("Insert a HarvestingDS identifier:", "");
						if ((id != null) && (id.length() > 0)) {
							// For an entry of " 42 " this opens the harvester URL followed by
							// "?id=42"; the fixed window name harvester makes later opens reuse
							// one browser window.
							Window.open(tr.getUrl() + "?id=" + id.trim(), "harvester", null);
						} else {
							Window.alert("You must provide a valid ID");
						}
					}
				}));
				t.addRowWidgets(row);
			}
		} else {
			t.addLongRow(new HTML("No harvester found"));
		}
		add(t);
	}

	private static String escape(final String s) {
		return s == null ? null : SafeHtmlUtils.htmlEscape(s);
	}

}
