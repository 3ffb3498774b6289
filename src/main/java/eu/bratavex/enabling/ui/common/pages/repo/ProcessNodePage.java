package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;

import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;

/**
 * The page with information about a specific node of a process.
 */
public class ProcessNodePage extends GWTPage implements AsyncCallback<String> {
    /**
     * The id of the node.
     */
    private String nodeid;
    /**
     * The PID of the process.
     */
    private String pid;

    /**
     * Constructs the page for the given PID and node ID.
     * @param pid the PID
     * @param nodeid the node ID
     */
    public ProcessNodePage(final String pid, final String nodeid) {
        super();
        this.pid = pid;
        this.nodeid = nodeid;
        setSpacing(10);
    }

    /**
     * Returns the menu text associated with this page.
     * @return the menu text.
     */
    public String getMenuItem() {
        return "Process Node Info";
    }

    /**
     * Refreshes the page, by showing a header and obtaining the information of the node.
     */
    public void refresh() {
        clear();
        add(new HTML("<b>Information of node <i>" + SafeHtmlUtils.htmlEscape(nodeid) + "</i> of process <i>"
                + SafeHtmlUtils.htmlEscape(pid) + "</i></b>"));
        GWTStubs.msroService.obtainHtmlProcessNode(pid, nodeid, this);
    }

    /**
     * On failed call, it prints error.
     * @param caught an exception
     */
    public void onFailure(final Throwable caught) {
        add(new HTML("<b>Error occurred</b>"));
    }

    /**
     * On success, it adds the HTML returned by the call.
     * @param result the HTML
     */
    @Override
    public void onSuccess(final String result) {
        add(new HTML(result));
    }
}
