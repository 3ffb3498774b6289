/*
 * Renders one repository as a tile: a three-column table with the name in the top row, a status
 * marker in the middle row, and the size and country flag in the bottom row. The table's element
 * is appended inside this label. All cell content comes from the repository bean given at
 * construction. refreshThumb builds every cell, the pinwheel methods swap only the middle cell,
 * and a mouse-down opens the popup menu at the click point.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

import eu.bratavex.enabling.ui.common.beans.RepositoryStatusInfo;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;

public class RepoThumbnail extends Label implements MouseDownHandler {

	private FlexTable ft = new FlexTable();
	/**
	 * Built once per thumbnail and shown again on every mouse-down.
	 */
	final RepoPopupMenu popupMenu = new RepoPopupMenu(this);
	private RepositoryStatusInfo repo;
	/**
	 * Position of this repository in the sorted list the page rendered, not its grid cell.
	 */
	private int index;

	public RepoThumbnail(final RepositoryStatusInfo repo, final int index) {
		super();
		this.repo = repo;
		this.index = index;

		refreshThumb();
		addMouseDownHandler(this);

		// Sinks click and double-click so the widget also receives those browser events, besides
		// the mouse-down handler.
		sinkEvents(Event.ONCLICK);
		sinkEvents(Event.ONDBLCLICK);

	}

	public void refreshThumb() {
		ft.clear();
		// Deleted is checked before pending, so a repository that is both gets the deleted style
		// and label.
		if (repo.isDeleted()) {
			ft.setStyleName("repoThumbnail repoThumbnail-deleted");
		}
		else if (repo.isPending()) {
			ft.setStyleName("repoThumbnail repoThumbnail-pending");
		}
		else {
			ft.setStyleName("repoThumbnail");
		}

		ft.getFlexCellFormatter().setColSpan(0, 0, 3);
		ft.getFlexCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
		ft.getFlexCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
		ft.getCellFormatter().setHeight(0, 0, "40px");
		ft.setText(0, 0, repo.getName());

		ft.getFlexCellFormatter().setColSpan(1, 0, 3);
		ft.getFlexCellFormatter().setHorizontalAlignment(1, 0, HasHorizontalAlignment.ALIGN_CENTER);
		ft.getFlexCellFormatter().setVerticalAlignment(1, 0, HasVerticalAlignment.ALIGN_MIDDLE);
		if (repo.isDeleted()) {
			ft.setHTML(1, 0, "<span style='color: #bb0000;'><i>DELETED</i></span>");
		}
		else if (repo.isPending()) {
			ft.setHTML(1, 0, "<span style='color: #444444;'><i>DISABLED</i></span>");
		}
		else {
			// Status image and last-update values are HTML-escaped because they are spliced into
			// attribute values. The name row uses setText, so it needs no escaping.
			ft.setHTML(1, 0, "<img src='" + GWTConstants.MDFORMATS_IMG_URL + "?status="
					+ SafeHtmlUtils.htmlEscape(String.valueOf(repo.getStatusImage()))
					+ "' title='Last update: " + SafeHtmlUtils.htmlEscape(String.valueOf(repo.getLastUpdate()))
					+ "' />");
		}

		ft.getFlexCellFormatter().setHorizontalAlignment(2, 0, HasHorizontalAlignment.ALIGN_LEFT);
		ft.getFlexCellFormatter().setVerticalAlignment(2, 0, HasVerticalAlignment.ALIGN_BOTTOM);
		// Size picks the colour by bucket: 0, then 1–50, 51–500, 501–1000, and above. For example,
		// 120 fails <= 50 but passes <= 500, giving #FF6600.
		String color;
		if (repo.getSize() == 0) {
			color = "#BBBBBB";
		}
		else if (repo.getSize() <= 50) {
			color = "#FFCC00";
		}
		else if (repo.getSize() <= 500) {
			color = "#FF6600";
		}
		else if (repo.getSize() <= 1000) {
			color = "#993399";
		}
		else {
			color = "#FF0000";
		}
		// Size is an int, so it goes into the markup unescaped.
		ft.setHTML(2, 0, "<span style='color: " + color + "'><b>" + repo.getSize() + "</b></span>");

		ft.getFlexCellFormatter().setHorizontalAlignment(2, 2, HasHorizontalAlignment.ALIGN_RIGHT);
		ft.getFlexCellFormatter().setVerticalAlignment(2, 2, HasVerticalAlignment.ALIGN_BOTTOM);
		ft.setHTML(2, 2, "<b>" + SafeHtmlUtils.htmlEscape(repo.getCountry()) + "</b>&nbsp;<img src='"
				+ GWTConstants.IMAGE_DIR + "/flags18x12/"
				+ SafeHtmlUtils.htmlEscape(repo.getCountry().toLowerCase()) + ".gif' />");

		// The label's own element becomes the parent of the table, so the label displays the
		// table.
		getElement().appendChild(ft.getElement());
	}

	/**
	 * Replaces only the status cell with a spinner image; the name, size and country rows stay as
	 * built.
	 */
	public void viewPinwheel() {
		ft.clearCell(1, 0);
		ft.setHTML(1, 0, "<img src='" + GWTConstants.IMAGE_DIR + "/pinwheel.gif' />");
	}

	/**
	 * Restores the status image in the middle cell, without the last-update tooltip that
	 * refreshThumb adds.
	 */
	public void hidePinwheel() {
		ft.clearCell(1, 0);
		ft.setHTML(1, 0, "<img src='" + GWTConstants.MDFORMATS_IMG_URL + "?status="
				+ SafeHtmlUtils.htmlEscape(String.valueOf(repo.getStatusImage())) + "' />");
	}

	public RepositoryStatusInfo getRepo() {
		return repo;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public void onMouseDown(final MouseDownEvent event) {
		// The click offset is added to the table's absolute page position, so the menu opens where
		// the mouse went down.
		final int x = event.getX();
		final int y = event.getY();
		popupMenu.setPopupPositionAndShow(new PopupPanel.PositionCallback() {

			@Override
			public void setPosition(final int offsetWidth, final int offsetHeight) {
				final int left = x + ft.getAbsoluteLeft();
				final int top = y + ft.getAbsoluteTop();
				popupMenu.setPopupPosition(left, top);
			}
		});
	}

}
