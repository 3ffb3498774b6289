/*
 * Runs CQL queries against an index service. refresh empties the page and both list boxes, then
 * fetches the available indices, and redraw builds the form only if there is at least one. The
 * repository list starts with an ALL entry and grows when the repository lookup returns. A click
 * on Execute Query shows a loader in the results panel and sends the selected index, repository
 * and query text, with the page as callback for the results.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;

import eu.bratavex.enabling.ui.common.beans.RepositoryStatusInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.services.MyAsyncCallback;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.AjaxLoader;

import java.util.List;

public class IndexQueryPage extends GWTPage implements ClickHandler, AsyncCallback<List<String>> {
	/**
	 * These widgets outlive refresh, so the query text and the last results stay as they were
	 * across refreshes.
	 */
	private TextArea queryTA = new TextArea();

	private VerticalPanel results = new VerticalPanel();

	private HTML loaderPane = new AjaxLoader();
	private ListBox listRepoBox = new ListBox();
	private ListBox listIndexBox = new ListBox();

	public IndexQueryPage() {
		super();
		setSpacing(10);
		queryTA.setCharacterWidth(120);
		queryTA.setVisibleLines(6);
	}

	@Override
	public void refresh() {
		clear();
		listIndexBox.clear();
		listRepoBox.clear();
		GWTStubs.lookupService.listIndeces(new MyAsyncCallback<List<String>>() {

			@Override
			public void onSuccess(final List<String> result) {
				redraw(result);
			}
		});
	}

	private void redraw(final List<String> indices) {
		if ((indices != null) && !indices.isEmpty()) {
			add(new Label("Index service:"));
			add(listIndexBox);
			// Add index sources
			for (final String index : indices) {
				listIndexBox.addItem(index, index);
			}

			add(new Label("Repository:"));
			add(listRepoBox);
			// ALL carries an empty value, so a query with no repository chosen is sent with an
			// empty repository.
			listRepoBox.addItem("ALL", "");
			listRepoBox.setSelectedIndex(0);

			add(new Label("Query CQL:"));
			add(queryTA);

			// Repositories are appended after ALL once this call returns, so only ALL may be
			// available right after the form appears.
			GWTStubs.lookupService.listRepositories(GWTConstants.isWithTransformatorService(),
					new MyAsyncCallback<List<RepositoryStatusInfo>>() {

						@Override
						public void onSuccess(final List<RepositoryStatusInfo> result) {
							for (final RepositoryStatusInfo repo : result) {
								listRepoBox.addItem(repo.getName(), repo.getIdentifier());
							}
						}
					});

			add(new Button("Execute Query", this));
			add(results);

		} else {
			add(new Label("No Index Service available"));
		}
	}

	@Override
	public String getMenuItem() {
		return "Index Queries";
	}

	@Override
	public void onClick(final ClickEvent event) {
		// The loader replaces the previous results until onSuccess or onFailure clears the panel
		// again.
		results.clear();
		results.add(loaderPane);

		final String index = listIndexBox.getValue(listIndexBox.getSelectedIndex());
		final String repo = listRepoBox.getValue(listRepoBox.getSelectedIndex());

		GWTStubs.indexService.executeQueryCQL(index, repo, queryTA.getText(), this);
	}

	@Override
	public void onFailure(final Throwable caught) {
		results.clear();
		results.add(new Label(caught.getLocalizedMessage()));
	}

	@Override
	public void onSuccess(final List<String> list) {
		results.clear();
		for (int i = 0; i < list.size(); i++) {
			// Each result string is passed through SimpleHtmlSanitizer before being rendered as
			// HTML.
			results.add(new HTML(SimpleHtmlSanitizer.sanitizeHtml(list.get(i))));
		}

	}

}
