/*
 * A page that places a list of DHNs beside a world map. Each refresh rebuilds the list panel,
 * which then loads the nodes and draws them on the map. The map is sized from the browser window
 * at the time of each refresh.
 */
package eu.bratavex.enabling.ui.common.pages.maps;

import com.google.gwt.maps.client.MapWidget;
import com.google.gwt.maps.client.geom.LatLng;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import eu.bratavex.enabling.ui.common.pages.GWTPage;

public class ServiceMapPage extends GWTPage {

    /**
     * properties
     */
    private static MapWidget map;
    /**
     * Lays out the list and the map side by side.
     */
    private HorizontalPanel hp = new HorizontalPanel();
    private VerticalPanel listNodes = new VerticalPanel();

    /**
     * constructor
     */
    public ServiceMapPage() {
        // setup
        LatLng centerPoint = LatLng.newInstance(47, 3);
        // Zoom level 2 centred at 47, 3. The field is static, so each new page replaces the map
        // seen by all instances.
        map = new MapWidget(centerPoint, 2);
        hp.setSpacing(10);
        hp.add(listNodes);
        hp.add(map);
    }

    @Override
    public void refresh() {
        clear();

        // list DHNs
        listNodes.clear();
        // A new panel issues its own lookup, so each refresh fetches the DHNs again.
        listNodes.add(new ListServicesPanel(map));

        // setup and add content
        map.setSize(Window.getClientWidth() - 300 + "px", Window.getClientHeight() - 200 + "px");
        add(hp);
    }

    @Override
    public String getMenuItem() {
        return "Network Map";
    }
}
