/*
 * Shows one hosting node in a tab bar with three views: read-only details, an edit form, and links
 * to its profile and graph pages. Selecting a tab clears contentPane and builds a new inner panel,
 * which reads the node from the shared dhn field. The edit form sends a new DHNInfo to the
 * registry service. When the call answers, it selects the first tab again, which rebuilds the
 * details view. After a success it also tells the given services panel to refresh.
 */
package eu.bratavex.enabling.ui.common.pages.maps;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.TabBar;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import eu.bratavex.enabling.ui.common.beans.DHNInfo;
import eu.bratavex.enabling.ui.common.beans.ServiceInfo;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;

/**
 *
 * Shows information about a hosting node (dhn).
 *
 */
public class HostingNodeInfoPanel extends VerticalPanel implements SelectionHandler<Integer> {

    private static final String ACTION_GENERIC_INFO = "Info";

    private static final String ACTION_MODIFY = "Modify";

    private static final String ACTION_OTHER = "Other";

    private TabBar bar = new TabBar();

    private VerticalPanel contentPane = new VerticalPanel();

    /**
     * Refreshed after a successful update so the list picks up the changed node data.
     */
    private ListServicesPanel servicesPanel;

    /**
     * The node shown. Each inner panel reads it when built, and the shown code never replaces it.
     */
    private DHNInfo dhn;

    public HostingNodeInfoPanel(DHNInfo dhn, ListServicesPanel servicesPanel) {
        this.dhn = dhn;
        this.servicesPanel = servicesPanel;

        setWidth("500px");
        setHeight("200px");

        // The tab order must match onSelection, which maps index 0, 1 and 2 to the info, modify
        // and other panels.
        bar.addTab(ACTION_GENERIC_INFO);
        bar.addTab(ACTION_MODIFY);
        bar.addTab(ACTION_OTHER);
        bar.addSelectionHandler(this);
        // selectTab fires the selection event, so the info panel is built here; the handler must
        // already be registered for that to happen.
        bar.selectTab(0);

        add(bar);
        add(contentPane);

        setCellHeight(bar, "20px;");
        setSpacing(4);
        setVerticalAlignment(HasAlignment.ALIGN_TOP);
    }

    @Override
    public void onSelection(SelectionEvent<Integer> event) {
        contentPane.clear();

        Integer pos = event.getSelectedItem();

        // pos is unboxed for each comparison; an index outside 0 to 2 leaves the content empty.
        if (pos == 0) {
            contentPane.add(new InfoPanel());
        } else if (pos == 1) {
            contentPane.add(new ModifyPanel());
        } else if (pos == 2) {
            contentPane.add(new OtherPanel());
        }
    }

    class InfoPanel extends FlexTable {
        public InfoPanel() {
            String list = "";

            // Builds an HTML list in which each type loses its 'ServiceResourceType' suffix and is
            // escaped; for example, 'IndexServiceResourceType' becomes '- Index<br />'.
            for (ServiceInfo s : dhn.getServices()) {
                list += "- " + SafeHtmlUtils.htmlEscape(s.getType().replace("ServiceResourceType", "")) + "<br />";
            }

            getFlexCellFormatter().setColSpan(0, 0, 2);
            // The name is escaped because it goes into HTML; String.valueOf turns a null name into
            // 'null'. The later rows use setText for values, which needs no escaping.
            setHTML(0, 0, "<b><i>" + SafeHtmlUtils.htmlEscape(String.valueOf(dhn.getName())) + "</i></b>");

            setHTML(1, 0, "<b>Address: </b>");
            setText(1, 1, dhn.getAddress());

            setHTML(2, 0, "<b>Coordinates: </b>");
            setText(2, 1, dhn.getLat() + ", " + dhn.getLng());

            setHTML(3, 0, "<b>Timezone: </b>");
            setText(3, 1, dhn.getTimezone() + "");

            setHTML(4, 0, "<b>Services: </b>");
            setHTML(4, 1, list);
        }
    }

    class ModifyPanel extends VerticalPanel implements ClickHandler, AsyncCallback<Boolean> {
        private TextBox name = new TextBox();

        private TextBox timezone = new TextBox();

        private TextBox lat = new TextBox();

        private TextBox lng = new TextBox();

        private Button button = new Button("Modify");

        /**
         * Replaced by a fresh object on each confirmed click. Only the identifier, name, timezone
         * and coordinates are set on it.
         */
        private DHNInfo dhnTemp = new DHNInfo();

