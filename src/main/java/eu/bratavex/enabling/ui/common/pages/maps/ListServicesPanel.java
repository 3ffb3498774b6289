/*
 * Fetches the list of DHNs, draws each one on a shared map as a red marker ringed by blue service
 * markers, and mirrors them in a tree whose labels open the same info window as the marker. The
 * constructor calls refresh, which asks the lookup service for the list with this panel as the
 * callback. onSuccess groups the DHNs by exact coordinates and showDHNs rebuilds both the tree and
 * the map overlays. DHNs that share a position are spread on a small ring around that point so
 * their markers do not overlap.
 */
package eu.bratavex.enabling.ui.common.pages.maps;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.maps.client.InfoWindowContent;
import com.google.gwt.maps.client.MapWidget;
import com.google.gwt.maps.client.event.MarkerClickHandler;
import com.google.gwt.maps.client.geom.LatLng;
import com.google.gwt.maps.client.geom.MercatorProjection;
import com.google.gwt.maps.client.geom.Point;
import com.google.gwt.maps.client.geom.Size;
import com.google.gwt.maps.client.overlay.Icon;
import com.google.gwt.maps.client.overlay.Marker;
import com.google.gwt.maps.client.overlay.MarkerOptions;
import com.google.gwt.maps.client.overlay.Polyline;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.VerticalPanel;

import eu.bratavex.enabling.ui.common.beans.DHNInfo;
import eu.bratavex.enabling.ui.common.beans.ServiceInfo;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.MyTreeImages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The panel is its own callback for the DHN lookup, so the response lands directly in onSuccess or
 * onFailure.
 */
public class ListServicesPanel extends VerticalPanel implements AsyncCallback<List<DHNInfo>> {

	/**
	 * properties
	 */
	private Tree tree;
	/**
	 * Single "DHNs" node; its children are removed and rebuilt on every response.
	 */
	private TreeItem rootTree;
	/**
	 * Owned by the enclosing page; this panel clears and refills its overlays.
	 */
	private MapWidget map;

	/**
	 * constructor
	 * 
	 * @param map
	 */
	public ListServicesPanel(MapWidget map) {
		this.map = map;
		// create tree
		Tree.Resources images = GWT.create(MyTreeImages.class);
		setWidth("230px");
		tree = new Tree(images);
		tree.setAnimationEnabled(true);
		rootTree = new TreeItem(SafeHtmlUtils.fromString("DHNs"));
		tree.addItem(rootTree);
		add(tree);
		// The constructor starts the lookup, so each new panel triggers one call.
		refresh();
	}

	/**
	 * refresh page
	 */
	public void refresh() {
		rootTree.setState(true);
		// Placeholder only; both callback methods call removeItems before adding anything. A
		// repeated refresh adds another placeholder until the reply arrives.
		rootTree.addTextItem("Waiting...");
		GWTStubs.lookupService.listDHNs(this);
	}

	@Override
	public void onFailure(Throwable caught) {
		rootTree.removeItems();
		rootTree.addTextItem("Call failed");
		rootTree.setState(true);
	}

	@Override
	public void onSuccess(List<DHNInfo> result) {
		// Grouping must happen before drawing, because the layout depends on how many DHNs share a
		// point.
		showDHNs(getRoses(result));
	}

