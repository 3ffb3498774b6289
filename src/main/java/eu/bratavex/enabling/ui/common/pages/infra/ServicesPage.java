/*
 * Lists services from the lookup service in a table with one row per service: its type, date and
 * URI, and a button that opens the service profile in a new window. refresh only starts the call.
 * The page is cleared and filled when the answer arrives, so the old content stays visible while
 * waiting.
 */
package eu.bratavex.enabling.ui.common.pages.infra;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import eu.bratavex.enabling.ui.common.beans.ServiceInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.services.MyAsyncCallback;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.GWTTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A page to list all DNET services
 */
public class ServicesPage extends GWTPage {

    @Override
    public void refresh() {

        // Only onSuccess is overridden here; handling of a failed call is left to MyAsyncCallback.
        GWTStubs.lookupService.listServices(new MyAsyncCallback<List<ServiceInfo>>() {

            @Override
            public void onSuccess(List<ServiceInfo> result) {
                clear();

                // A null result is treated like an empty one and shows the message.
                if (result != null && result.size() > 0) {
                    add(prepareTable(result));
                } else {
                    add(new Label("No Profile found!"));
                }
            }
        });
    }

    private Widget prepareTable(List<ServiceInfo> list) {
        GWTTable t = new GWTTable();

        // elem is final so each button's click handler captures its own row's service and opens
        // that profile.
        for (final ServiceInfo elem : list) {
            List<Widget> row = new ArrayList<Widget>();

            row.add(new HTML(escape(elem.getType())));

            row.add(new HTML(escape(elem.getDate())));

            row.add(new HTML(escape(elem.getUri())));

            row.add(new Button("show", new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    Window.open(GWTConstants.SHOW_PROFILE_URL + "?id=" + elem.getId() + "&style=generic", "_blank", "");
                }
            }));

            t.addRowWidgets(row);
        }

        return t;
    }

    /**
     * Escapes HTML so service data shows as text inside the HTML cells; a null value is passed
     * through as null rather than failing.
     */
    private static String escape(String s) {
        return s == null ? null : SafeHtmlUtils.htmlEscape(s);
    }

    @Override
    public String getMenuItem() {
        return "Services";
    }

}
