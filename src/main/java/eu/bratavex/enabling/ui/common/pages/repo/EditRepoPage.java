/*
 * Edits one existing repository, identified by the id given to the constructor, using the shared
 * form. refresh first fetches the repository's details. It then runs the inherited form layout
 * from inside the callback, overwrites the reset values with the stored ones and appends the save
 * button. A click rebuilds a RepositoryDetailsInfo from the fields and sends it to the registry
 * service as an update of that id.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;

import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;

public class EditRepoPage extends AbstractRepoPage implements ClickHandler {

	private String id;
	private Button buttonCreate = new Button("save repository");

	public EditRepoPage(final String id) {
		super();
		this.id = id;
		buttonCreate.addClickHandler(this);
	}

	@Override
	public String getMenuItem() {
		return null;
	}

	@Override
	public void refresh() {

		GWTStubs.lookupService.getRepositoryDetailsInfo(id, true, new AsyncCallback<RepositoryDetailsInfo>() {

			@Override
			public void onSuccess(final RepositoryDetailsInfo repo) {

				// The aggregator and country choices are set before the form is rebuilt, since
				// superRefresh clears countrySel and refills it when the countries arrive, ending
				// with autoselect.
				aggregatorSel.setSelected(repo.getExtraFields().get("aggregatorName"));
				countrySel.setSelected(repo.getCountry());

				// Must come before the setValue calls below, because the inherited refresh resets
				// every field to its default.
				superRefresh();
				nameText.setValue(repo.getName());
				nameEngText.setValue(repo.getEnglishName());
				institutionText.setValue(repo.getInstitution());
				repoUrlText.setValue(repo.getUrl());
				repoIconText.setValue(repo.getIcon());
				repoEmailText.setValue(repo.getEmail());

				// Compares each item's value with the stored platform; with no match, including a
				// null platform, the blank entry chosen by the inherited refresh stays selected.
				for (int i = 0; i < platformSel.getItemCount(); i++) {
					if (platformSel.getValue(i).equals(repo.getPlatform())) {
						platformSel.setSelectedIndex(i);
					}
				}

				baseUrlText.setValue(repo.getBaseUrl());

				// Float.toString gives, for example, "12.5" for 12.5f, which parses back to the
				// same value on save.
				lngText.setValue(Float.toString(repo.getLng()));
				latText.setValue(Float.toString(repo.getLat()));
				zoneText.setValue(Float.toString(repo.getTimezone()));

				add(buttonCreate);
			}

			@Override
			public void onFailure(final Throwable caught) {
				add(new HTML("error fetching repository: " + id));
			}
		});
	}

	/**
	 * Lets the anonymous callback run the inherited layout; calling refresh there would run this
	 * override and fetch the repository again.
	 */
	private void superRefresh() {
		super.refresh();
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
		repo.setPlatform(platformSel.getValue(platformSel.getSelectedIndex()));
		repo.setBaseUrl(baseUrlText.getValue());
		// the OAI configuration: the registry's template needs protocol and format of the interface
		repo.setHarvProtocol("OAI");
		repo.setHarvMetadataFormat(GWTConstants.getHarvMetadataFormat());
		repo.setCountry(countrySel.getValue(countrySel.getSelectedIndex()));
		try {
			repo.setLng(Float.parseFloat(lngText.getValue()));
			repo.setLat(Float.parseFloat(latText.getValue()));
			repo.setTimezone(Float.parseFloat(zoneText.getValue()));
		} catch (final NumberFormatException ex) {
			Window.alert("Longitude, latitude and timezone must be numbers");
			return;
		}

		GWTStubs.registryService.updateRepository(id, repo, new AsyncCallback<Void>() {

			@Override
			public void onFailure(final Throwable e) {
				Window.alert("Error uploading new Repository: " + e.getMessage());
			}

			@Override
			public void onSuccess(final Void v) {
				History.newItem("repositories");
				History.fireCurrentHistoryState();
			}
		});

	}

}
