/*
 * Adds a new repository through the shared form with a create button. The inherited refresh lays
 * out the form, then the button is appended. A click collects every field into a
 * RepositoryDetailsInfo and sends it to the registry service, and a successful add returns the
 * user to the repositories view.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;

import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;

public class AddRepoPage extends AbstractRepoPage implements ClickHandler {

	private Button buttonCreate = new Button("create repository");

	public AddRepoPage() {
		super();
		buttonCreate.addClickHandler(this);
	}

	@Override
	public String getMenuItem() {
		return "Add a new repository";
	}

	@Override
	public void refresh() {
		super.refresh();

		// Appended after super.refresh because that call clears the page first.
		add(buttonCreate);
	}

	@Override
	public void onClick(final ClickEvent e) {
		final RepositoryDetailsInfo repo = new RepositoryDetailsInfo();
		repo.setName(nameText.getValue());
		repo.setEnglishName(nameEngText.getValue());
		repo.setInstitution(institutionText.getValue());
		repo.setUrl(repoUrlText.getValue());
		repo.setIcon(repoIconText.getValue());
		repo.setEmail(repoEmailText.getValue());
		repo.getExtraFields().put("aggregatorName", aggregatorSel.getCurrentSel());
		// Index 0 is the blank entry, so an unchosen platform is sent as an empty string.
		repo.setPlatform(platformSel.getValue(platformSel.getSelectedIndex()));
		repo.setBaseUrl(baseUrlText.getValue());
		// the OAI configuration: the registry's template needs protocol and format of the interface
		repo.setHarvProtocol("OAI");
		repo.setHarvMetadataFormat(GWTConstants.getHarvMetadataFormat());
		repo.setCountry(countrySel.getValue(countrySel.getSelectedIndex()));
		// If any of the three fields fails to parse, the submit stops with an alert before the
		// registry is called; for example, an empty longitude field throws here.
		try {
			repo.setLng(Float.parseFloat(lngText.getValue()));
			repo.setLat(Float.parseFloat(latText.getValue()));
			repo.setTimezone(Float.parseFloat(zoneText.getValue()));
		} catch (final NumberFormatException ex) {
			Window.alert("Longitude, latitude and timezone must be numbers");
			return;
		}

		GWTStubs.registryService.addRepository(repo, new AsyncCallback<String>() {

			@Override
			public void onFailure(final Throwable e) {
				Window.alert("Error uploading new Repository: " + e.getMessage());
			}

			@Override
			public void onSuccess(final String id) {
				// newItem alone fires no history event when the token is already current, so
				// fireCurrentHistoryState forces the repositories view to load either way.
				History.newItem("repositories");
				History.fireCurrentHistoryState();
			}
		});
	}

}
