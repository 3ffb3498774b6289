/*
 * Tests the HOPE jobs against the mdstore database of the injected MongoClient: HopeEDMTransformer
 * run through ToolRunner, HopeTagJob, and the drop.xml workflow. Records are inserted as documents
 * with id and body fields, and each job writes to another collection. The tests then read bodies
 * back by id and count documents.
 */
package eu.bratavex.enabling.manager.msro.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.googlecode.sarasvati.GraphProcess;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import eu.bratavex.enabling.manager.msro.WorkflowRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class HopeJobsTest {

	/**
	 * du1 is a descriptive unit with the title Strike poster and the theme labour.
	 */
	private static final String DU = "<hopeEntity><persistentID>http://hdl.example/du1</persistentID><descriptiveUnit>"
			+ "<title>Strike poster</title><associatedHopeTheme>labour</associatedHopeTheme></descriptiveUnit></hopeEntity>";

	/**
	 * dr1 is a digital resource that represents du1 and carries the export tag old.
	 */
	private static final String DR = "<hopeEntity><persistentID>http://hdl.example/dr1</persistentID><digitalResource>"
			+ "<represents persistentID=\"http://hdl.example/du1\"/><misc><miscfield><key>exportTag</key><value>old</value>"
			+ "</miscfield></misc></digitalResource></hopeEntity>";

	@Autowired
	private ApplicationContext context;

	@Autowired
	private MongoClient mongoClient;

	/**
	 * Adds each id/body pair and returns the named collection; called with only a name, it just
	 * returns the collection, which is how outputs are read. An odd number of varargs throws
	 * ArrayIndexOutOfBoundsException on the last id.
	 */
	private DBCollection store(final String name, final String... idsAndBodies) {
		final DBCollection collection = mongoClient.getDB("mdstore").getCollection(name);
		for (int i = 0; i < idsAndBodies.length; i += 2) {
			collection.insert(new BasicDBObject("id", idsAndBodies[i]).append("body", idsAndBodies[i + 1]));
		}
		return collection;
	}

	private String body(final String store, final String id) {
		// findOne gives null when no document has that id, and get then throws a
		// NullPointerException.
		return (String) store(store).findOne(new BasicDBObject("id", id)).get("body");
	}

	private int edm(final String input, final String output) throws Exception {
		final String xslt = IOUtils.toString(getClass().getResourceAsStream("hope2edm.xsl"), StandardCharsets.UTF_8);
		// The arguments, in order, are: database, input collection, output collection, the name
		// that appears as edm:dataProvider, the XSLT text of hope2edm.xsl and the server address.
		// The result is the tool's exit code.
		return ToolRunner.run(new HopeEDMTransformer(),
				new String[] { "mdstore", input, output, "repo1", xslt, mongoClient.getAddress().toString() });
	}

	@Test
	public void edmGroupsRecordsByPersistentIdAndTransformsThem() throws Exception {
		// du2 is du1 with its persistent ID changed to local-2.
		store("edmIn", "du1", DU, "dr1", DR, "du2", DU.replace("http://hdl.example/du1", "local-2"));
		assertEquals(0, edm("edmIn", "edmOut"));

		// There is a single output record, stored under du1's persistent ID, with dr1 as its view;
		// du2 produces no record.
		assertEquals(1, store("edmOut").count());
		final String edm = body("edmOut", "http://hdl.example/du1");
		assertTrue(edm, edm.contains("<dc:title>Strike poster</dc:title>"));
		assertTrue(edm, edm.contains("<edm:hasView rdf:resource=\"http://hdl.example/dr1\"/>"));
		assertTrue(edm, edm.contains("<edm:dataProvider>repo1</edm:dataProvider>"));
	}

	@Test
	public void edmReportsAFailedJob() throws Exception {
		store("edmBad", "bad", "<hopeEntity>");
		// An unclosed record makes the job exit with 1.
		assertEquals(1, edm("edmBad", "edmBadOut"));
	}

	@Test
	public void tagJobReplacesThemesAndExportTags() throws Exception {
		// Tag records are named tags_ plus the id of the record they tag, and tags_gone refers to
		// a record that is not in the store.
		store("tagIn", "du1", DU, "dr1", DR, "tags_du1", "<r><tags kind=\"theme\"><t>war</t></tags></r>",
				"tags_dr1", "<r><tags kind=\"exporttag\"><t>europeana</t></tags></r>", "tags_gone", "<r><tags kind=\"theme\"><t>war</t></tags></r>");
		assertTrue(HopeTagJob.run(new Configuration(), "mdstore", "tagIn", "tagOut", mongoClient.getAddress().toString()));

		final String du = body("tagOut", "du1");
		// The theme war replaces labour rather than being added next to it.
		assertTrue(du, du.contains("<associatedHopeTheme>war</associatedHopeTheme>") && !du.contains("labour"));
		final String dr = body("tagOut", "dr1");
		assertTrue(dr, dr.contains("<value>europeana</value>") && !dr.contains("old"));
		// the tags of a record that is not there tag nothing
		assertEquals(2, store("tagOut").count());
	}

	@Test
	public void dropEmptiesTheStoreThatARegisteredHarvestFilled() throws Exception {
		store("md2", "du1", DU);
		// The paths are relative, so the test has to run with the project directory as its working
		// directory.
		final String r = "src/test/resources/eu/bratavex/enabling/manager/msro/";
		final GraphProcess process = WorkflowRunner.run(context, new File(getClass().getResource("drop.xml").toURI()), "mdId=@" + r + "wf/profiles/mdstore.xml",
				"url=file:" + r + "espas/csw.xml", "store={mdId}", "csw=@" + r + "espas/profiles/csw.xml", "harvest=@" + r + "espas/profiles/harvest.xml",
				"mdstoreSink={mdId}");
		assertTrue(process.isComplete());
		// The store named by the env's mdId is empty after the drop, while md2 keeps its record.
		assertEquals(0, store(process.getEnv().getAttribute("mdId")).count());
		assertEquals(1, store("md2").count());
	}
}
