/*
 * Builds the administration UI's menu and turns history tokens into pages. prepareMenu fills three
 * drop-down menus, Repositories, Infrastructure and Manager, and adds a link when a search portal
 * URL is configured; getPage first asks the inherited lookup, then, for a valid session and a
 * token holding '_', builds the page for that id. Tokens without '_' or of an unknown kind keep
 * the inherited page.
 */
package eu.bratavex.enabling.ui.common.main;

import com.google.gwt.user.client.ui.MenuBar;

import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.pages.infra.BlackboardPage;
import eu.bratavex.enabling.ui.common.pages.infra.CleanUpPage;
import eu.bratavex.enabling.ui.common.pages.infra.DataStructuresPage;
import eu.bratavex.enabling.ui.common.pages.infra.ImportPage;
import eu.bratavex.enabling.ui.common.pages.infra.SchemasPage;
import eu.bratavex.enabling.ui.common.pages.infra.ServicesPage;
import eu.bratavex.enabling.ui.common.pages.infra.SingleDataStructurePage;
import eu.bratavex.enabling.ui.common.pages.infra.XqueryPage;
import eu.bratavex.enabling.ui.common.pages.maps.ReposMapPage;
import eu.bratavex.enabling.ui.common.pages.maps.ServiceMapPage;
import eu.bratavex.enabling.ui.common.pages.repo.AddRepoPage;
import eu.bratavex.enabling.ui.common.pages.repo.AggrPage;
import eu.bratavex.enabling.ui.common.pages.repo.AllProcessesPage;
import eu.bratavex.enabling.ui.common.pages.repo.EditRepoPage;
import eu.bratavex.enabling.ui.common.pages.repo.HarvesterPage;
import eu.bratavex.enabling.ui.common.pages.repo.IndexQueryPage;
import eu.bratavex.enabling.ui.common.pages.repo.ManagerRulesPage;
import eu.bratavex.enabling.ui.common.pages.repo.ProcessPage;
import eu.bratavex.enabling.ui.common.pages.repo.RepoDetailsPage;
import eu.bratavex.enabling.ui.common.pages.repo.RepoDetailsWithTransformatorPage;
import eu.bratavex.enabling.ui.common.pages.repo.ReposPage;
import eu.bratavex.enabling.ui.common.pages.repo.RulePage;
import eu.bratavex.enabling.ui.common.pages.repo.TransformatorsPage;
import eu.bratavex.enabling.ui.common.pages.repo.VerifyIndexesPage;
import eu.bratavex.enabling.ui.common.utils.CookieSession;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;

/**
 * Entry point of the administration UI: the menu of its pages, and the pages of the tokens that
 * carry an id ("repodetails_<id>" and the like).
 */
public class GWTMain extends GWTMainGeneric {

	@Override
	protected void prepareMenu() {
		// Each page is wrapped by prepareItem; ReposPage is the only one passed true as the first
		// flag.
		final MenuBar repos = new MenuBar(true);
		repos.addItem(prepareItem(new ReposPage(), true, false));
		repos.addItem(prepareItem(new AddRepoPage(), false, false));
		repos.addItem(prepareItem(new ReposMapPage(), false, false));
		repos.addItem(prepareItem(new AggrPage(), false, false));
		repos.addItem(prepareItem(new HarvesterPage(), false, false));
		repos.addItem(prepareItem(new TransformatorsPage(), false, false));
		repos.addItem(prepareItem(new IndexQueryPage(), false, false));
		repos.addItem(prepareItem(new VerifyIndexesPage(), false, false));
		addItem("Repositories", repos);

		final MenuBar infra = new MenuBar(true);
		infra.addItem(prepareItem(new ServicesPage(), false, false));
		infra.addItem(prepareItem(new ServiceMapPage(), false, false));
		infra.addItem(prepareItem(new SchemasPage(), false, false));
		infra.addItem(prepareItem(new DataStructuresPage(), false, false));
		infra.addItem(prepareItem(new BlackboardPage(), false, false));
		infra.addItem(prepareItem(new XqueryPage(), false, false));
		infra.addItem(prepareItem(new ImportPage(), false, false));
		infra.addItem(prepareItem(new CleanUpPage(), false, false));
		addItem("Infrastructure", infra);

		final MenuBar manager = new MenuBar(true);
		manager.addItem(prepareItem(new AllProcessesPage(), false, false));
		manager.addItem(prepareItem(new ManagerRulesPage(), false, false));
		addItem("Manager", manager);

		// The portal link appears only when the constant is neither null nor empty.
		final String portal = GWTConstants.SEARCH_PORTAL_URL;
		if (portal != null && !portal.isEmpty()) {
			// Added as a top-level item, after the three menus.
			addItem(prepareItem("Search Portal", portal, true));
		}
	}

	/**
	 * Tokens of the form "<kind>_<argument>" are split at the first '_', since ids may hold more;
	 * "reactivaterule_<ruleId>|<action>" reactivates a rule with the given action.
	 */
	@Override
	public GWTPage getPage(final String historyToken) {
		// The inherited result is computed for every token, so it is what every non-matching case
		// returns.
		final GWTPage page = super.getPage(historyToken);
		final int sep = historyToken.indexOf('_');
		// Without a valid session no id page is built, whatever the token.
		if (!CookieSession.isValidSession() || sep < 0) {
			return page;
		}
		// Example: "repodetails_abc_1" gives sep 11, kind "repodetails" and argument "abc_1".
		final String arg = historyToken.substring(sep + 1);
		switch (historyToken.substring(0, sep)) {
		case "repodetails":
			// Which details page is built depends on whether the transformator service is enabled
			// in GWTConstants.
			return GWTConstants.isWithTransformatorService() ? new RepoDetailsWithTransformatorPage(arg) : new RepoDetailsPage(arg);
		case "repoedit":
			return new EditRepoPage(arg);
		case "ds":
			return new SingleDataStructurePage(arg);
		case "showproc":
			return new ProcessPage(arg);
		// execrule and showrule both open RulePage on the id; showrule passes false as a second
		// argument.
		case "execrule":
			return new RulePage(arg);
		case "showrule":
			return new RulePage(arg, false);
		case "reactivaterule":
			// Split at the first '|': "reactivaterule_r1|run|now" gives rule "r1" and action
			// "run|now"; with no '|' the inherited page is returned.
			final int bar = arg.indexOf('|');
			return bar < 0 ? page : new RulePage(arg.substring(0, bar), arg.substring(bar + 1));
		default:
			return page;
		}
	}
}
