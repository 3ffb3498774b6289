package eu.bratavex.enabling.manager.msro.hope.thumbnails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.google.gson.Gson;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.stubs.resultset.ResultSetServiceImpl;
import eu.bratavex.workflow.AbstractJobNode;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class ThumbnailsTest {

	/** Test node: gives its token the process's result set of thumbnail items, as the node listing the images would. */
	public static class DownloadListJobNode extends AbstractJobNode {

		@Override
		public void execute(final Engine engine, final NodeToken token) {
			token.getEnv().setTransientAttribute("downloadListEpr", token.getProcess().getEnv().getTransientAttribute("downloadListEpr"));
			super.execute(engine, token);
		}
	}

	@Autowired
	private ApplicationContext context;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void thumbnailsOfTheImagesThatCanBeFetched() throws Exception {
		final File image = folder.newFile("in.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", image);
		final File dir = new File("target/thumbnails");
		FileUtils.deleteDirectory(dir);
		dir.mkdirs();
		final Gson gson = new Gson();
		final Engine engine = context.getBean(Engine.class);
		final GraphProcess process = engine.getFactory().newProcess(engine.getLoader().load(new File(getClass().getResource("thumbnails.xml").toURI())));
		process.getEnv().setTransientAttribute("downloadListEpr", context.getBean(ResultSetServiceImpl.class).register(List.of(
				gson.toJson(new ThumbnailInfo(image.toURI().toString(), "http://127.0.0.1/thumbs/a.png")),
				gson.toJson(new ThumbnailInfo(new File(folder.getRoot(), "missing.png").toURI().toString(), "http://127.0.0.1/thumbs/b.png")))));
		engine.startProcess(process);
		assertTrue(process.awaitCompletion(60000));

		assertEquals("done", process.getNodeTokens().get(2).getNode().getName());
		final BufferedImage thumbnail = ImageIO.read(new File(dir, "a.png"));
		assertEquals(40, thumbnail.getWidth());
		assertEquals(30, thumbnail.getHeight());
		assertFalse(new File(dir, "b.png").exists());
	}
}
