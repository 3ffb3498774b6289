package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import eu.bratavex.enabling.ui.common.beans.ManagerRuleInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.AjaxLoader;
import eu.bratavex.enabling.ui.common.widgets.GWTTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * In this page, the actual set of manager rules are loaded.
 * The categories are obtained, and inside each category, the actual data about the rules are obtained.
 */
public class ManagerRulesPage extends GWTPage implements AsyncCallback<List<String>> {

    /**
     * Headers of the table of rules.
     */
    String[] titles = new String[]{"Rule", "Execution Status", "Current Node", "Notification", "Scheduling", "Auto Correction", "Corrective Actions"};

    /**
     * Public constructor.
     */
    public ManagerRulesPage() {
        super();
        setSpacing(10);
    }

    /**
     * Returns the menu text associated with this page.
     * @return the menu text.
     */
    public String getMenuItem() {
        return "Manager Rules Configuration";
    }

    /**
     * Refreshes the page, by constructing and obtaining the set of categories.
     */
    public void refresh() {
        clear();
        GWTStubs.msroService.listCategoryRules(this);
    }

    /**
     * On failed call, it prints error.
     * @param caught an exception
     */
    public void onFailure(final Throwable caught) {
        add(new HTML("Failed call"));
    }

    /**
     * On success, it adds a CategoryPanel for each of the returned categories
     * @param result the list of categories
     */
    @Override
    public void onSuccess(final List<String> result) {
        for (String category : result) {
            add(new CategoryPanel(category));
        }
    }

    /**
     * The category panel is a widget that shows the rules of each category.
     * The category has a label with the category name, and upon clicking, it shows/hides
     * a table including the rules.
     */
    private class CategoryPanel extends VerticalPanel implements AsyncCallback<List<ManagerRuleInfo>>, ClickHandler {
        /**
         * Name of the category.
         */
        private String category;
        /**
         * Label with the category name.
         */
        private Label label = new Label();
        /**
         * Table to show.
         */
        private GWTTable table = new GWTTable(Arrays.asList(titles), true);

        /**
         * Constructs the panel for the given category name.
         * @param category name of the category
         */
        public CategoryPanel(final String category) {
            super();
            this.category = category;
            setSpacing(10);
            add(label);

            add(table);

            redrawNoTable();
            label.addClickHandler(this);
        }

        /**
         * Click event. If the table is visible, it hides.
         * Otherwise, it obtains all the rules.
         *
         * @param event the event
         */
        @Override
        public void onClick(final ClickEvent event) {
            if (table.isVisible()) {
                redrawNoTable();
            } else {
                redrawTable();
            }
        }

        /**
         * Hides the table.
         */
        private void redrawNoTable() {
            label.setText("[+] " + category);
            table.setVisible(false);
        }

        /**
         * Shows the table.
         */
        private void redrawTable() {
            label.setText("[-] " + category);
            table.clear();
            table.addLongRow(new AjaxLoader());
            table.setVisible(true);

            GWTStubs.msroService.listRules(category, this);
        }

        /**
         * Returned error (exception).
         * @param caught an exception
         */
        @Override
        public void onFailure(final Throwable caught) {
            table.clear();
            table.addLongRow(new HTML("Call failed"));
        }

        /**
         * Returned a list of rules. Prints them row by row.
         * @param result the list of rules
         */
        @Override
        public void onSuccess(final List<ManagerRuleInfo> result) {
            table.clear();
            table.setVisible(true);

            for (final ManagerRuleInfo rule: result) {
                List<Widget> row = new ArrayList<Widget>();
                row.add(new HTML("<b>[" + rule.getId() + "]<br />" + rule.getDescription() + "</b>"));
                row.add(new HTML(rule.getProcessStatus()));
                row.add(new GraphStatusPanel(rule));
                row.add(new NotificationCheck(rule));
                row.add(new ScheduleBox(rule));
                row.add(new AutomaticCheck(rule));
                row.add(new ActionsPanel(rule));

                if (rule.getProcessStatus().equals("NOT RUNNING")) {
                 row.add(new Button("verify now", new ClickHandler() {
                        public void onClick(final ClickEvent event) {
                            History.newItem("execrule_" + rule.getId());
                        }
                    }));
                }
                table.addRowWidgets(row);
            }

            add(table);
        }

        /**
         * Updates a rule by calling the configuration service.
         * @param info an information of the rule to update
         */

        public void updateRule(final ManagerRuleInfo info) {
            GWTStubs.msroService.updateRule(info, new AsyncCallback<Boolean>() {
                @Override
                public void onFailure(final Throwable caught) {
                    Window.alert("ERROR: rule not updated");
                }

                @Override
                public void onSuccess(final Boolean result) {
                    if (result) {
                        Window.alert("Rule updated");
                    } else {
                        Window.alert("ERROR: rule not updated");
                    }
                }
            });
        }

        /**
         * Panel showing the current node and a button to visualize the workflow that executes the rule.
         */
        private class GraphStatusPanel extends VerticalPanel {
            /**
             * Public constructor.
             * @param info the ManagerRuleInfo
             */
            public GraphStatusPanel(final ManagerRuleInfo info) {
                super();
                add(new HTML(info.getCurrentNode()));
                add(new Button("show graph", new ClickHandler() {
                    public void onClick(final ClickEvent event) {
                    	History.newItem("showrule_"+ info.getId());
                    }
                }));
            }
        }

