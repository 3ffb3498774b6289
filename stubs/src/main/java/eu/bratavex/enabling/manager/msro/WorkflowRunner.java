/*
 * Stand-in for the manager service's host (MSRO), part of the manager stand-in: runs one
 * process-definition file in the program's Spring context.
 * Usage: WorkflowRunner <definition.xml> [key=value ...]; -Dworkflow.timeout=<seconds> (default 600).
 */
package eu.bratavex.enabling.manager.msro;

import java.io.File;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;
import com.googlecode.sarasvati.env.Env;

public class WorkflowRunner {

	/** Loads the definition, starts a process with the key=value attributes in its env and waits for it. */
	public static GraphProcess run(final ApplicationContext context, final File definition, final String... attributes)
			throws InterruptedException {
		final Engine engine = context.getBean("engine", Engine.class);
		final GraphProcess process = engine.getFactory().newProcess(engine.getLoader().load(definition));
		for (String attribute : attributes) {
			final int eq = attribute.indexOf('=');
			process.getEnv().setAttribute(attribute.substring(0, eq), attribute.substring(eq + 1));
		}
		engine.startProcess(process);
		process.awaitCompletion(Long.getLong("workflow.timeout", 600) * 1000);
		return process;
	}

	public static void main(final String[] args) throws Exception {
		final String[] attributes = new String[args.length - 1];
		System.arraycopy(args, 1, attributes, 0, attributes.length);
		final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath*:applicationContext-*.xml");
		boolean complete = false;
		try {
			final GraphProcess process = run(context, new File(args[0]), attributes);
			complete = process.isComplete();
			System.out.println("process " + process.getGraph().getName() + ": " + process.getState());
			for (NodeToken token : process.getActiveNodeTokens()) {
				System.out.println("waiting at node " + token.getNode().getName());
			}
			// the env where the process ended: the last token's env over the process env
			final List<NodeToken> tokens = process.getNodeTokens();
			final Env env = tokens.isEmpty() ? process.getEnv() : tokens.get(tokens.size() - 1).getFullEnv();
			for (String name : env.getAttributeNames()) {
				System.out.println(name + "=" + env.getAttribute(name));
			}
		} finally {
			context.close();
		}
		System.exit(complete ? 0 : 1);
	}
}
