/*
 * Lists aggregators in a table. refresh clears the page and asks the lookup service, with the page
 * itself as the callback. onSuccess appends a table with one linked row per aggregator, or a
 * single notice row when the list is empty.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;

import eu.bratavex.enabling.ui.common.beans.UnibiServiceInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.GWTTable;

import java.util.ArrayList;
import java.util.List;

public class AggrPage extends GWTPage implements AsyncCallback<List<UnibiServiceInfo>> {

	public AggrPage() {
		super();
	}

	@Override
	public void refresh() {
		clear();
		GWTStubs.lookupService.listAggregators(this);
	}

	@Override
	public String getMenuItem() {
		return "List aggregators";
	}

	@Override
	public void onFailure(final Throwable caught) {
		Window.alert("Call failed");
	}

	@Override
	public void onSuccess(final List<UnibiServiceInfo> result) {
		final GWTTable t = new GWTTable("Name|Country|Host", true);
		if (result.size() > 0) {
			for (final UnibiServiceInfo aggr : result) {

				final List<String> row = new ArrayList<>();
				// The row is added as raw HTML, so the URL is sanitized as a URI and then
				// HTML-escaped for the attribute, and the name is escaped as link text.
				row.add("<a href='" + escape(aggr.getUrl() == null ? null : UriUtils.sanitizeUri(aggr.getUrl())) + "' target='_blank'>"
						+ escape(aggr.getName()) + "</a>");
				row.add(escape(aggr.getCountry()));
				row.add(escape(aggr.getHost()));
				t.addRowHTML(row);
			}
		} else {
			t.addLongRow(new HTML("No aggregators found"));
		}
		add(t);
	}

	private static String escape(final String s) {
		// Passes null through unchanged.
		return s == null ? null : SafeHtmlUtils.htmlEscape(s);
	}

}
