/*
 * A sandbox where the user types an XQuery, runs it through the lookup service, and sees the
 * number of results followed by each result as a label. The page is both the button handler and
 * the callback. onClick empties the results panel and sends the text, and the answer is appended
 * to that same panel.
 */
package eu.bratavex.enabling.ui.common.pages.infra;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;

import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;

import java.util.List;

/**
 * The XQuery sandbox
 *
 */
public class XqueryPage extends GWTPage implements ClickHandler, AsyncCallback<List<String>> {

    /**
     * queryTA and results are fields, so the typed query and the last results survive a refresh,
     * which only adds them back.
     */
    private TextArea queryTA = new TextArea();

    private VerticalPanel results = new VerticalPanel();

    public XqueryPage() {
        queryTA.setCharacterWidth(120);
        queryTA.setVisibleLines(12);
    }

    @Override
    public String getMenuItem() {
        return "Xquery";
    }

    @Override
    public void refresh() {
        clear();

        add(new Label("Insert Query"));
        add(queryTA);
        add(new Button("Execute XQuery", this));
        add(results);
    }

    @Override
    public void onClick(ClickEvent event) {
        // Emptied before each call so the output of successive runs is not mixed.
        results.clear();
        GWTStubs.lookupService.executeQuery(queryTA.getText(), this);
    }

    @Override
    public void onFailure(Throwable caught) {
        // On failure the exception's message is shown where the results would be.
        results.add(new Label(caught.getLocalizedMessage()));
    }

    @Override
    public void onSuccess(List<String> list) {
        // The count comes first, then one label per result in list order.
        results.add(new Label("Number of results: " + list.size()));
        for (int i = 0; i < list.size(); i++) {
            results.add(new Label(list.get(i)));
        }
    }

}