	/**
	 * show DHNs list
	 * 
	 * @param rose
	 */
	private void showDHNs(Map<String, List<DHNInfo>> rose) {
		rootTree.removeItems();
		// Clears previous markers and polylines so a later response does not draw duplicates.
		map.clearOverlays();
		String[] arr;
		for (Map.Entry<String, List<DHNInfo>> entry: rose.entrySet()) {
			// only one dhn
			if (entry.getValue().size() == 1) {
				DHNInfo dhn = entry.getValue().get(0);
				Marker marker = getDHNMarker(dhn, LatLng.newInstance(dhn.getLat(), dhn.getLng()));
				map.addOverlay(marker);
				addTreeItem(dhn, marker);
			}
			// rosette
			else {
				// center rosette
				arr = entry.getKey().split("_");
				// The key from getRoses is split back into coordinates, so all members of a group
				// have this exact position.
				Float centerLat = Float.parseFloat(arr[0]);
				Float centerLng = Float.parseFloat(arr[1]);
				LatLng centerPoint = LatLng.newInstance(centerLat, centerLng);

				MercatorProjection mercator = new MercatorProjection(22);
				// Pixel coordinates at the current zoom let the ring keep a fixed on-screen size;
				// a zoom change after drawing does not move it.
				Point dhnPixel = mercator.fromLatLngToPixel(centerPoint, map.getZoomLevel());

				for (int i = 0; i < entry.getValue().size(); i++) {
					DHNInfo dhn = entry.getValue().get(i);
					// Evenly spaced angles, shifted by a quarter of pi; with 4 DHNs they are -π/4,
					// π/4, 3π/4 and 5π/4.
					double angle = (i * 2 * Math.PI / entry.getValue().size()) - Math.PI / 4;
					double dx = 80 * Math.cos(angle);
					double dy = 80 * Math.sin(angle);
					// The offset is 80/40*7, a radius of 14 pixels; for i=0 of 4 that gives about
					// (+10, -10) pixels after rounding.
					Point p = Point.newInstance((int) Math.round(dhnPixel.getX() + dx / 40 * 7), (int) Math.round(dhnPixel.getY() + dy / 40 * 7));
					LatLng dhnPoint = mercator.fromPixelToLatLng(p, map.getZoomLevel(), true);

					// hosting node connection
					LatLng[] arrPoint = new LatLng[2];
					arrPoint[0] = centerPoint;
					arrPoint[1] = dhnPoint;
					// A dark line ties each spread-out DHN back to its true position.
					map.addOverlay(new Polyline(arrPoint, "#222222", 3));

					Marker dhnMarker = getDHNMarker(dhn, dhnPoint);
					map.addOverlay(dhnMarker);
					addTreeItem(dhn, dhnMarker);
				}
			}
		}
		// Keeps the root expanded so the DHN names are visible.
		rootTree.setState(true);
	}

	/**
	 * open DHN info windows
	 * 
	 * @param marker
	 * @param dhn
	 */
	private void showDHNInfoWindow(Marker marker, DHNInfo dhn) {
		// info window
		InfoWindowContent content = new InfoWindowContent(new HostingNodeInfoPanel(dhn, this));
		// Caps the info window at 320 pixels wide.
		content.setMaxWidth(320);
		map.getInfoWindow().open(marker, content);
	}

	/**
	 * generate DHN marker
	 * 
	 * @param centerPoint
	 * @param dhn
	 * @return
	 */
	private Marker getDHNMarker(DHNInfo dhn, LatLng centerPoint) {
		Marker marker = getMarker(dhn.getName(), centerPoint, "ball_red.png", 12, 12);
		marker.addMarkerClickHandler(new MarkerClickHandler() {

			@Override
			public void onClick(MarkerClickEvent event) {
				// The marker is taken from the event, so the window opens on the marker that was
				// clicked.
				showDHNInfoWindow(event.getSender(), dhn);
			}
		});

		// Services are laid out with the same 14-pixel ring as rosettes, but centred on this DHN's
		// drawn position, which may already be offset.
		MercatorProjection mercator = new MercatorProjection(22);
		Point dhnPixel = mercator.fromLatLngToPixel(centerPoint, map.getZoomLevel());
		int size = dhn.getServices().size();
		for (int i = 0; i < size; i++) {
			// Drops the "ServiceResourceType" suffix so only the short type name remains in the
			// tooltip.
			String rtype = dhn.getServices().get(i).getType().replace("ServiceResourceType", "");
			double angle = (i * 2 * Math.PI / size) - Math.PI / 4;

			double dx = 80 * Math.cos(angle);
			double dy = 80 * Math.sin(angle);
			Point p = Point.newInstance((int) Math.round(dhnPixel.getX() + dx / 40 * 7), (int) Math.round(dhnPixel.getY() + dy / 40 * 7));
			LatLng servPoint = mercator.fromPixelToLatLng(p, map.getZoomLevel(), true);

			// hosting node connection
			LatLng[] arrPoint = new LatLng[2];
			arrPoint[0] = centerPoint;
			arrPoint[1] = servPoint;
			// Thinner red lines link each service to its DHN, unlike the darker rosette lines.
			map.addOverlay(new Polyline(arrPoint, "#cc2222", 2));

			Marker servMarker = getMarker(rtype, servPoint, "ball_blue.gif", 12, 12);
			map.addOverlay(servMarker);
		}
		return marker;
	}