        public ModifyPanel() {
            name.setWidth("250px");
            name.setText(dhn.getName());

            lat.setWidth("50px");
            lat.setText(dhn.getLat() + "");
            // Each field is checked when it loses focus after a change, and a value out of range
            // is reset to 0.
            lat.addChangeHandler(new ChangeHandler() {
                @Override
                public void onChange(ChangeEvent event) {
                    verifyFloat(lat, -90f, 90f);
                }
            });
            lng.setWidth("50px");
            lng.setText(dhn.getLng() + "");
            lng.addChangeHandler(new ChangeHandler() {
                @Override
                public void onChange(ChangeEvent event) {
                    verifyFloat(lng, 0f, 360f);
                }
            });

            timezone.setWidth("50px");
            timezone.setText(dhn.getTimezone() + "");
            timezone.addChangeHandler(new ChangeHandler() {
                @Override
                public void onChange(ChangeEvent event) {
                    verifyFloat(timezone, -12f, 12f);
                }
            });

            button.addClickHandler(this);

            add(new HTML("<b>Name</b>"));
            add(name);

            add(new HTML("<b>Timezone (-12 - 12)</b>"));
            add(timezone);

            add(new HTML("<b>Latitude (-90 - 90)</b>"));
            add(lat);

            add(new HTML("<b>longitude (0 - 360)</b>"));
            add(lng);

            add(button);
        }

        /**
         * Returns true when the text parses to a float within min and max inclusive. Otherwise it
         * alerts, writes '0' into the box and returns false. For example, latitude '95' is above
         * 90, so the box shows 0.
         */
        boolean verifyFloat(TextBox box, float min, float max) {
            // unparsable input counts as out of range
            float val = Float.MAX_VALUE;

            try {
                val = Float.parseFloat(box.getText());
            } catch (Exception e) {
            }

            if (val < min || val > max) {
                Window.alert("Value is out of range!");
                box.setText("0");
                return false;
            }

            return true;
        }

        @Override
        public void onClick(ClickEvent event) {
            // Only emptiness is checked on click; ranges are enforced by the change handlers.
            if (name.getText().isEmpty() || timezone.getText().isEmpty() || lat.getText().isEmpty() || lng.getText().isEmpty()) {
                Window.alert("Empty values not accepted");
                return;
            }

            if (Window.confirm("Are you sure?")) {
                dhnTemp = new DHNInfo();
                dhnTemp.setIdentifier(dhn.getIdentifier());
                dhnTemp.setName(name.getText());
                dhnTemp.setTimezone(Float.parseFloat(timezone.getText()));
                dhnTemp.setLat(Float.parseFloat(lat.getText()));
                dhnTemp.setLng(Float.parseFloat(lng.getText()));

                // The form is disabled so it can't be sent twice while the call is pending. It is
                // never re-enabled, because both answers switch to the info tab, which discards
                // this panel.
                name.setEnabled(false);
                timezone.setEnabled(false);
                lat.setEnabled(false);
                lng.setEnabled(false);
                button.setEnabled(false);

                GWTStubs.registryService.updateDHN(dhnTemp, this);
            }
        }

        @Override
        public void onFailure(Throwable caught) {
            Window.alert("Update failed");
            // Selecting the first tab rebuilds the info panel and drops this form, after a failure
            // as well.
            bar.selectTab(0);
        }

        @Override
        public void onSuccess(Boolean result) {
            Window.alert("Node information updated");
            bar.selectTab(0);
            servicesPanel.refresh();
        }
    }

    class OtherPanel extends VerticalPanel {
        public OtherPanel() {
            // The whole URL is escaped because it sits inside a single-quoted href attribute.
            add(new HTML("<a href='" + SafeHtmlUtils.htmlEscape(GWTConstants.SHOW_PROFILE_URL + "?id=" + dhn.getIdentifier() + "&style=generic") + "' target='_blank'>Show Profile</a>"));
            add(new HTML("<a href='" + link(dhn.getMuninUrl()) + "' target='_blank'>Show Graphs (Munin)</a>"));
            add(new HTML("<a href='" + link(dhn.getSmokepingUrl()) + "' target='_blank'>Show Latency Graphs (SmokePing)</a>"));
        }

        private String link(String url) {
            // String.valueOf turns a null URL into the text 'null'. sanitizeUri replaces a URI
            // whose scheme GWT does not accept with '#', and escaping keeps quotes from ending the
            // attribute.
            return SafeHtmlUtils.htmlEscape(UriUtils.sanitizeUri(String.valueOf(url)));
        }
    }

}
