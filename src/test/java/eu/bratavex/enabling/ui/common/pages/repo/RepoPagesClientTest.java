/*
 * Covers two pages of the repository UI: the processes panel's rows and the repository details
 * page's links. Before each test, each of five service interfaces gets a provider that returns a
 * Mockito mock of its Async interface, so pages can be built without a server. The first test
 * overrides addRowHTML to collect the cells instead of drawing them. The second puts a mock
 * FlexTable into the page by reflection and verifies the cell calls onSuccess makes.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;

import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwtmockito.GwtMockito;
import com.google.gwtmockito.GwtMockitoTestRunner;
import com.google.gwtmockito.fakes.FakeProvider;

import eu.bratavex.enabling.ui.common.beans.ProcessInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryMDStoreInfo;
import eu.bratavex.enabling.ui.common.services.AuthenticationService;
import eu.bratavex.enabling.ui.common.services.IndexService;
import eu.bratavex.enabling.ui.common.services.LookupService;
import eu.bratavex.enabling.ui.common.services.ManagerService;
import eu.bratavex.enabling.ui.common.services.RegistryService;

/** Pages of the GWT client run in the JVM: GwtMockito stubs the widgets and mocks the RPC proxies. */
@RunWith(GwtMockitoTestRunner.class)
public class RepoPagesClientTest {

	/** GWTStubs' proxies: mocks of the async interfaces that take their servlet's URL. */
	@Before
	public void rpcProxies() {
		for (final Class<?> service : Arrays.asList(LookupService.class, RegistryService.class, AuthenticationService.class, IndexService.class,
				ManagerService.class)) {
			GwtMockito.useProviderForType(service, new FakeProvider<Object>() {
				@Override
				public Object getFake(final Class<?> type) {
					try {
						// Finds the Async interface by appending Async to the name. A missing one
						// is rethrown unchecked, since getFake cannot throw checked exceptions.
						return mock(Class.forName(type.getName() + "Async"), withSettings().extraInterfaces(ServiceDefTarget.class));
					} catch (final ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				}
			});
		}
	}

	@Test
	public void processListShowsAWorkflowNameAsText() {
		final List<String> cells = new ArrayList<String>();
		final ProcessInfo p = new ProcessInfo();
		p.setProcessId("p1");
		p.setStatus("COMPLETED");
		p.setCompletionStatus("SUCCESS");
		p.setLastActivity("2024-01-01 10:00:00");
		// A workflow name with markup, which must appear escaped in the fifth cell.
		p.setWorkflowName("<b>harvest</b>");
		new ProcessesPanel() {
			@Override
			public void addRowHTML(final List<String> row) {
				cells.addAll(row);
			}
		}.redraw(Arrays.asList(p));
		assertEquals("&lt;b&gt;harvest&lt;/b&gt;", cells.get(4));
	}

	@Test
	public void detailsLinkToAManagerUrlEscapedAndOnlyWhereThereIsOne() throws Exception {
		final RepoDetailsWithTransformatorPage page = new RepoDetailsWithTransformatorPage("r1");
		final FlexTable info = mock(FlexTable.class);
		// infoTable is private, so reflection puts the mock in its place; every cell call can then
		// be verified.
		final Field field = RepoDetailsWithTransformatorPage.class.getDeclaredField("infoTable");
		field.setAccessible(true);
		field.set(page, info);
		// The harvesting URL contains single quotes, and the transformator URL uses the javascript
		// scheme.
		page.onSuccess(details("http://manager.example.org/harvest?repo='r1'", "javascript:alert(1)"));
		final ArgumentCaptor<String> link = ArgumentCaptor.forClass(String.class);
		verify(info).setHTML(eq(8), eq(1), link.capture());
		// The quotes come out as &#39; and a backlink parameter is appended after &amp;.
		assertTrue(link.getValue(), link.getValue().startsWith("<a href='http://manager.example.org/harvest?repo=&#39;r1&#39;&amp;backlink="));
		// The javascript URL is not used as the target; the transformator cell links to # instead.
		verify(info).setHTML(10, 1, "<a href='#'><b>Link</b></a>");
		// A null harvesting URL and an empty transformator URL each give plain - text in rows 8
		// and 10.
		page.onSuccess(details(null, ""));
		verify(info).setText(8, 1, "-");
		verify(info).setText(10, 1, "-");
	}

	/**
	 * Sets only the two URLs and an empty format list; every other field of the bean is left at
	 * its default.
	 */
	private static RepositoryDetailsInfo details(final String harvestingUrl, final String transformatorUrl) {
		final RepositoryDetailsInfo repo = new RepositoryDetailsInfo();
		repo.setHarvestingURL(harvestingUrl);
		repo.setTransformatorUrl(transformatorUrl);
		repo.setFormats(new ArrayList<RepositoryMDStoreInfo>());
		return repo;
	}
}
