/*
 * Stand-in for the manager service's host (MSRO), part of the manager stand-in: runs one
 * process-definition file in the program's Spring context.
 * Usage: WorkflowRunner <definition.xml> [key=value ...]; -Dworkflow.timeout=<seconds> (default 600).
 * The definition reindexAllRepositories is the graph that ReindexAllWorkflowGenerator generates, as
 * the manager service starts it, over the repositories registered.
 * In a value, {k} is replaced by the value of an earlier attribute k; key=@profile.xml registers
 * the profile file in the information service and gives key its new identifier. As after an
 * import, the process starts once the program has handled the profiles registered: their notices
 * delivered, the processes they started (a harvest of a new harvest profile, the reindex of the
 * store it filled) ended.
 */
package eu.bratavex.enabling.manager.msro;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.Graph;
import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.manager.msro.rmi.MSROService;
import eu.bratavex.enabling.manager.msro.rmi.ProcessDescription;
import eu.bratavex.enabling.manager.msro.wf.ReindexAllWorkflowGenerator;
import eu.bratavex.stubs.is.InformationService;
import eu.bratavex.stubs.msro.ManagerService;
import eu.bratavex.workflow.GraphProcessRegistry;

public class WorkflowRunner {

	/** Loads the definition, starts a process with the key=value attributes in its env and waits for it. */
	public static GraphProcess run(final ApplicationContext context, final File definition, final String... attributes)
			throws Exception {
		final Engine engine = context.getBean("engine", Engine.class);
		final Map<String, String> env = new LinkedHashMap<String, String>();
		final List<String> registered = new ArrayList<String>();
		for (String attribute : attributes) {
			final int eq = attribute.indexOf('=');
			String value = attribute.substring(eq + 1);
			if (value.startsWith("@")) value = "@" + new String(Files.readAllBytes(Paths.get(value.substring(1))), StandardCharsets.UTF_8);
			for (Map.Entry<String, String> e : env.entrySet()) {
				value = value.replace("{" + e.getKey() + "}", e.getValue());
			}
			if (value.startsWith("@")) {
				value = context.getBean("isStandIn", ISRegistryService.class).registerProfile(value.substring(1));
				registered.add(value);
			}
			env.put(attribute.substring(0, eq), value);
		}
		final long timeout = Long.getLong("workflow.timeout", 600) * 1000;
		// until no notice starts another process of the profiles registered (a harvest's store update: cswReindex)
		final InformationService information = context.getBean("isStandIn", InformationService.class);
		final GraphProcessRegistry processes = context.getBean(GraphProcessRegistry.class);
		for (int seen = -1, count = 0; count != seen;) {
			information.awaitAnnounced();
			seen = count;
			count = 0;
			for (String id : registered) {
				for (GraphProcess started : processes.getProcesses(id)) {
					started.awaitCompletion(timeout);
					count++;
				}
			}
		}
		// the graph that ReindexAllWorkflowGenerator makes holds the repositories registered above
		final ReindexAllWorkflowGenerator generator = context.getBean(ReindexAllWorkflowGenerator.class);
		final Graph graph = definition.getPath().equals(generator.getWorkflowName()) ? generator.generateGraph() : engine.getLoader().load(definition);
		final GraphProcess process = engine.getFactory().newProcess(graph);
		for (Map.Entry<String, String> e : env.entrySet()) {
			process.getEnv().setAttribute(e.getKey(), e.getValue());
		}
		engine.startProcess(process);
		process.awaitCompletion(timeout);
		return process;
	}

	public static void main(final String[] args) throws Exception {
		final String[] attributes = new String[args.length - 1];
		System.arraycopy(args, 1, attributes, 0, attributes.length);
		boolean complete = false;
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath*:applicationContext-*.xml")) {
			final GraphProcess process = run(context, new File(args[0]), attributes);
			complete = process.isComplete();
			// the manager service keeps the process the engine started
			for (ProcessDescription d : context.getBean(MSROService.class).listOrchestrationProcesses("", 0)) {
				if (d.getProcessId().equals(process.getId())) {
					System.out.println("process " + d.getWorkflowName() + " " + d.getProcessId() + ": " + d.getStatus() + " " + d.getCompletionStatus());
				}
			}
			for (NodeToken token : process.getActiveNodeTokens()) {
				System.out.println("waiting at node " + token.getNode().getName());
			}
			final Env env = ManagerService.finalEnv(process);
			for (String name : env.getAttributeNames()) {
				System.out.println(name + "=" + env.getAttribute(name));
			}
		} catch (final Exception e) {
			// the stand-ins' threads would keep the JVM running
			e.printStackTrace();
		}
		System.exit(complete ? 0 : 1);
	}
}
