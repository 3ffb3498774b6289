package eu.bratavex.enabling.manager.msro.espas.wf.dm;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;

/**
 * This class provides different methods for modifying an XML process definition file used for the ESPAS
 * workflow.
 */
public class UpdateProcess {

	private final String originalProcessModel;
	private Logger log = Logger.getLogger(this.getClass());

	private String updatedProcessModel = "";

	public UpdateProcess(Resource originalGraph) throws IOException {
		try (InputStream processStream = originalGraph.getInputStream()) {
			this.originalProcessModel = serializeProcessDefinitionFile(processStream);
		}
		this.updatedProcessModel = this.originalProcessModel;

		log.error("updatedProcessModel: " + this.updatedProcessModel);
	}

	public UpdateProcess(InputStream originalGraph) throws IOException {
		this.originalProcessModel = serializeProcessDefinitionFile(originalGraph);
		this.updatedProcessModel = this.originalProcessModel;

		log.error("updatedProcessModel: " + this.updatedProcessModel);
	}

	public String getUpdatedProcess() {
		return this.updatedProcessModel;
	}

	/**
	 * This method can be used to modify an existing workflow XML definition file by
	 * inserting a number of reapeating download node and arc pairs (which are used to divide
	 * downloading over threads). Each new node (and its corresponding arc) are replicates of
	 * the ones initially provided with this graph.xml definition file (the ones with identifier suffix _1).
	 * During replication the new nodes are assigned with an identifier (different to the _1).
	 * 
	 * @param "numberOfThreads": States how many nodes and arcs should be inserted.
	 */
	public void insertParallelDownloadThreads(int numberOfThreads) {
		// Node copies are cut from the unmodified template, so the arcs inserted first do not
		// change what is copied.
		replicateArc(numberOfThreads);
		replicateNodeThreadNodes(numberOfThreads);
	}

	/**
	 * This method is used to replicate all localDownload nodes that should exist between a joinAll-node and 
	 * the corresponding detonate-node.
	 * @param "numberOfThreads": States how many nodes and arcs should be inserted.
	 */
	private void replicateNodeThreadNodes(int numberOfThreads) {

		// The copied block runs from the first thread's node up to one character before the end
		// marker. If either text is missing, indexOf returns -1 and substring throws.
		int nodeStartIndex = this.originalProcessModel.indexOf("<node name=\"startLocalDownloadJob_1\"");
		int nodeEndIndex = this.originalProcessModel.indexOf("<!-- multi-threaded workflow pattern end -->") - 1;
		String replicationText = this.originalProcessModel.substring(nodeStartIndex, nodeEndIndex);
		// The end marker must occur in the current model, or processParts[1] does not exist. Only
		// the text around its first occurrence is kept.
		String[] processParts = this.updatedProcessModel.split("<!-- multi-threaded workflow pattern end -->");

		String appendedText = "";

		// The for-loop is used for starting each replication one after another
		for (int i = 2; i < numberOfThreads + 2; i++) {
			// Every "_1" in the block is renamed, so the template may use "_1" only as the thread
			// suffix.
			appendedText += replicationText.replaceAll("_1", "_" + i) + "\n";
		}

		this.updatedProcessModel = processParts[0] + "\n<!-- multi-threaded workflow pattern end -->\n" + appendedText + processParts[1];
	}

	/**
	 * This method is used for replicating the arc leading to the first local download node.
	 * @param "numberOfThreads": States how many nodes and arcs should be inserted.
	 */
	private void replicateArc(int numberOfThreads) {
		String replicationText = "<arc to=\"startLocalDownloadJob_1\" />";
		// The first-thread arc must occur in the model, or processParts[1] does not exist and an
		// ArrayIndexOutOfBoundsException is thrown.
		String[] processParts = this.updatedProcessModel.split("<arc to=\"startLocalDownloadJob_1\" />");

		String appendedText = "";

		// The for-loop is used for starting each replication one after another
		for (int i = 2; i < numberOfThreads + 2; i++) {
			appendedText += replicationText.replaceAll("_1", "_" + i) + "\n";
		}

		// The original arc is kept in front of its copies, for example a count of 2 gives arcs to
		// _1, _2 and _3.
		this.updatedProcessModel = processParts[0] + "\n<arc to=\"startLocalDownloadJob_1\" />\n" + appendedText + processParts[1];
	}

	/**
	 * Creates a text representation of an XML process definition file.
	 * 
	 * @param processFileStream contains the data of an XML process definition file.
	 * 
	 * @returns a string representation of processFileStream
	 */
	private String serializeProcessDefinitionFile(InputStream processFileStream) {
		// On a read error this returns null, and both models then hold null.
		String outcome = null;
		StringWriter sw = new StringWriter();
		try {
			IOUtils.copy(processFileStream, sw);
			outcome = sw.toString();
		} catch (Exception e) {
			log.error("Error reading graph template", e);
		}
		return outcome;
	}

}
