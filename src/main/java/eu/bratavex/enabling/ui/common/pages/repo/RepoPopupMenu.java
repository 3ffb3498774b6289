/*
 * Gives a repository thumbnail a click menu whose items are rebuilt from the thumbnail's current
 * status each time it is shown. Enable, disable and delete call the registry service, update the
 * shared status object in the reply and redraw the thumbnail; details and edit move to another
 * page by adding a history token, and show profile opens the profile in a new window.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import eu.bratavex.enabling.ui.common.beans.RepositoryStatusInfo;
import eu.bratavex.enabling.ui.common.services.MyAsyncCallback;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;

public class RepoPopupMenu extends PopupPanel implements ClickHandler {
	
	private RepoThumbnail thumb;
		
	Label itemEnable = new Label("enable");
	Label itemDisable = new Label("disable");
	Label itemDetails = new Label("details");
	Label itemDelete = new Label("delete");
	Label itemEdit = new Label("edit profile");
	Label itemShow = new Label("show profile");
	
	public RepoPopupMenu(RepoThumbnail thumb) {
		// true makes the popup auto-hide, closing it on a click outside.
		super(true);
		super.setStyleName("popupMenu");
		this.thumb = thumb;
		this.setWidth("140px");
		itemEnable.addClickHandler(this);
		itemDisable.addClickHandler(this);
		itemDetails.addClickHandler(this);
		itemDelete.addClickHandler(this);
		itemEdit.addClickHandler(this);
		itemShow.addClickHandler(this);
	}
	
	@Override
	public void setPopupPositionAndShow(PositionCallback callback) {
		// The items are rebuilt before showing so they match the repository's state at this
		// moment, not at construction.
		update();
		super.setPopupPositionAndShow(callback);
	}
	
	private void update() {
		RepositoryStatusInfo repo = thumb.getRepo();
		setAnimationEnabled(false);
		VerticalPanel menu = new VerticalPanel();
		// A deleted repository offers no actions; a pending one can be enabled; any other
		// repository can show details or be disabled.
		if (repo.isDeleted()) {
			menu.add(new HTML("<i>no action available</i>"));
		} else if (repo.isPending()) {
			menu.add(itemEnable);
			menu.add(itemDelete);
			menu.add(itemEdit);
			menu.add(itemShow);
		} else {
			menu.add(itemDetails);
			menu.add(new HTML("<hr />"));
			menu.add(itemDisable);
			menu.add(itemDelete);					
			menu.add(itemEdit);
			menu.add(itemShow);
		}
		this.setWidget(menu);		
	}
	
	public void onClick(ClickEvent event) {
		Widget sender = (Widget) event.getSource();
		final RepositoryStatusInfo repo = thumb.getRepo();
		// The menu closes on every click, before any action runs.
		hide();
		if (sender == itemEnable) {
			thumb.viewPinwheel();
			this.hide();
			GWTStubs.registryService.validateProfile(repo.getIdentifier(), new MyAsyncCallback<String>() {
				@Override
				public void onSuccess(String newId) {
					// The registry returns a new identifier, which replaces the old one so later
					// menu actions address the profile by its current id.
					repo.setIdentifier(newId);
					repo.setPending(false);
					// The status image is set to a string built from both metadata formats, each
					// preceded by "0".
					repo.setStatusImage("0" + GWTConstants.getHarvMetadataFormat() + "." + "0" + GWTConstants.getAggrMetadataFormat());
					thumb.refreshThumb();
				}
			});
		} else if (sender == itemDisable) {
			if (Window.confirm("Are you sure?")) {
				thumb.viewPinwheel();
				this.hide();
				GWTStubs.registryService.invalidateProfile(repo.getIdentifier(), new MyAsyncCallback<String>() {
					@Override
					public void onSuccess(String newId) {
						repo.setIdentifier(newId);
						// Invalidating marks the repository pending, so the next menu shows enable
						// instead of details and disable.
						repo.setPending(true);
						thumb.refreshThumb();
					}
				});
			}
		} else if (sender == itemDetails) {
			History.newItem("repodetails_" + repo.getIdentifier());
		} else if (sender == itemDelete) {
			if (Window.confirm("Are you sure?")) {
				thumb.viewPinwheel();
				this.hide();
				GWTStubs.registryService.deleteProfile(repo.getIdentifier(), new MyAsyncCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean b) {
						repo.setDeleted(true);
						repo.setStatusImage("0" + GWTConstants.getHarvMetadataFormat()+ "." + "0" + GWTConstants.getAggrMetadataFormat());
						thumb.refreshThumb();
					}
				});
			}
		} else if (sender == itemEdit) {
			History.newItem("repoedit_" + repo.getIdentifier());
		} else if (sender == itemShow) {
			Window.open(GWTConstants.SHOW_PROFILE_URL + "?id=" + repo.getIdentifier() + "&style=generic", "_blank", "");
		}
	}

}
