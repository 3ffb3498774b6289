/*
 * Shows every instance of one data structure type as a table, below a heading and a refresh
 * button. refresh clears the page, adds the heading and the button, and asks the lookup service
 * for the instances, with the page itself as the callback. Each instance arrives as a map from
 * column name to value. redrawTable turns the list into a table with fixed columns for the
 * 'Identifier' and 'Last Update' entries, then one column per other key.
 */
package eu.bratavex.enabling.ui.common.pages.infra;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.GWTTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page that lists all the instances of a certain DataStructure.
 *
 */
public class SingleDataStructurePage extends GWTPage implements AsyncCallback<List<Map<String, String>>> {

    /**
     * The type whose instances are listed. It is set once at construction and used for the menu
     * label, the heading and the service call.
     */
    private String dsType;

    /**
     * The table last shown; a later answer takes its place.
     */
    private GWTTable table;

    public SingleDataStructurePage(String dsType) {
        this.dsType = dsType;
        setSpacing(10);
    }

    @Override
    public String getMenuItem() {
        return "DataStructure " + dsType;
    }

    @Override
    public void refresh() {
        clear();
        // String.valueOf turns a null type into the text 'null', so the escape call gets a string.
        HTML html = new HTML("<span style='font-size: 14px;'><b>Resource Type: <i>" + SafeHtmlUtils.htmlEscape(String.valueOf(dsType)) + "</i></b></span>");

        add(html);
        add(new Button("refresh", new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                refresh();
            }
        }));

        GWTStubs.lookupService.listDataStructures(dsType, this);
    }

    private GWTTable redrawTable(List<Map<String, String>> list) {
        if (list.isEmpty()) {
            // An empty answer gives an empty table with no titles, because the titles are taken
            // from the first map.
            return new GWTTable();
        }

        // Titles come from the keys of the first map only. The other maps must have the same keys
        // in the same iteration order, or their cells end up under the wrong titles.
        List<String> titles = new ArrayList<String>();

        titles.add("Short ID");
        titles.add("Last Update");

        for (String k : list.get(0).keySet()) {
            if (!k.equals("Identifier") && !k.equals("Last Update")) {
                titles.add(k);
            }
        }

        GWTTable t = new GWTTable(titles, true);

        for (final Map<String, String> elem : list) {

            Button button = new Button("show");
            button.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    Window.open(GWTConstants.SHOW_PROFILE_URL + "?id=" + elem.get("Identifier") + "&style=generic", "_blank", "");
                }
            });

            String id = elem.get("Identifier");
            // The short id is the identifier up to its first underscore; for example, 'abc_def_1'
            // gives 'abc'.
            String shortId = id.substring(0, id.indexOf("_"));

            List<Widget> row = new ArrayList<Widget>();

            row.add(new HTML(escape(shortId)));
            row.add(new HTML(escape(elem.get("Last Update"))));

            // This is the same filter used for the titles, so each remaining value lines up under
            // its own key's title.
            for (String k : elem.keySet()) {
                if (!k.equals("Identifier") && !k.equals("Last Update")) {
                    row.add(new HTML(escape(elem.get(k))));
                }
            }

            row.add(button);

            t.addRowWidgets(row);
        }

        return t;
    }

    private static String escape(String s) {
        return s == null ? null : SafeHtmlUtils.htmlEscape(s);
    }

    @Override
    public void onFailure(Throwable caught) {
        // clear() also removes the heading and the refresh button, leaving only this message until
        // refresh runs again.
        clear();
        add(new HTML("Failed Call"));
    }

    @Override
    public void onSuccess(List<Map<String, String>> result) {
        // No clear() here: refresh() already did, so the table goes below the heading and button. An
        // answer to an earlier refresh that arrives later replaces the table shown.
        if (table != null) remove(table);
        table = redrawTable(result);
        add(table);
    }
}
