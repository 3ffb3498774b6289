package eu.bratavex.enabling.tools;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class SplittedQueryExecutorTest {

	public static class Named {

		private final String id;

		private final String name;

		public Named(final String id, final String name) {
			this.id = id;
			this.name = name;
		}
	}

	@Resource
	private ServiceLocator<ISRegistryService> registryLocator;

	@Resource
	private SplittedQueryExecutor splittedQueryExecutor;

	@Test
	public void buildsOneObjectPerSplitResult() throws Exception {
		final String id = registryLocator.getService().registerProfile("<RESOURCE_PROFILE><HEADER><RESOURCE_TYPE value='SplitTestDSResourceType'/>"
				+ "</HEADER><BODY><CONFIGURATION><NAME>Split test</NAME></CONFIGURATION></BODY></RESOURCE_PROFILE>");
		try {
			final Iterator<Named> res = splittedQueryExecutor.query(Named.class, "for $x in collection('/db/DRIVER/SplitTestDSResources') "
					+ "return concat($x//RESOURCE_IDENTIFIER/@value, ':-:', $x//NAME)").iterator();
			final Named named = res.next();
			assertEquals(id, named.id);
			assertEquals("Split test", named.name);
			assertEquals(false, res.hasNext());
		} finally {
			registryLocator.getService().deleteProfile(id);
		}
	}
}
