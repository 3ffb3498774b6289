/*
 * Runs the thumbnails workflow graph on real files and checks what it writes under
 * target/thumbnails. It also checks that a list the node cannot read leaves none of the node's
 * threads running. The first test writes a three-row SQL query of input and thumbnail URLs, points
 * a copy of the graph at it and runs the graph through WorkflowRunner. The second test redirects
 * one arc of the graph from the list node to the items node and hands the node a result set
 * through the dataSource attribute. It then starts the process in its own thread group. Both tests
 * copy the thumbnails.xml resource into the JUnit temporary folder and patch it there.
 */
package eu.bratavex.enabling.manager.msro.hope.thumbnails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.GraphProcess;

import eu.bratavex.enabling.manager.msro.WorkflowRunner;
import eu.bratavex.enabling.resultset.ResultSetFactory;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class ThumbnailsTest {

	@Autowired
	private ApplicationContext context;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void thumbnailsOfTheImagesThatCanBeFetched() throws Exception {
		// A readable 200 by 100 RGB PNG; its thumbnail, a.png, is expected to come out 40 by 30.
		final File image = folder.newFile("in.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", image);
		final File dir = new File("target/thumbnails");
		// Emptying the output directory first keeps files from an earlier run from satisfying or
		// breaking the existence checks below.
		FileUtils.deleteDirectory(dir);
		dir.mkdirs();
		// the list: a query of the user's (the graph's file:images.sql, here a file of the test)
		final File sql = folder.newFile("images.sql"), graph = folder.newFile("thumbnails.xml");
		// Three rows: the readable image goes to a.png, a file URI that does not exist goes to
		// b.png, and an empty file created as text.png goes to c.png.
		Files.writeString(sql.toPath(), "SELECT '" + image.toURI() + "', 'http://127.0.0.1/thumbs/a.png' UNION ALL SELECT '"
				+ new File(folder.getRoot(), "missing.png").toURI() + "', 'http://127.0.0.1/thumbs/b.png' UNION ALL SELECT '"
				+ folder.newFile("text.png").toURI() + "', 'http://127.0.0.1/thumbs/c.png'");
		// The copied graph has its file:images.sql reference replaced by the URI of the query
		// written above.
		Files.writeString(graph.toPath(), Files.readString(new File(getClass().getResource("thumbnails.xml").toURI()).toPath()).replace("file:images.sql",
				sql.toURI().toString()));
		final GraphProcess process = WorkflowRunner.run(context, graph);
		assertTrue(process.isComplete());

		// The fifth node token is the end node, so the process reached done even though two of the
		// three items cannot be converted.
		assertEquals("done", process.getNodeTokens().get(4).getNode().getName());
		final BufferedImage thumbnail = ImageIO.read(new File(dir, "a.png"));
		assertEquals(40, thumbnail.getWidth());
		assertEquals(30, thumbnail.getHeight());
		// An input that does not exist produces no thumbnail.
		assertFalse(new File(dir, "b.png").exists());
		// the picture that convert cannot read leaves no empty thumbnail that a later run would keep
		assertFalse(new File(dir, "c.png").exists());
	}

	@Test
	public void aListItemThatCannotBeReadLeavesNoThreadOfTheNode() throws Exception {
		// Both items are bad: the first names a file that does not exist, and the second is not
		// JSON at all.
		final W3CEndpointReference list = context.getBean("resultSetFactory", ResultSetFactory.class).createResultSet(
				List.of("{\"inputURL\": \"file:/nothere.png\", \"thumbnailURL\": \"http://127.0.0.1/thumbs/d.png\"}", "not json"));
		final File graph = folder.newFile("thumbnails.xml");
		Files.writeString(graph.toPath(), Files.readString(new File(getClass().getResource("thumbnails.xml").toURI()).toPath()).replace("<arc to=\"list\" />",
				"<arc to=\"items\" />"));
		final Engine engine = context.getBean("engine", Engine.class);
		final GraphProcess process = engine.getFactory().newProcess(engine.getLoader().load(graph));
		// The node reads its list from a dnet EPR URL made of the result set's reference,
		// path-encoded so it can sit in one attribute.
		process.getEnv().setAttribute("dataSource", "dnet://EPR/" + URIUtil.encodePath(list.toString()));
		// the node's pool threads are made in the group of the thread that runs the node
		final ThreadGroup group = new ThreadGroup("thumbnails");
		final Thread run = new Thread(group, () -> engine.startProcess(process));
		run.start();
		run.join();
		// Waits at most 100 times 50 ms, about 5 s, because pool threads can still be ending after
		// the starting thread has joined.
		for (int i = 0; i < 100 && group.activeCount() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, group.activeCount());
	}
}
