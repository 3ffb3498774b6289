package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;

import eu.bratavex.enabling.ui.common.beans.ProcessInfo;
import eu.bratavex.enabling.ui.common.widgets.GWTTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The panel showing a list of processes.
 * Each process is a row.
 */
public class ProcessesPanel extends GWTTable {

    /**
     * Titles of the columns.
     */
    private static String[] titles = {"Process ID", "Status", "Completion Status", "Last Activity", "Workflow Name"};

    /**
     * Public constructor.
     */
    public ProcessesPanel() {
        super(Arrays.asList(titles), true);
    }

    /**
     * Redraws the table with the given list of processes.
     * It clears the table before drawing.
     * The status is orange if RUNNING and green otherwise;
     * the completion status is green if SUCCESS and orange otherwise.
     * @param list the list of processes
     */
    public void redraw(final List<ProcessInfo> list) {
        clear();
        if (list.isEmpty()) {
            addLongRow(new HTML("No process found !!!"));
        } else {
            for (ProcessInfo info : list) {
                List<String> row = new ArrayList<String>();
                row.add("<a href='#showproc_" + escape(info.getProcessId()) + "'>" + escape(info.getProcessId()) + "</a>");
                if (info.getStatus().equals("RUNNING")) {
                    row.add("<span style='color: #DF7401'>" + escape(info.getStatus()) + "</span>");
                } else {
                    row.add("<span style='color: green'>" + escape(info.getStatus()) + "</span>");
                }
                if (info.getCompletionStatus().equals("SUCCESS")) {
                    row.add("<span style='color: green'>" + escape(info.getCompletionStatus()) + "</span>");
                } else {
                    row.add("<span style='color: #DF7401'>" + escape(info.getCompletionStatus()) + "</span>");
                }
                row.add(escape(info.getLastActivity()));
                row.add(escape(info.getWorkflowName()));

                addRowHTML(row);
            }

        }
    }

    /**
     * The cells are HTML: the process's texts go in escaped (a null stays an empty cell).
     */
    private static String escape(final String text) {
        return text == null ? null : SafeHtmlUtils.htmlEscape(text);
    }
}