	/**
	 * generate a simple marker
	 * 
	 * @param point
	 * @param img
	 * @param sizex
	 * @param sizey
	 * @param title
	 * @return
	 */
	private Marker getMarker(String title, LatLng point, String img, int sizex, int sizey) {
		Icon icon = Icon.newInstance(new Image(GWTConstants.IMAGE_DIR + "/" + img).getUrl());
		icon.setIconSize(Size.newInstance(sizex, sizey));
		// Centres the icon on its point; for 12x12 the anchor is (6,6).
		icon.setIconAnchor(Point.newInstance(sizex / 2, sizey / 2));
		// For 12x12 the info window opens from (9,3), near the top-right corner.
		icon.setInfoWindowAnchor(Point.newInstance(sizex - 3, 3));
		MarkerOptions options = MarkerOptions.newInstance();
		options.setTitle(title);
		options.setDraggable(false);
		options.setIcon(icon);

		return new Marker(point, options);
	}

	/**
	 * add a DHN tree item
	 * 
	 * @param dhn
	 * @param dhnMarker
	 */
	private void addTreeItem(final DHNInfo dhn, final Marker dhnMarker) {
		HorizontalPanel p = new HorizontalPanel();
		p.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
		Label label = new Label(dhn.getName());
		label.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				showDHNInfoWindow(dhnMarker, dhn);
			}
		});
		p.add(label);
		TreeItem child = new TreeItem(p);
		child.addTextItem("Waiting...");
		// showServices removes the "Waiting..." child right away and fills in the DHN's services.
		showServices(child, dhn.getServices());
		rootTree.addItem(child);
	}

	/**
	 * return DHN rosettes for tha locmap
	 * 
	 * @param list
	 * @return
	 */
	private Map<String, List<DHNInfo>> getRoses(List<DHNInfo> list) {
		Map<String, List<DHNInfo>> rose = new HashMap<>();
		for (Iterator<DHNInfo> iterator = list.iterator(); iterator.hasNext();) {
			DHNInfo dhn = iterator.next();
			// The key is built from the exact coordinate values, so only identical positions group
			// together; near neighbours stay separate.
			String roseId = dhn.getLat() + "_" + dhn.getLng();
			if (!rose.containsKey(roseId))
				rose.put(roseId, new ArrayList<DHNInfo>());
			rose.get(roseId).add(dhn);
		}
		return rose;
	}

	/**
	 * show a dhn services
	 * 
	 * @param list
	 */
	private void showServices(TreeItem parent, List<ServiceInfo> list) {
		// Clears any placeholder children before the services are listed.
		if (parent != null)
			parent.removeItems();
		if (list == null)
			return;
		for (Iterator<ServiceInfo> iterator = list.iterator(); iterator.hasNext();) {
			ServiceInfo info = iterator.next();

			HorizontalPanel p = new HorizontalPanel();
			p.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
			p.add(new Label(info.getType().replace("ServiceResourceType", "")));
			parent.addItem(new TreeItem(p));
		}
		// Service lists start collapsed; only the root is opened.
		parent.setState(false);
	}

}
