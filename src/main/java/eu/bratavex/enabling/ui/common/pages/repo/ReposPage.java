/*
 * Loads the user's repositories from the lookup service, splits them into enabled and pending
 * lists, and renders them as a six-column grid of thumbnails with filter and ordering controls
 * above. The loaded lists are kept in fields. Each control only updates a selection field through
 * its setter and calls refreshRepos, which re-filters and re-sorts those lists without another
 * server call. refresh must run first: it resets the selections, builds the widgets and starts the
 * load, whose callback draws the grid and fills the country and aggregator boxes. The name box
 * polls its text each second, and the aggregator box fetches its own list from the server.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;

import eu.bratavex.enabling.ui.common.beans.RepositoryStatusInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.services.MyAsyncCallback;
import eu.bratavex.enabling.ui.common.utils.CookieSession;
import eu.bratavex.enabling.ui.common.utils.DnetData;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.AjaxLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReposPage extends GWTPage {
	/**
	 * Repositories split by isPending; both lists keep the server order and are sorted again on
	 * every render.
	 */
	private List<RepositoryStatusInfo> listValidRepos = new ArrayList<RepositoryStatusInfo>();
	private List<RepositoryStatusInfo> listPendingRepos = new ArrayList<RepositoryStatusInfo>();
	private boolean descending = true;
	private boolean showValidRepos = true;
	private boolean showPendingRepos = true;
	/**
	 * ALL is the value meaning no country or aggregator filter; it is also the first item of the
	 * country list box.
	 */
	private String selectedCountry = "ALL";
	private String selectedAggregator = "ALL";
	private String selectedName = "";
	/**
	 * Holds one of name, country, size, image or date; the comparator and the order radio buttons
	 * both key off these strings.
	 */
	private String ordering = "size";
	private Grid reposGrid = new Grid();
	private HTML loaderPane = new AjaxLoader();
	private HTML infoPanel = new HTML();

	private HorizontalPanel mainPanel = new HorizontalPanel();

	private CountryFilter countryFilter;
	private AggrFilter aggrFilter;
	private NameFilter nameFilter;

	@Override
	public void refresh() {
		clear();
		descending = true;
		showValidRepos = true;
		showPendingRepos = true;
		selectedCountry = "ALL";
		selectedAggregator = "ALL";
		selectedName = "";
		ordering = "size";
		countryFilter = new CountryFilter();
		aggrFilter = new AggrFilter();
		// the old name filter's polling stops with it
		if (nameFilter != null) nameFilter.timer.cancel();
		nameFilter = new NameFilter();
		FlexTable ft = new FlexTable();
		ft.setCellSpacing(10);
		ft.setHTML(0, 0, "Filter by name");
		ft.setHTML(1, 0, "Filter by status");
		ft.setHTML(2, 0, "Filter by country");
		ft.setHTML(3, 0, "Filter by Aggregator");

		ft.setWidget(0, 1, nameFilter);
		ft.setWidget(1, 1, new StatusFilter());
		ft.setWidget(2, 1, countryFilter);
		ft.setWidget(3, 1, aggrFilter);
		// The order panel spans all four filter rows in column 3; the direction box and legend
		// button sit in column 4.
		ft.getFlexCellFormatter().setRowSpan(0, 3, 4);

		ft.setWidget(0, 3, new OrderPanel());
		ft.setWidget(1, 4, new DirectionPanel());
		ft.setWidget(2, 4, new Button("Show Legend", new ClickHandler() {
			@Override
			public void onClick(final ClickEvent event) {
				Window.open(GWTConstants.IMAGE_DIR + "/repolegend.gif", "RepoLegend",
						"toolbar=no,location=no,directories=no,status=no,scrollbars=no,resizable=no,copyhistory=no,width=630,height=400");
			}
		}));
		add(ft);
		add(infoPanel);
		add(mainPanel);
		reposGrid.clear();

		// The loader stays in the main panel until the success callback draws the grid.
		showLoader();
		final String session = CookieSession.getCookie();
		GWTStubs.lookupService.listRepositoriesForUser(session, GWTConstants.isWithTransformatorService(),
				new MyAsyncCallback<List<RepositoryStatusInfo>>() {
					@Override
					public void onSuccess(final List<RepositoryStatusInfo> result) {
						separateRepos(result);
						refreshAll();
					}
				});
	}

	/**
	 * A null result leaves both lists empty. Any repository not pending counts as valid, deleted
	 * ones included.
	 */
	private void separateRepos(final List<RepositoryStatusInfo> repos) {
		listValidRepos.clear();
		listPendingRepos.clear();

		if (repos != null) {
			for (RepositoryStatusInfo r : repos) {
				if (r.isPending()) {
					listPendingRepos.add(r);
				}
				else {
					listValidRepos.add(r);
				}
			}
		}
	}

	private void hideLoader() {
		mainPanel.clear();
		mainPanel.add(reposGrid);
	}

	private void showLoader() {
		mainPanel.clear();
		mainPanel.add(loaderPane);
	}

	/**
	 * Repositories are drawn first, then the filter boxes are filled from the same lists, and only
	 * then is the loader swapped for the grid.
	 */
	private void refreshAll() {
		refreshRepos();
		refreshCountryFilter();
		refreshAggrFilter();
		hideLoader();
	}

	private void refreshRepos() {
		List<RepositoryStatusInfo> list1 = new ArrayList<RepositoryStatusInfo>();
		List<RepositoryStatusInfo> list2 = new ArrayList<RepositoryStatusInfo>();
		if (showValidRepos) {
			list1.addAll(listValidRepos);
		}
		if (showPendingRepos) {
			list2.addAll(listPendingRepos);
		}

		// The comparator reads ordering each time it compares. An unrecognised key returns 0, and
		// since Collections.sort is stable, the server order is kept.
		Comparator<RepositoryStatusInfo> comparator = new Comparator<RepositoryStatusInfo>() {
			@Override
			public int compare(final RepositoryStatusInfo o1, final RepositoryStatusInfo o2) {
				if (ordering.equals("name")) {
					return o1.getName().compareTo(o2.getName());
				}
				else if (ordering.equals("country")) {
					return o1.getCountry().compareTo(o2.getCountry());
				}
				else if (ordering.equals("size")) {
					return Integer.valueOf(o1.getSize()).compareTo(Integer.valueOf(o2.getSize()));
				}
				else if (ordering.equals("image")) {
					return o1.getStatusImage().compareTo(o2.getStatusImage());
				}
				else if (ordering.equals("date")) {
					return o1.getLastUpdate().compareTo(o2.getLastUpdate());
				}
				return 0;
			}
		};

		Collections.sort(list1, comparator);
		Collections.sort(list2, comparator);
		// Each group is sorted and reversed on its own, so enabled repositories always come before
		// pending ones in either direction.
		if (descending) {
			Collections.reverse(list1);
			Collections.reverse(list2);
		}
		list1.addAll(list2);

		refreshRepos(list1);
	}

	/**
	 * Lays out matching repositories row by row across 6 columns. The k passed to each thumbnail
	 * is its position in the full sorted list, so filtered-out entries leave gaps in the indexes.
	 */
	private void refreshRepos(final List<RepositoryStatusInfo> repos) {
		reposGrid.clear();
		int count1 = 0, count2 = 0;

		final int nCols = 6;
		if (repos != null && repos.size() > 0) {
			// Rows are sized from the unfiltered count so any filtered subset fits. For example,
			// 13 repositories give 13/6+1 = 3 rows, and a filtered subset may use fewer.
			reposGrid.resize(repos.size() / nCols + 1, nCols);

			int i = 0, j = 0;
			for (int k = 0; k < repos.size(); k++) {
				final RepositoryStatusInfo repo = repos.get(k);
				// Country and aggregator must match exactly unless set to ALL. The name test is a
				// substring match on the lowercased repository name; selectedName is already
				// lowercased by its setter.
				if ((selectedCountry.equals("ALL") || repo.getCountry().equals(selectedCountry))
						&& (selectedAggregator.equals("ALL") || repo.getAggregator().equals(selectedAggregator))
						&& (selectedName.length() <= 0 || repo.getName().toLowerCase().contains(selectedName))) {

					reposGrid.setWidget(j, i, new RepoThumbnail(repo, k));

					if (repo.isPending()) {
						count2++;
					}
					else {
						count1++;
					}

					// i is the column and j the row, so the 7th match wraps to row 1, column 0.
					i++;
					if (i == nCols) {
						i = 0;
						j++;
					}
				}
			}
		}
		// Totals come from the full lists; the filtered figures count only the thumbnails placed.
		infoPanel.setHTML("<br />" + "Total: " + (listPendingRepos.size() + listValidRepos.size())
				+ " - Enabled: " + listValidRepos.size() + " - Disabled: " + listPendingRepos.size()
				+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "Filtered: " + (count1 + count2) + " - Enabled: "
				+ count1 + " - Disabled: " + count2);
	}

	/**
	 * addCountry ignores duplicates, so each code appears once; refreshFilter then sorts the codes
	 * and rebuilds the list box.
	 */
	private void refreshCountryFilter() {
		for (RepositoryStatusInfo repo : listValidRepos) {
			countryFilter.addCountry(repo.getCountry());
		}
		for (RepositoryStatusInfo repo : listPendingRepos) {
			countryFilter.addCountry(repo.getCountry());
		}
		countryFilter.refreshFilter();
	}

	private void refreshAggrFilter() {
		for (RepositoryStatusInfo repo : listValidRepos) {
			aggrFilter.addAggregator(repo.getAggregator());
		}
		for (RepositoryStatusInfo repo : listPendingRepos) {
			aggrFilter.addAggregator(repo.getAggregator());
		}
		aggrFilter.refreshFilter();
	}

	/**
	 * Drives the name filter by polling the text rather than by key events.
	 */
	private class NameFilter extends TextBox {
		private String prevName = "";
		Timer timer;

		public NameFilter() {
			final TextBox tb = this;
			timer = new Timer() {
				@Override
				public void run() {
					String currName = tb.getText();
					// Comparing with the last applied text avoids redrawing the grid every second
					// when nothing changed.
					if (!prevName.equals(currName)) {
						setSelectedName(currName);
						prevName = currName;
						refreshRepos();
					}
				}
			};
			// Poll the text box every second for a changed name.
			timer.scheduleRepeating(1000);

			setText(prevName);
			setMaxLength(20);
			setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		}
	}

	private class DirectionPanel extends CheckBox implements ValueChangeHandler<Boolean> {

		public DirectionPanel() {
			super("descending");
			setValue(isDescending());
			addValueChangeHandler(this);
		}

		@Override
		public void onValueChange(final ValueChangeEvent<Boolean> event) {
			// The checkbox value becomes the sort direction, and the grid is redrawn from the
			// stored lists.
			setDescending(getValue());
			refreshRepos();
		}
	}

	private class StatusFilter extends ListBox implements ChangeHandler {
		public StatusFilter() {
			addItem("all repositories", "all");
			addItem("only pending repositories", "pending");
			addItem("only valid repositories", "valid");
			addChangeHandler(this);
		}

		@Override
		public void onChange(final ChangeEvent event) {
			// Both flags are set back to true first, so switching from one restricted option to
			// another never leaves both groups hidden.
			String sel = getValue(getSelectedIndex());
			setShowPendingRepos(true);
			setShowValidRepos(true);
			if (sel.equals("pending")) {
				setShowValidRepos(false);
			}
			else if (sel.equals("valid")) {
				setShowPendingRepos(false);
			}
			refreshRepos();
		}
	}

	private class CountryFilter extends ListBox implements ChangeHandler {
		private List<String> countries = new ArrayList<String>();

		public CountryFilter() {
			addChangeHandler(this);
			refreshFilter();
		}

		public void addCountry(final String country) {
			if (!countries.contains(country)) {
				countries.add(country);
			}
		}

		/**
		 * Rebuilds the box with ALL first and the codes in sorted order. A code found in the
		 * countries map is shown as "Name (code)" with the code as its value; otherwise the code
		 * is both text and value. Either way, onChange hands a code or ALL to the filter.
		 */
		public void refreshFilter() {
			clear();
			addItem("ALL");
			Collections.sort(countries);
			for (String s : countries) {
				String name = DnetData.getCountriesMap().get(s);
				if (name != null) {
					addItem(name + " (" + s + ")", s);
				}
				else {
					addItem(s);
				}

			}
		}

		@Override
		public void onChange(final ChangeEvent event) {
			String sel = getValue(getSelectedIndex());
			setSelectedCountry(sel);
			refreshRepos();
		}
	}

	private class AggrFilter extends ListBox implements ChangeHandler {
		private List<String> aggregators = new ArrayList<String>();

		public AggrFilter() {
			addChangeHandler(this);
			refreshFilter();
		}

		public void addAggregator(final String aggr) {
			if (!aggregators.contains(aggr)) {
				aggregators.add(aggr);
			}
		}

		/**
		 * The box items come from a separate server call for the user's aggregators. On success,
		 * the box is refilled with that list and its first entry becomes the current filter, so
		 * the grid is redrawn showing only that aggregator; no ALL item is added. An empty list
		 * leaves the box empty and the filter unchanged, and a failure does nothing.
		 */
		public void refreshFilter() {
			String session = CookieSession.getCookie();
			GWTStubs.lookupService.listAggregatorsForUser(session, new AsyncCallback<List<String>>() {
				@Override
				public void onSuccess(final List<String> list) {
					clear();
					if (list.size() > 0) {
						setSelectedAggregator(list.get(0));
						refreshRepos();
						for (String aggr : list) {
							addItem(aggr);
						}
					}
				}

				@Override
				public void onFailure(final Throwable caught) {}
			});
		}

		@Override
		public void onChange(final ChangeEvent event) {
			String sel = getValue(getSelectedIndex());
			setSelectedAggregator(sel);
			refreshRepos();
		}
	}

	private class OrderPanel extends FlexTable implements ClickHandler {
		/**
		 * Each button's group name is its ordering key, so each sits in its own group and the
		 * browser does not uncheck the others; updateChecking keeps one checked.
		 */
		RadioButton rb0 = new RadioButton("name", "Name");
		RadioButton rb1 = new RadioButton("country", "Country");
		RadioButton rb2 = new RadioButton("size", "Size");
		RadioButton rb3 = new RadioButton("image", "Image");
		RadioButton rb4 = new RadioButton("date", "Last update");

		public OrderPanel() {
			setHTML(0, 0, "Order by");
			setWidget(0, 1, rb0);
			setWidget(1, 1, rb1);
			setWidget(2, 1, rb2);
			setWidget(3, 1, rb4);
			// Ordering by status image is offered as grouping, since sorting by image places
			// repositories with the same status together.
			setHTML(4, 0, "Group by");
			setWidget(4, 1, rb3);
			updateChecking();
			rb0.addClickHandler(this);
			rb1.addClickHandler(this);
			rb2.addClickHandler(this);
			rb3.addClickHandler(this);
			rb4.addClickHandler(this);
		}

		/**
		 * Clears all five buttons, then checks the one matching ordering; an unknown ordering
		 * leaves none checked.
		 */
		public void updateChecking() {
			rb0.setValue(false);
			rb1.setValue(false);
			rb2.setValue(false);
			rb3.setValue(false);
			rb4.setValue(false);
			if (getOrdering().equals("name")) {
				rb0.setValue(true);
			}
			else if (getOrdering().equals("country")) {
				rb1.setValue(true);
			}
			else if (getOrdering().equals("size")) {
				rb2.setValue(true);
			}
			else if (getOrdering().equals("image")) {
				rb3.setValue(true);
			}
			else if (getOrdering().equals("date")) {
				rb4.setValue(true);
			}

		}

		@Override
		public void onClick(final ClickEvent event) {
			if (event.getSource() instanceof RadioButton) {
				RadioButton rb = (RadioButton) event.getSource();
				// The button's group name is the ordering key, so clicking Last update sets
				// ordering to date.
				setOrdering(rb.getName());
				updateChecking();
				refreshRepos();
			}
		}
	}

	public String getSelectedCountry() {
		return selectedCountry;
	}

	public void setSelectedCountry(final String selectedCountry) {
		this.selectedCountry = selectedCountry;
	}

	public String getSelectedAggregator() {
		return selectedAggregator;
	}

	public void setSelectedAggregator(final String selectedAggregator) {
		this.selectedAggregator = selectedAggregator;
	}

	public String getSelectedName() {
		return selectedName;
	}

	/**
	 * Stored lowercased so the substring test in refreshRepos ignores case.
	 */
	public void setSelectedName(final String selectedName) {
		this.selectedName = selectedName.toLowerCase();
	}

	public String getOrdering() {
		return ordering;
	}

	public void setOrdering(final String ordering) {
		this.ordering = ordering;
	}

	public boolean isDescending() {
		return descending;
	}

	public void setDescending(final boolean descending) {
		this.descending = descending;
	}

	@Override
	public String getMenuItem() {
		return "Repositories";
	}

	public boolean isShowValidRepos() {
		return showValidRepos;
	}

	public void setShowValidRepos(final boolean showValidRepos) {
		this.showValidRepos = showValidRepos;
	}

	public boolean isShowPendingRepos() {
		return showPendingRepos;
	}

	public void setShowPendingRepos(final boolean showPendingRepos) {
		this.showPendingRepos = showPendingRepos;
	}

}
