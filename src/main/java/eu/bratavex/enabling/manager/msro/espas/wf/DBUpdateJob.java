/*
 * Applies the updates held in the configured Spring Resource to the configured DataSource by
 * delegating to DBUpdatesUtil.executeUpdates, then completes the token on the default arc. Any
 * exception, including one raised while resolving the resource URI for the log line, is logged and
 * swallowed. The workflow therefore advances whether or not the updates ran.
 */
package eu.bratavex.enabling.manager.msro.espas.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.manager.msro.espas.wf.util.DBUpdatesUtil;
import eu.bratavex.workflow.AbstractJobNode;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

public class DBUpdateJob extends AbstractJobNode {
	
	private static final Log log = LogFactory.getLog(DBUpdateJob.class);
	
	private DataSource datasource = null;
	private Resource resource = null;

	@Override
	public void execute(Engine engine, NodeToken token) {
		try {
			log.info("Executing updates from resource: " + resource.getURI());
			DBUpdatesUtil.executeUpdates(datasource, resource);
		} catch (Exception e) {
			log.error("Error executing updates", e);
		}
		engine.complete(token, Arc.DEFAULT_ARC);
	}

	public DataSource getDatasource() {
		return datasource;
	}

	public void setDatasource(DataSource datasource) {
		this.datasource = datasource;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

}
