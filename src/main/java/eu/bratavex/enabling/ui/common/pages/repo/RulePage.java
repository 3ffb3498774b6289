/*
 * Displays a rule's rendered HTML and keeps it current by polling, with a history list of saved
 * graphs on the right. refresh() chooses which request to make: a saved graph when a history entry
 * is selected, verifyRule when exec is set, and asImageMap otherwise. Each onSuccess writes the
 * result into whichever of two hidden-tab panels is not showing. It then schedules the swap to
 * that panel and the next asImageMap poll. Selecting a history row sets historyIndex and calls
 * refresh(), and the poll timer skips its request while historyIndex is set.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import eu.bratavex.enabling.ui.common.beans.GraphInfo;
import eu.bratavex.enabling.ui.common.beans.ProcessHtmlInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.AjaxLoader;
import eu.bratavex.enabling.ui.common.widgets.GWTTable;

import java.util.List;

public class RulePage extends GWTPage implements ValueChangeHandler<Boolean>,
		AsyncCallback<ProcessHtmlInfo> {

	private String ruleId;
	private CheckBox btnRefresh = new CheckBox("Continuous refresh");
	private TabPanel tabPanel = new TabPanel();
	private FlexTable panel1 = new FlexTable();
	private FlexTable panel2 = new FlexTable();
	/**
	 * Index of the tab to show once the pending result arrives; onSuccess fills the other panel
	 * and flips this between 0 and 1.
	 */
	private int tabSelected = 0;
	/**
	 * When true and no history entry is selected, refresh() calls verifyRule instead of
	 * asImageMap.
	 */
	private boolean exec;
	/**
	 * -1 means the live view; any value of 0 or more loads that saved graph and stops the poll
	 * timer from requesting.
	 */
	private int historyIndex = -1;
	/**
	 * The pending follow-up request of the polling chain; a new request cancels it, so only one
	 * chain runs.
	 */
	private Timer timerLoop;
	
	public RulePage(String ruleId, boolean exec) {
		this.ruleId = ruleId;
		this.exec = exec;
		// With the tab bar hidden, panels switch only through selectTab, so the two panels act as
		// a double buffer.
		tabPanel.getTabBar().setVisible(false);
		tabPanel.add(panel1, "t1");
		tabPanel.add(panel2, "t2");
		
		VerticalPanel vpLeft = new VerticalPanel();
		vpLeft.add(btnRefresh);
		vpLeft.add(tabPanel);
		vpLeft.add(new Label("(*) Default action"));
		DockPanel dp = new DockPanel();
		dp.setSpacing(10);
		dp.add(vpLeft, DockPanel.WEST);
		dp.setCellWidth(vpLeft, "600px");
		dp.add(new HistoryTable(), DockPanel.EAST);
		add(dp);
		btnRefresh.addValueChangeHandler(this);
	}

	public RulePage(String ruleId) {
		this(ruleId, true);
	}
	
	/**
	 * Sends reactivateRule with the given action and sets exec to false, so later refreshes use
	 * asImageMap; a failed call or a false result both show the same alert.
	 */
	public RulePage(String ruleId, String action) {
		this(ruleId,false);
		GWTStubs.msroService.reactivateRule(ruleId, action, new AsyncCallback<Boolean>(){
			@Override
			public void onFailure(Throwable caught) {
				Window.alert("Invalid action");
			}
			@Override
			public void onSuccess(Boolean result) {
				if (!result) Window.alert("Invalid action");
			}			
		});
	}
	
	@Override
	public String getMenuItem() {
		return "Rule Info";
	}

	public void setHistoryIndex(int i) {
		this.historyIndex = i;
	}

	@Override
	public void refresh() {
		// Resets to tab 0 showing a loader, so the first result goes into panel2 and the display
		// then flips to tab 1.
		tabSelected = 0;
		panel1.clear();
		panel1.setWidget(0, 0, new AjaxLoader());
		panel2.clear();
		btnRefresh.setValue(true);
		tabPanel.selectTab(tabSelected);
		// Cancels the pending poll so only the request started here continues the chain.
		if (timerLoop != null) timerLoop.cancel();
		if (historyIndex >= 0) {
			GWTStubs.msroService.asSavedImageMap(ruleId, historyIndex, this);
		} else if (exec) {
			GWTStubs.msroService.verifyRule(ruleId, this);
		} else {
			GWTStubs.msroService.asImageMap(ruleId, this);
		}
	}

	@Override
	public void onFailure(Throwable caught) {
		this
				.add(new HTML(
						"<b>Error</b>: invalid Rule"));
	}

	@Override
	public void onSuccess(ProcessHtmlInfo result) {
		HTML html = new HTML(result.getHtml());
		// Example: with tabSelected 0, the HTML goes into panel2, tabSelected becomes 1, and after
		// the frame delay tab 1 shows; the next result then fills panel1 and tab 0 is shown.
		if (this.tabSelected == 0) {
			this.panel2.setWidget(0, 0, html);
			this.tabSelected = 1;
		}
		else {
			this.panel1.setWidget(0, 0, html);
			this.tabSelected = 0;
		}
		Timer timerShow = new Timer() {
			@Override
			public void run() {
				tabPanel.selectTab(tabSelected);
			}
		};
		final RulePage rp = this;
		if (timerLoop != null) timerLoop.cancel();
		timerLoop = new Timer() {
			@Override
			public void run() {
				// The chain continues only because asImageMap reports back to this page, whose
				// onSuccess schedules the next timer; unchecking the box, detaching the page or
				// selecting history ends it.
				if (btnRefresh.getValue() && rp.isAttached() && historyIndex < 0)
					GWTStubs.msroService.asImageMap(ruleId, rp);
			}
		};
		timerShow.schedule(result.getFrameDelayMillis());
		timerLoop.schedule(result.getRefreshFrequencyMillis());
	}

	/**
	 * String.valueOf turns null into the text "null"; '&' is replaced first so the entities added
	 * by later replacements are not escaped again.
	 */
	private static String escapeHtml(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	@Override
	public void onValueChange(ValueChangeEvent<Boolean> event) {
		// Checking the box cancels any pending poll and requests at once; unchecking does nothing
		// here, and the pending timer then skips its request.
		if (btnRefresh.getValue()) {
			if (timerLoop != null) timerLoop.cancel();
			GWTStubs.msroService.asImageMap(ruleId, this);
		}
		
	}
	
	/**
	 * Requests the saved graphs in its constructor and lists one clickable row per graph.
	 */
	public class HistoryTable extends GWTTable implements AsyncCallback<List<GraphInfo>> {

		public HistoryTable() {
			super("History", false);
			this.setWidth("300px");
			GWTStubs.msroService.listSavedGraphs(ruleId, this);
		}

		@Override
		public void onFailure(Throwable caught) {
			this.addLongRow(new HTML("empty list"));
		}

		@Override
		public void onSuccess(List<GraphInfo> result) {
			if (result.isEmpty()) {
				this.addLongRow(new HTML("empty list"));
			}
			else {
				int i = 0;
				for (GraphInfo g: result) {
					String fn = g.getFinalNode();
					String color = "";
					// The colour depends on the final node: "Stable" gives green, "Corrected" one
					// fixed hex colour, and any other value a second one.
					if (fn.equals("Stable")) color="green";
					else if (fn.equals("Corrected")) color = "#DAA520";
					else color = "#DF7401";
					String html = "<span style='color: "+color+"'>"+escapeHtml(fn)+"</span><br />started: " + escapeHtml(g.getTimeStart())+"<br />finished:" + escapeHtml(g.getTimeEnd());
					HTML panel = new HTML(html);
					this.addLongRow(panel);
					// The row's position in the returned list becomes the history index passed to
					// asSavedImageMap, so the first row loads index 0.
					final int j = i;
					panel.addClickHandler(new ClickHandler(){	
						@Override
						public void onClick(ClickEvent event) {
							RulePage.this.setHistoryIndex(j);
							// refresh() cancels the running poll and loads the saved graph in
							// place of the live view.
							RulePage.this.refresh();
						}
					});
					i++;
				}
			}
		}
		
	}

}
