/*
 * Provides the repository form shared by the add and edit pages. The constructor sizes the widgets
 * and fills the platform choices once. refresh empties the page and lays the same widget instances
 * out again, with reset values, under three headings. Subclasses call refresh, append their own
 * button and read the protected fields when submitting. Countries are fetched again on every
 * refresh, and aggregators are requested from the lookup service together with the session cookie.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;

import eu.bratavex.enabling.ui.common.beans.CountryInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.CookieSession;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.AutoselectedListBox;

import java.util.List;

public abstract class AbstractRepoPage extends GWTPage implements ClickHandler {
	/**
	 * Created once per page and re-added by every refresh, so subclasses can read them in their
	 * click handlers at any time.
	 */
	protected TextBox nameText = new TextBox();
	protected TextBox nameEngText = new TextBox();
	protected TextBox institutionText = new TextBox();
	protected TextBox repoUrlText = new TextBox();
	protected TextBox repoIconText = new TextBox();
	protected TextBox repoEmailText = new TextBox();
	protected AutoselectedListBox<String> aggregatorSel = new AutoselectedListBox<>("Aggregator");
	protected ListBox platformSel = new ListBox();
	protected TextBox baseUrlText = new TextBox();
	protected AutoselectedListBox<CountryInfo> countrySel = new AutoselectedListBox<>("Repository country");
	protected TextBox lngText = new TextBox();
	protected TextBox latText = new TextBox();
	protected TextBox zoneText = new TextBox();

	public AbstractRepoPage() {
		super();

		nameText.setWidth("400px");
		nameEngText.setWidth("400px");
		institutionText.setWidth("300px");
		repoUrlText.setWidth("300px");
		repoIconText.setWidth("300px");
		repoEmailText.setWidth("300px");
		// Added here rather than in refresh so repeated refreshes do not duplicate them; the blank
		// first entry stands for no platform, and each item's value equals its text, which
		// subclasses send and match on.
		platformSel.addItem("");
		platformSel.addItem("DSpace");
		platformSel.addItem("VTOAI");
		platformSel.addItem("Eprints");
		platformSel.addItem("OPUS");
		platformSel.addItem("Pica-Verbundkatalog");
		platformSel.addItem("ETD");
		platformSel.addItem("edoc");
		platformSel.addItem("Proprietary Software");
		platformSel.addItem("Doks");
		platformSel.addItem("PUMA");
		platformSel.addItem("SFIX");
		platformSel.addItem("DIVA");
		platformSel.addItem("CDSware");
		platformSel.addItem("Fedora");
		platformSel.addItem("MyCore");
		baseUrlText.setWidth("300px");
		lngText.setWidth("60px");
		latText.setWidth("60px");
		zoneText.setWidth("60px");

	}

	@Override
	public void refresh() {

		final String session = CookieSession.getCookie();
		// Removes the previous layout, including any button a subclass appended, before the same
		// widgets are added again.
		clear();
		setWidth("100%");
		add(new HTML("<span style='font-size:16px;'>General Repository Information<br /><br /></span>"));
		nameText.setValue("");
		add(new HTML("Official name"));
		add(nameText);

		nameEngText.setValue("");
		add(new HTML("English Name"));
		add(nameEngText);

		institutionText.setValue("");
		add(new HTML("Repository Institution"));
		add(institutionText);

		repoUrlText.setValue("http://");
		add(new HTML("Repository website"));
		add(repoUrlText);

		repoIconText.setValue("http://");
		add(new HTML("Repository Icon"));
		add(repoIconText);

		repoEmailText.setValue("");
		add(new HTML("Administrator E-Mail"));
		add(repoEmailText);

		GWTStubs.lookupService.listAggregatorsForUser(session, aggregatorSel);
		add(aggregatorSel);

		add(new HTML("<br /><span style='font-size:16px;'>OAI Configuration<br /><br /></span>"));
		platformSel.setSelectedIndex(0);
		add(new HTML("Typology/Software platform"));
		add(platformSel);

		baseUrlText.setValue("http://");
		add(new HTML("OAI Base Url"));
		add(baseUrlText);

		add(new HTML("<br /><span style='font-size:16px;'>Repository Location<br /><br /></span>"));
		// Emptied first because every refresh appends the full country list again.
		countrySel.clear();
		GWTStubs.lookupService.listCountries(new AsyncCallback<List<CountryInfo>>() {
			@Override
			public void onSuccess(final List<CountryInfo> list) {
				for (final CountryInfo c : list) {
					// Each entry shows the country name and carries its code as value, which
					// subclasses submit as the repository country.
					countrySel.addItem(c.getName(), c.getCode());
				}

				countrySel.autoselect();
			}

			@Override
			public void onFailure(final Throwable caught) {
				Window.alert("Error retrieving countries");
			}
		});
		add(countrySel);

		// Coordinates start at 0.0 so they parse as floats on submit unless the user types
		// something that is not a number.
		lngText.setValue("0.0");
		add(new HTML("Longtitude"));
		add(lngText);

		latText.setValue("0.0");
		add(new HTML("Latitude"));
		add(latText);

		zoneText.setValue("0.0");
		add(new HTML("Timezone"));
		add(zoneText);

		add(new HTML("<br />"));
	}

}
