/*
 * Shows orchestration processes with a refresh button. The button and the ProcessesPanel are added
 * once in the constructor. Each refresh empties only the panel and requests the process list with
 * the page as callback.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;

import eu.bratavex.enabling.ui.common.beans.ProcessInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;

import java.util.List;

public class AllProcessesPage extends GWTPage implements AsyncCallback<List<ProcessInfo>>, ClickHandler {
	Button btnRefresh = new Button("Refresh");
	ProcessesPanel procTable = new ProcessesPanel();

	public AllProcessesPage() {
		super();
		setSpacing(10);
		btnRefresh.addClickHandler(this);
		add(btnRefresh);
		add(procTable);
	}

	@Override
	public String getMenuItem() {
		return "Orchestration Processes";
	}

	@Override
	public void refresh() {
		procTable.clear();
		// Disabled while the call runs so a click cannot start a second request; both onSuccess
		// and onFailure enable it again.
		btnRefresh.setEnabled(false);
		GWTStubs.msroService.listOrchestrationProcess("", 0, this);
	}

	@Override
	public void onSuccess(final List<ProcessInfo> result) {
		procTable.redraw(result);
		btnRefresh.setEnabled(true);
	}

	@Override
	public void onFailure(final Throwable caught) {
		procTable.clear();
		// On failure the panel shows a single notice row in place of the table.
		procTable.addLongRow(new HTML("Call failed"));
		btnRefresh.setEnabled(true);
	}

	@Override
	public void onClick(final ClickEvent event) {
		refresh();
	}

}
