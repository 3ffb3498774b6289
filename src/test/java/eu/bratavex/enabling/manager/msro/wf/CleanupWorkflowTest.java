/*
 * Runs the cleanup graph with hasFailed=true and error=old. It follows the node tokens' envs along
 * the path to done, checking which attributes each token carries.
 */
package eu.bratavex.enabling.manager.msro.wf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.manager.msro.WorkflowRunner;
import eu.bratavex.workflow.AbstractJobNode;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class CleanupWorkflowTest {

	@Autowired
	private ApplicationContext context;

	@Test
	public void cleanupThenEatErrorTakeDefaultArcs() throws Exception {
		final File definition = new File(getClass().getResource("cleanup.xml").toURI());
		final GraphProcess process = WorkflowRunner.run(context, definition, "hasFailed=true", "error=old");

		assertTrue(process.isComplete());
		final List<NodeToken> tokens = process.getNodeTokens();
		// Four tokens are expected; the second is identified by its job node's description.
		assertEquals(4, tokens.size());
		assertEquals("reset the failure flag", ((AbstractJobNode) tokens.get(1).getNode()).getDescription());
		// cleanup sets hasFailed=false on its token; eatError's token inherits it and removes it
		assertEquals("false", tokens.get(1).getEnv().getAttribute("hasFailed"));
		// The third token, eatError, no longer has hasFailed.
		assertNull(tokens.get(2).getEnv().getAttribute("hasFailed"));
		final NodeToken done = tokens.get(3);
		assertEquals("done", done.getNode().getName());
		assertNull(done.getEnv().getAttribute("hasFailed"));
		// done's own env holds no attributes at all, while its full env still reaches the process
		// env.
		assertFalse(done.getEnv().getAttributeNames().iterator().hasNext());
		// the process env keeps what the runner set
		assertEquals("old", done.getFullEnv().getAttribute("error"));
	}
}
