/*
 * workflow step that records through managerMap which index serves which mdstore, together with
 * format, layout and interpretation, then completes the token on the default arc.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.manager.msro.ManagerMap;
import eu.bratavex.workflow.AbstractJobNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegisterIndexJob extends AbstractJobNode {

	private static final Log log = LogFactory.getLog(RegisterIndexJob.class);
	
	private ManagerMap managerMap;
	
	@Override
	public void execute(Engine engine, NodeToken token) {
		// mdId is read from the full env, while the index id and its format, layout and
		// interpretation come from the token's own env.
		String mdId = token.getFullEnv().getAttribute("mdId");
		String indexId = token.getEnv().getAttribute("id");
		String format = token.getEnv().getAttribute("format");
		String layout = token.getEnv().getAttribute("layout");
		String interpretation = token.getEnv().getAttribute("interpretation");		
		log.info("registering index " + indexId + " for mdstore " + mdId);
		managerMap.registerIndexForMDStore(mdId, indexId, format, layout, interpretation);
		
		engine.complete(token, Arc.DEFAULT_ARC);
		
	}

	public ManagerMap getManagerMap() {
		return managerMap;
	}

	public void setManagerMap(ManagerMap managerMap) {
		this.managerMap = managerMap;
	}

	
}
