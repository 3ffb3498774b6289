/*
 * Tests the download workflow that DownloadManagerNotificationHandler starts. Each test writes a
 * job, its providers and their requests to the rules database, notifies the handler with the job's
 * profile and waits for the resulting process. It then checks the node the process ended on, the
 * job status and one line for each provider.
 */
package eu.bratavex.enabling.manager.msro.espas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.stubs.HostingNode;
import eu.bratavex.workflow.GraphProcessRegistry;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class DownloadWorkflowTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private GraphProcessRegistry processes;

	private JdbcTemplate db;

	/** A download job whose provider dl<i> has the request requests[i] (its data's URL), and the process its handler made. */
	private GraphProcess download(final String job, final String status, final String... requests) throws Exception {
		// db is set only here, so providers and status work only after download has been called.
		db = new JdbcTemplate(context.getBean("rulesDataSource", DataSource.class));
		// The job's old rows are removed first, so the same job id can be reused across runs.
		for (final String table : new String[] { "downloadjob", "providerjob", "request" }) db.update("delete from download." + table + " where jobid = ?", job);
		db.update("insert into download.downloadjob (jobid, status) values (?, ?)", job, status);
		for (int i = 0; i < requests.length; i++) {
			db.update("delete from dataprovider where namespace = ?", "dl" + i);
			// Each provider dl<i> points at the HostingNode's base address.
			db.update("insert into dataprovider values (?, ?, ?)", "dl" + i, context.getBean(HostingNode.class).getBaseAddress(), "Provider " + i);
			db.update("insert into download.providerjob (jobid, providerid, status) values (?, ?, 'PENDING')", job, "dl" + i);
			db.update("insert into download.request values (?, ?, ?, 'PENDING')", requests[i], job, "dl" + i);
		}
		final DownloadManagerNotificationHandler handler = context.getBean(DownloadManagerNotificationHandler.class);
		// The topic is the handler's prefix plus dm and the job id. dm<job> is also the resource
		// id under which the process is registered.
		handler.notified("s", handler.getTopicPrefix() + "dm" + job, "dm" + job,
				"<RESOURCE_PROFILE><HEADER/><BODY><CONFIGURATION><DOWNLOAD_ID>" + job + "</DOWNLOAD_ID></CONFIGURATION></BODY></RESOURCE_PROFILE>");
		// A canceled job still registers a process, but that process has no tokens and is returned
		// without waiting; any other process is awaited for up to 60 s.
		final GraphProcess process = processes.getProcesses("dm" + job).get(0);
		if (!process.getNodeTokens().isEmpty()) process.awaitCompletion(60000);
		return process;
	}

	private String last(final GraphProcess process) {
		final List<NodeToken> tokens = process.getNodeTokens();
		return tokens.get(tokens.size() - 1).getNode().getName();
	}

	private List<String> providers(final String job) {
		// Gives one line per provider, ordered by provider id (dl0, then dl1): the status, then
		// the download URL, or the status report when there is no URL.
		return db.queryForList("select status || ' ' || coalesce(downloadurl, jobstatusreport) from download.providerjob where jobid = ? order by providerid",
				String.class, job);
	}

	private String status(final String job) {
		return db.queryForObject("select status from download.downloadjob where jobid = ?", String.class, job);
	}

	@Test
	public void twoProvidersFetchTheirDataAndTheJobCompletesWithTheirLinks() throws Exception {
		final GraphProcess process = download("901", "PENDING", getClass().getResource("locations.txt").toString(), getClass().getResource("ontology.rdf").toString());
		assertEquals("done", last(process));
		assertEquals("COMPLETED", status("901"));
		final List<String> links = providers("901");
		// substring(10) drops "COMPLETED " (ten characters), which leaves the directory URL that
		// locations.txt was fetched into.
		assertTrue(new File(new File(new URI(links.get(0).substring(10))), "locations.txt").isFile());
		assertTrue(links.get(1).startsWith("COMPLETED file:") && new File(new File(new URI(links.get(1).substring(10))), "ontology.rdf").isFile());
	}

	@Test
	public void aProviderFailingIsReportedAndFailsTheJob() throws Exception {
		assertEquals("failure", last(download("902", "PENDING", "missing.txt")));
		assertEquals("FAILED", status("902"));
		// A single failing provider is enough to end the process at failure and mark the whole job
		// FAILED.
		assertTrue(providers("902").get(0).startsWith("FAILED Local download provider :dl0 failed"));
		// the local service's report: the request it could not fetch and why
		assertTrue(providers("902").get(0).contains("cannot fetch http://127.0.0.1:18280/missing.txt: java.io.FileNotFoundException"));
	}

	@Test
	public void aCanceledJobIsNotStarted() throws Exception {
		// A job that is already CANCELED when notified gets a process with no tokens, and its
		// status is left as it was.
		assertTrue(download("903", "CANCELED", "missing.txt").getNodeTokens().isEmpty());
		assertEquals("CANCELED", status("903"));
	}
}
