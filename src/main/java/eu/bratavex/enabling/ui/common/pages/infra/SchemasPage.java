/*
 * Shows the names of the schemas returned by the lookup service, sorted into three columns by name
 * suffix, with a button that asks the registry service to upload the default schemas. The page is
 * itself the callback for the schema list and the handler for the button. refresh rebuilds the
 * page, puts a loader in mainPanel and starts the list call, and onSuccess or onFailure then swaps
 * the loader for the table or a message. When the upload call succeeds, refresh runs again so the
 * list is reloaded.
 */
package eu.bratavex.enabling.ui.common.pages.infra;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.AjaxLoader;
import eu.bratavex.enabling.ui.common.widgets.GWTTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Page that lists the schemas
 */
public class SchemasPage extends GWTPage implements AsyncCallback<List<String>>, ClickHandler {

    /**
     * Holds whatever sits below the upload button: a loader while a call is pending, then the
     * table or a status label. It is a field so the async callbacks can replace its content
     * without rebuilding the whole page.
     */
    private SimplePanel mainPanel = new SimplePanel();

    @Override
    public void refresh() {
        // clear() removes every widget first, so repeated refreshes don't stack buttons; mainPanel
        // is added again each time.
        clear();
        setSpacing(10);
        add(new Button("Reupload default schemas", this));
        add(mainPanel);
        mainPanel.setWidget(new AjaxLoader());
        // The answer arrives later in this page's onSuccess or onFailure.
        GWTStubs.lookupService.listSchemas(this);
    }

    private GWTTable prepareTable(List<String> list) {
        VerticalPanel vpSrv = new VerticalPanel();
        VerticalPanel vpDS = new VerticalPanel();
        VerticalPanel vpOth = new VerticalPanel();

        for (String name : list) {

            Label label = new Label(name);
            label.setStyleName("cellSel");

            label.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    Window.open(GWTConstants.SHOW_SCHEMA_URL + "?name=" + name, "_blank", "");
                }
            });

            // The suffix checks run in order, so each name goes to exactly one column. For
            // example, 'FooServiceResourceType' goes to Services, 'BarDSResourceType' to
            // DataStructures and 'Baz' to Other.
            if (name.endsWith("ServiceResourceType")) {
                vpSrv.add(label);
            } else if (name.endsWith("DSResourceType")) {
                vpDS.add(label);
            } else {
                vpOth.add(label);
            }
        }

        // The header holds three '|'-separated titles, one for each panel in the single row added
        // below.
        GWTTable t = new GWTTable("Services|DataStructures|Other Schemas", false);
        List<Widget> row = new ArrayList<Widget>();
        row.add(vpSrv);
        row.add(vpDS);
        row.add(vpOth);

        t.addRowWidgets(row, false);

        return t;
    }

    @Override
    public String getMenuItem() {
        return "Schemas";
    }

    @Override
    public void onSuccess(List<String> list) {
        Widget t;

        // An empty list shows a message instead of a table of three empty columns.
        if (list.size() > 0) {
            t = prepareTable(list);
        } else {
            t = new Label("No Schema found!");
        }
        mainPanel.clear();
        mainPanel.setWidget(t);
    }

    @Override
    public void onFailure(Throwable caught) {
        mainPanel.clear();
        mainPanel.setWidget(new Label("Error obtaining schemas"));
    }

    /**
     * Upload the default schemas. The existing schemas are listed after the refresh.
     */
    @Override
    public void onClick(ClickEvent event) {
        // The loader stays in place of the table until the refresh after the upload shows the list
        // again.
        mainPanel.setWidget(new AjaxLoader());

        GWTStubs.registryService.uploadDefaultSchemas(new AsyncCallback<Boolean>() {
            @Override
            public void onFailure(Throwable caught) {
                // On failure the page is not refreshed, so this label stays until the next
                // refresh.
                mainPanel.clear();
                mainPanel.setWidget(new Label("Error uploading schemas"));
            }

            @Override
            public void onSuccess(Boolean b) {
                // Whether the service answers true or false, refresh follows the alert, so the
                // list is reloaded in both cases.
                if (b)
                    Window.alert("Default schamas uploaded");
                else
                    Window.alert("Error uploading schemas");
                refresh();
            }
        });
    }

}
