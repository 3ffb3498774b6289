/*
 * Runs two Spring-configured tests of a workflow whose node posts a job on a service's blackboard.
 * The first registers a text profile and polls the MSRO service until the launched process
 * completes, then checks its name, its success, its final env and the stored message status. The
 * second runs the same graph directly through WorkflowRunner with an action the service rejects,
 * and checks that the process ends on the failure node.
 */
package eu.bratavex.workflow;

import static org.junit.Assert.assertEquals;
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

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.manager.msro.WorkflowRunner;
import eu.bratavex.enabling.manager.msro.rmi.MSROService;
import eu.bratavex.enabling.manager.msro.rmi.ProcessDescription;
import eu.bratavex.enabling.manager.msro.rmi.ProcessDescription.CompletionStatus;
import eu.bratavex.enabling.manager.msro.rmi.ProcessDescription.ProcessStatus;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class BlackboardWorkflowTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private MSROService msro;

	@Test
	public void launcherStartsWorkflowWhoseBlackboardJobTheServiceDoes() throws Exception {
		// The assertions below expect this registration alone to start exactly one blackboardTest
		// process for the returned profile id.
		final String id = context.getBean("isStandIn", ISRegistryService.class).registerProfile("<RESOURCE_PROFILE><HEADER>"
				+ "<RESOURCE_TYPE value='TextDSResourceType'/></HEADER><BODY><CONFIGURATION><TEXT>abc</TEXT></CONFIGURATION></BODY></RESOURCE_PROFILE>");
		List<ProcessDescription> processes = msro.listOrchestrationProcesses(id, 0);
		// Polls at most 200 times, 50 ms apart (about ten seconds), until the first listed process
		// is COMPLETED; on timeout the loop just ends and the assertions below fail.
		for (int i = 0; i < 200 && (processes.isEmpty() || processes.get(0).getStatus() != ProcessStatus.COMPLETED); i++) {
			Thread.sleep(50);
			processes = msro.listOrchestrationProcesses(id, 0);
		}
		assertEquals(1, processes.size());
		assertEquals("blackboardTest", processes.get(0).getWorkflowName());
		assertEquals(CompletionStatus.SUCCESS, processes.get(0).getCompletionStatus());
		// the reply's parameters are in the env the process ended with
		assertTrue(msro.processHtmlMap(processes.get(0).getProcessId()).contains("<td>result</td><td>ABC</td>"));
		// The same isStandIn bean answers lookups, so the blackboard message whose text parameter
		// was abc must show exactly one status, DONE.
		assertEquals(List.of("DONE"), context.getBean("isStandIn", ISLookUpService.class).quickSearchProfile(
				"//MESSAGE[PARAMETER[@name='text']/@value='abc']/ACTION_STATUS/string()"));
	}

	@Test
	public void failedBlackboardJobTakesFailedArc() throws Exception {
		final File definition = new File(getClass().getResource("blackboardTest.xml").toURI());
		// Env attributes are passed as name=value strings; TextService throws for any action but
		// UPPERCASE, so REVERSE makes the job fail.
		final GraphProcess process = WorkflowRunner.run(context, definition, "action=REVERSE", "text=abc");

		assertTrue(process.isComplete());
		final List<NodeToken> tokens = process.getNodeTokens();
		final NodeToken last = tokens.get(tokens.size() - 1);
		assertEquals("failure", last.getNode().getName());
		assertEquals("true", last.getEnv().getAttribute("hasFailed"));
		// Checked with endsWith because only the tail is fixed: it is the message of the exception
		// TextService throws.
		assertTrue(last.getEnv().getAttribute("error").endsWith("failed REVERSE: unknown action REVERSE"));
	}
}
