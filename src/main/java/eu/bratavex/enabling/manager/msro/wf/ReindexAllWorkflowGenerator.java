/*
 * generates and loads a Sarasvati process that reindexes every repository in turn.
 * getAllRepositories lists repositories oldest first, optionally cut to limit.
 * generateWorkflowSource writes one check node and one feed node per repository, chained so that
 * each check either leads to its feed or skips ahead. generateGraph writes that XML to a temporary
 * file, loads it into the engine and returns the latest graph under workflowName.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.google.common.collect.Lists;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.Graph;
import com.googlecode.sarasvati.load.SarasvatiLoadException;
import com.googlecode.sarasvati.xml.XmlLoader;
import com.googlecode.sarasvati.xml.XmlProcessDefinition;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.SplittedQueryExecutor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.annotation.Resource;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class ReindexAllWorkflowGenerator {

	/**
	 * id and official name of one repository, used to fill the custom section of its check and
	 * feed nodes.
	 */
	public static class RepoDesc {
		private String id;
		private String name;
		public RepoDesc(String id, String name) {
			this.id = id;
			this.name = name;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		
	}

	private static final Log log = LogFactory.getLog(ReindexAllWorkflowGenerator.class);
	
	private ServiceLocator<ISLookUpService> lookupLocator;
	
	@Resource
	private transient Engine engine;
	
	private String workflowName = "reindexAllRepositories";
	
	@Resource
	private SplittedQueryExecutor splittedQueryExecutor;

	/**
	 * maximum number of repositories to include, expected to be zero or positive; 0 means all of
	 * them.
	 */
	private int limit = 0;
	
	public Graph generateGraph() throws JAXBException, SarasvatiLoadException {
		XmlLoader xmlLoader = new XmlLoader();
		File file = null;
		try {
			// XmlLoader.translate reads a File, so the generated source is written to a temporary
			// file first, deleted once read.
			file = File.createTempFile("sara", "wf");
			// the definition is named workflowName, which is what lets getLatestGraph below find
			// the definition just loaded.
			String wfs = generateWorkflowSource(workflowName, getAllRepositories());

			FileWriter fw = new FileWriter(file);
			fw.write(wfs);
			fw.close();
			XmlProcessDefinition xmlDef = xmlLoader.translate(file);
			engine.getLoader().loadDefinition(xmlDef);
			
			return engine.getRepository().getLatestGraph(workflowName);
			
		} catch (IOException e) {
			// file writing and reading errors are rethrown unchecked; JAXB and Sarasvati load
			// errors propagate as declared.
			throw new IllegalStateException(e);
		} finally {
			// the temporary file is removed whether loading succeeded or failed.
			if (file != null) {
				file.delete();
			}
		}
	}

	public Iterable<RepoDesc> getAllRepositories() {
		// repositories come back ordered by creation date, each as its identifier and official
		// name joined by :-:, and splittedQueryExecutor turns each into a RepoDesc.
		String query = "for $x in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')/RESOURCE_PROFILE " +
				"order by xs:dateTime($x//DATE_OF_CREATION/@value/string()) " +
				"return concat($x//RESOURCE_IDENTIFIER/@value/string(), ':-:', $x//OFFICIAL_NAME)";
		Iterable<RepoDesc> res = splittedQueryExecutor.query(RepoDesc.class, query);
		
		if (limit == 0) return res;
		else {
			ArrayList<RepoDesc> tmp = Lists.newArrayList(res);
			// for example limit 2 with five repositories keeps the two oldest, and limit 10 with
			// three keeps all three.
			return tmp.subList(0, Math.min(tmp.size(), limit));
		}
		
	}

	/**
	 * wraps the generated nodes between a start node arcing to check_0 and a terminal success
	 * node.
	 */
	public String generateWorkflowSource(String wfName, Iterable<RepoDesc> repositories) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("<process-definition name=\"" + wfName + "\" xmlns=\"http://sarasvati.googlecode.com/ProcessDefinition\">\n");
		builder.append(" <node name=\"start\" isStart=\"true\">\n");
		builder.append("  <arc to=\"check_0\" />\n");
		builder.append(" </node>\n");
		
		generateWorkflowBody(builder, repositories);
		
		builder.append(" <node name=\"success\" type=\"Success\"/>\n");
		
		builder.append("</process-definition>\n");
		
		log.warn(builder.toString());
		return builder.toString();
	}

	/**
	 * with two repositories the chain runs check_0 to feed_0 to check_1 to feed_1 to check_2 to
	 * success, and check_0 and check_1 also have a skip arc to the next check. With none, check_0
	 * is the untyped closing node, so start goes straight to success.
	 */
	public void generateWorkflowBody(StringBuilder builder, Iterable<RepoDesc> repositories) {
		int current = 0;
		for (RepoDesc r : repositories) {
			builder.append(" <node name=\"check_" + current + "\" type=\"CheckRepositoryReindexJob\">\n");
			builder.append("  <arc to=\"feed_" + current + "\" />\n");
			// named arc skip lets a check node bypass its feed and go to the next check; its
			// target is always generated, since the closing node takes the next number.
			builder.append("  <arc name=\"skip\" to=\"check_" + (current + 1) + "\" />\n");
			builder.append("  <custom>\n");
			builder.append("    <repositoryId>" + escapeXml(r.getId()) + "</repositoryId>\n");
			builder.append("    <repositoryName>" + escapeXml(r.getName()) + "</repositoryName>\n");
			builder.append("  </custom>\n");
			builder.append(" </node>\n");
			builder.append(" <node name=\"feed_" + current + "\" type=\"RepositoryReindexJob\">\n");
			builder.append("  <arc to=\"check_" + (current + 1) + "\" />\n");		
			builder.append("  <custom>\n");
			builder.append("    <repositoryId>" + escapeXml(r.getId()) + "</repositoryId>\n");
			builder.append("    <repositoryName>" + escapeXml(r.getName()) + "</repositoryName>\n");
			builder.append("  </custom>\n");
			builder.append(" </node>\n");
			current++;
		}
		// untyped closing node whose number is the repository count, so it is the target of the
		// last feed and skip arcs.
		builder.append(" <node name=\"check_" + current + "\">\n");
		builder.append("  <arc to=\"success\" />\n");
		builder.append(" </node>\n");
	}

	// escapes markup characters so repository values remain well-formed element text
	private static String escapeXml(String value) {
		if (value == null) return value;
		// & is replaced first, so the ampersands produced by the later replacements are not
		// escaped twice; A&B <x> becomes A&amp;B &lt;x&gt;. Quotes are left alone, which suffices
		// for element text.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	
	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	@Required
	public void setLookupLocator(ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public SplittedQueryExecutor getSplittedQueryExecutor() {
		return splittedQueryExecutor;
	}

	public void setSplittedQueryExecutor(SplittedQueryExecutor splittedQueryExecutor) {
		this.splittedQueryExecutor = splittedQueryExecutor;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
	
}