        /**
         * Panel showing the scheduling capabilities.
         * It includes a checkbox for enabling scheduling,
         * a textbox for modifying the scheduling,
         * and a combo suggesting most commonly used schedulings.
         */
        private class ScheduleBox extends VerticalPanel {
            /** The ManagerRuleInfo. */
            private ManagerRuleInfo info;
            /** Schedule enabled checkbox. */
            private CheckBox enabled = new CheckBox("Enabled");
            /** TextBox for editing the scheduling. */
            private TextBox scheduling = new TextBox();
            /** List of suggestions for scheduling. */
            private ListBox suggestList = new ListBox();

            /**
             * Public constructor.
             * @param info the ManagerRuleInfo
             */
            public ScheduleBox(final ManagerRuleInfo info) {
                super();
                this.info = info;
                enabled.setValue(info.isSchedulingEnabled());
                scheduling.setValue(info.getScheduling());
                suggestList.addItem("", "");
                suggestList.addItem("Each 20 minutes", "0 0/20 * * * ?");
                suggestList.addItem("Each hour", "0 0 * * * ?");
                suggestList.addItem("Each 6 hour", "0 0 2/6 * * ?");
                suggestList.addItem("Each day at 2:00 AM", "0 0 2 * * ?");
                suggestList.addItem("Each saturday at 2:00 AM", "0 0 2 ? * SAT");
                add(enabled);
                add(scheduling);
                add(suggestList);

                completeForm(info.isSchedulingEnabled());


                enabled.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
                    @Override
                    public void onValueChange(final ValueChangeEvent<Boolean> event) {
                        completeForm(event.getValue());
                        save();
                    }
                });

                scheduling.addValueChangeHandler(new ValueChangeHandler<String>() {
                    @Override
                    public void onValueChange(final ValueChangeEvent<String> event) {
                        suggestList.setItemSelected(0, true);
                        save();
                    }
                });

                suggestList.addChangeHandler(new ChangeHandler() {
                    @Override
                    public void onChange(final ChangeEvent event) {
                        String value = suggestList.getValue(suggestList.getSelectedIndex());
                        if (value.length() > 0) {
                            scheduling.setValue(value, false);
                            save();
                        }
                    }
                });
            }

            /**
             * Saves the current scheduling in the rule.
             */
            private void save() {
                info.setSchedulingEnabled(enabled.getValue());
                info.setScheduling(scheduling.getValue());
                updateRule(info);
            }

            /**
             * Completes the form depending on whether scheduling is enabled or not.
             * @param b true iff the scheduling is enabled
             */
            private void completeForm(final Boolean b) {
                enabled.setVisible(true);

                scheduling.setVisible(b);
                suggestList.setVisible(b);
            }
        }

        /**
         * Panel showing whether notification is enabled.
         */
        private class NotificationCheck extends CheckBox implements ValueChangeHandler<Boolean> {
            /** The rule info. */
            private ManagerRuleInfo info;

            /**
             * Public constructor.
             * @param info the ManagerRuleInfo
             */
            public NotificationCheck(final ManagerRuleInfo info) {
                super();
                this.info = info;
                setValue(info.getNotificationMode());
                addValueChangeHandler(this);
            }

            /**
             * On value change, it saves the rule parameters.
             * @param event a checkbox event
             */
            @Override
            public void onValueChange(final ValueChangeEvent<Boolean> event) {
                info.setNotificationMode(getValue());
                updateRule(info);
            }
        }

        /**
         * Panel showing whether automatic repair is enabled.
         */
        private class AutomaticCheck extends CheckBox implements ValueChangeHandler<Boolean> {
            /** The rule info. */
            private ManagerRuleInfo info;

            /**
             * Public constructor.
             * @param info the ManagerRuleInfo
             */
            public AutomaticCheck(final ManagerRuleInfo info) {
                super();
                this.info = info;
                setValue(info.getAutomatic());
                addValueChangeHandler(this);
            }

            /**
             * On value change, it saves the rule parameters.
             * @param event a checkbox event
             */
            @Override
            public void onValueChange(final ValueChangeEvent<Boolean> event) {
                info.setAutomatic(getValue());
                updateRule(info);
            }
        }

        /**
         * Panel showing the list of actions.
         * Each radio button is an action, and the only one selected is the current default action.
         * Clicking a radio button automatically causes saving the rule.
         */
        private class ActionsPanel extends VerticalPanel implements ClickHandler {
            /** The ManagerRuleInfo. */
            private ManagerRuleInfo info;

            /**
             * Public constructor.
             * @param info the ManagerRuleInfo
             */
            public ActionsPanel(final ManagerRuleInfo info) {
                super();
                this.info = info;
                String current = info.getDefaultCorrectiveAction();
                for (String s : info.getCorrectiveActions()) {
                    String[] arr = s.split("\\|");
                    String action = arr[0];
                    String text = arr[1];
                    RadioButton rb = new RadioButton("action" + info.getId(), text);
                    rb.setFormValue(action);
                    rb.setValue(action.equals(current));
                    rb.addClickHandler(this);
                    add(rb);
                }
            }

            /**
             * On radio button selected, the rule is saved.
             * @param event a click event
             */
            @Override
            public void onClick(final ClickEvent event) {
                String action = ((RadioButton) event.getSource()).getFormValue();
                info.setDefaultCorrectiveAction(action);
                updateRule(info);
            }
        }

    }
}
