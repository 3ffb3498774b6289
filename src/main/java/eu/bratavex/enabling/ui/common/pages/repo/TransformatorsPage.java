/*
 * Lists transformator services from the lookup service in a table with name, country and host
 * columns. refresh() clears the page and requests the list. onSuccess builds the table, or a
 * single "No transformators found" row when the list is empty. Each row's "open" button prompts
 * for an identifier and opens that service's URL with it.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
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

public class TransformatorsPage extends GWTPage implements
		AsyncCallback<List<UnibiServiceInfo>> {

	public TransformatorsPage() {
	}

	@Override
	public void refresh() {
		this.clear();
		GWTStubs.lookupService.listTransformators(this);
	}

	@Override
	public String getMenuItem() {
		return "List transformators";
	}

	@Override
	public void onFailure(Throwable caught) {
		Window.alert("Call failed");
	}

	@Override
	public void onSuccess(List<UnibiServiceInfo> result) {
		GWTTable t = new GWTTable("Name|Country|Host", true);
		if (result.size() > 0) {
			for (final UnibiServiceInfo tr : result) {
				List<Widget> row = new ArrayList<Widget>();
				row.add(textCell(tr.getName()));
				row.add(textCell(tr.getCountry()));
				row.add(textCell(tr.getHost()));
				row.add(new Button("open", new ClickHandler() {
					public void onClick(ClickEvent event) {
						String id = Window.prompt(
								"Insert a TransformationDS identifier:", "");
						// Window.prompt returns null on cancel, so both cancel and an empty entry
						// lead to the alert.
						if (id != null && id.length() > 0)
							Window.open(tr.getUrl() + "?id=" + id.trim(),
									"transformator", null);
						else
							Window.alert("You must provide a valid ID");
					}
				}));
				t.addRowWidgets(row);
			}
		} else
			t.addLongRow(new HTML("No transformators found"));
		this.add(t);
	}

	/**
	 * setText shows service values as plain text rather than parsing them as HTML.
	 */
	private static HTML textCell(String text) {
		HTML cell = new HTML();
		cell.setText(text);
		return cell;
	}

}
