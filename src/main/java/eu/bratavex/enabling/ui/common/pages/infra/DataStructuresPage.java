/*
 * Page for data structures with two columns attached once in the constructor: infoPanel holds a
 * summary table per type, and recentPanel holds the latest entries. refresh requests the summary.
 * Its onSuccess fills infoPanel and then requests the five most recent entries, which replace a
 * loader in recentPanel. Each summary row's 'list' button fetches that type's list and, on
 * success, navigates to the history token 'ds_' plus the type. The 'Refresh recent DataStructures'
 * button reloads only the recent column.
 */
package eu.bratavex.enabling.ui.common.pages.infra;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import eu.bratavex.enabling.ui.common.beans.AllDSInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.services.MyAsyncCallback;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.AjaxLoader;
import eu.bratavex.enabling.ui.common.widgets.GWTTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manages dataStructures.
 */
public class DataStructuresPage extends GWTPage implements ClickHandler, AsyncCallback<List<AllDSInfo>> {
	private VerticalPanel infoPanel = new VerticalPanel();
	private VerticalPanel recentPanel = new VerticalPanel();

	/**
	 * One loader widget is reused each time updateRecentDS runs.
	 */
	private HTML loaderPane = new AjaxLoader();
	
	private Button btnRecents = new Button("Refresh recent DataStructures");
	
	/**
	 * Constructor.
	 */
	public DataStructuresPage() {
		btnRecents.addClickHandler(this);
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(10);
		hp.add(infoPanel);
		hp.add(recentPanel);
		
		// The column layout is attached once, and later calls only clear and refill the two
		// panels.
		add(hp);
		
		recentPanel.setSpacing(10);
		infoPanel.setSpacing(10);
		setSpacing(0);	
	}
	
	@Override
	public void refresh() {
		infoPanel.clear();
		recentPanel.clear();
		GWTStubs.lookupService.infoDataStructures(this);
	}
	
	@Override
	public void onFailure(Throwable caught) {
		infoPanel.clear();
		infoPanel.add(new HTML("<b>Error occurred</b>"));
	}

	@Override
	public void onSuccess(List<AllDSInfo> result) {
		infoPanel.clear();
		recentPanel.clear();
		
		infoPanel.add(new HTML("<span style='font-size: 14px;'><b>Available Resource Types</b></span>"));
		infoPanel.add(prepareTableSummary(result));
		// Recent entries are requested only after the summary succeeds, so a failed summary leaves
		// the recent column empty.
		updateRecentDS();
	}

	private Widget prepareTableSummary(List<AllDSInfo> list) {
		GWTTable t = new GWTTable("Data Structure Types|Last date|Total", true);
		for (AllDSInfo elem : list) {
	 		List<Widget> row = new ArrayList<Widget>();
			// Declaring this final lets the row's button handler capture this row's type.
			final String dsType = elem.getName(); 
			row.add(new HTML(SafeHtmlUtils.htmlEscape(dsType == null ? "" : dsType)));
			row.add(new HTML(SafeHtmlUtils.htmlEscape(elem.getDate() == null ? "" : elem.getDate())));
			row.add(new HTML("" + elem.getCount()));			
			Button button = new Button("list");
			button.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					GWTStubs.lookupService.listDataStructures(dsType,
							new MyAsyncCallback<List<Map<String, String>>>() {
								@Override
								public void onSuccess(List<Map<String, String>> list) {
									// The fetched list is not used here; a successful reply only
									// triggers navigation. For type 'profile' the token is
									// 'ds_profile'.
									History.newItem("ds_" + dsType);
								}
					});
				}
			});
			row.add(button);
			t.addRowWidgets(row);
		}
		return t;
	}

	private Widget prepareTableRecentDS(List<Map<String, String>> list) {
		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(10);
		for (final Map<String, String> elem : list) {

			Button button = new Button("show");
			button.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
			        Window.open(GWTConstants.SHOW_PROFILE_URL + "?id=" + elem.get("Identifier") + "&style=generic", 
							"_blank", "");
				}
			});
			
			String id = elem.get("Identifier");
			// The short ID is the part before the first underscore, so 'abc_123' gives 'abc'.
			String shortId = id.substring(0, id.indexOf("_"));
			String type = elem.get("Type");
			HorizontalPanel hr = new HorizontalPanel();
			hr.setSpacing(4);
			hr.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
			
			String html = "<fieldset style='width: 400px'>";
			html += "<legend><span style='color:#DF7401'><b>" + escape(type) + "</b></span></legend>";		
			html += "<span style='color:#DF7401'><b>" + "Short ID:" + "</b></span> " + escape(shortId) + "<br />";
			html += "<span style='color:#DF7401'><b>" + "Last Update:" + "</b></span> " + escape(elem.get("Last Update")) + "<br />";
			
			// Identifier, Type and Last Update are already shown above, so every other key follows
			// on its own line in the map's iteration order.
			for (String k : elem.keySet()) {
				if (!k.equals("Identifier") && !k.equals("Last Update") && !k.equals("Type")) {
					html += "<span style='color:#DF7401'><b>" + escape(k) + ":" + "</b></span> " + escape(elem.get(k)) + "<br />";
				}
			}
			html += "</fieldset>";
			
			hr.add(new HTML(html));
			
			hr.add(button);
			vp.add(hr);
		}
		return vp;
	}
	
	private static String escape(String value) {
		return SafeHtmlUtils.htmlEscape(String.valueOf(value));
	}

	private void updateRecentDS() {
		final HTML html = new HTML("<span style='font-size: 14px;'><b><i>Recent DataStructures</i></b></span>");
		
		recentPanel.clear();
		recentPanel.add(html);
		recentPanel.add(loaderPane);
		// This asks for five entries, and the loader stays visible until the success handler
		// replaces the column. Only onSuccess is overridden here.
		GWTStubs.lookupService.listRecentDataStructures(5, 
				new MyAsyncCallback<List<Map<String, String>>>() {
					@Override
					public void onSuccess(List<Map<String, String>> list) {
						// The heading is re-added after clearing, and the refresh button goes
						// between it and the list.
						recentPanel.clear();
						recentPanel.add(html);
						recentPanel.add(btnRecents);
						recentPanel.add(prepareTableRecentDS(list));
					}
		});
	}

	@Override
	public void onClick(ClickEvent event) {
		// Only the recent-list button is routed to this handler; the per-row buttons have their
		// own handlers.
		if (event.getSource() == btnRecents) {
			updateRecentDS();
		}
	}
	
	@Override
	public String getMenuItem() {
		return "Data structures";
	}
}
