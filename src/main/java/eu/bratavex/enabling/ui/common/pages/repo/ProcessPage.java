package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TabPanel;

import eu.bratavex.enabling.ui.common.beans.ProcessHtmlInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.AjaxLoader;

/**
 * The page of a process, including an automatic refresh of its status.
 */
public class ProcessPage extends GWTPage implements ValueChangeHandler<Boolean>, AsyncCallback<ProcessHtmlInfo> {
    /**
     * The PID of the process.
     */
    private String pid;

    /** The checkbox for refreshing. */
    private CheckBox btnRefresh = new CheckBox("Continuous refresh");

    /** The tab panel for alternating the process. */
    private TabPanel tabPanel = new TabPanel();

    /** The first panel. */
    private FlexTable panel1 = new FlexTable();

    /** The second panel. */
    private FlexTable panel2 = new FlexTable();

    /** Currently selected tab index. */
    private int tabSelected = 0;

    /** The pending follow-up request of the refresh loop; a new request cancels it, so only one loop runs. */
    private Timer timerLoop;

    /**
     * Constructs the process page.
     * @param pid the PID of the process
     */
    public ProcessPage(final String pid) {
        super();
        this.pid = pid;
        setSpacing(10);
        tabPanel.getTabBar().setVisible(false);
        tabPanel.add(panel1, "t1");
        tabPanel.add(panel2, "t2");
        add(btnRefresh);
        add(tabPanel);
        btnRefresh.addValueChangeHandler(this);
    }

    /**
     * Returns the menu text associated with this page.
     * @return the menu text.
     */
    public String getMenuItem() {
        return "Process Info";
    }

    /**
     * Refreshes the page, by resetting the tabs and obtaining the process information.
     */
    public void refresh() {
        tabSelected = 0;
        panel1.clear();
        panel1.setWidget(0, 0, new AjaxLoader());
        panel2.clear();
        btnRefresh.setValue(true);
        tabPanel.selectTab(tabSelected);
        if (timerLoop != null) timerLoop.cancel();
        GWTStubs.msroService.obtainHtmlProcess(pid, this);
    }

    /**
     * On failed call, it prints error.
     * @param caught an exception
     */
    public void onFailure(final Throwable caught) {
        add(new HTML("<b>Error</b>: invalid PID"));
    }

    /**
     * On success, it alternates the HTML in tabs, to avoid flickering.
     * Sets two timers: one for showing the new tab after some milliseconds, and
     * the other for refreshing the tab information.
     * @param result the HTML
     */
    @Override
    public void onSuccess(final ProcessHtmlInfo result) {
        final HTML html = new HTML(result.getHtml());
        if (tabSelected == 0) {
            panel2.setWidget(0, 0, html);
            tabSelected = 1;
        } else {
            panel1.setWidget(0, 0, html);
            tabSelected = 0;
        }

        Timer timerShow = new Timer() {
            public void run() {
                tabPanel.selectTab(tabSelected);
            }
        };

        final ProcessPage pp = this;

        if (timerLoop != null) timerLoop.cancel();
        timerLoop = new Timer() {
            public void run() {
                if (btnRefresh.getValue() && pp.isAttached()) {
                    GWTStubs.msroService.obtainHtmlProcess(pid, pp);
                }
            }
        };

        timerShow.schedule(result.getFrameDelayMillis());
        timerLoop.schedule(result.getRefreshFrequencyMillis());
    }

    /**
     * Handles value change of the refresh checkbox.
     * @param event the event
     */
    @Override
    public void onValueChange(final ValueChangeEvent<Boolean> event) {
        if (btnRefresh.getValue()) {
            if (timerLoop != null) timerLoop.cancel();
            GWTStubs.msroService.obtainHtmlProcess(pid, this);
        }
    }
}
