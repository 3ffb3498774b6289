package eu.bratavex.enabling.manager.msro.espas.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.resultset.ResultSetFactory;
import eu.bratavex.workflow.AbstractJobNode;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OntologyReaderJob extends AbstractJobNode {
	
	private List<URL> ontologyUrls=null;
	private Log logger=LogFactory.getLog(this.getClass());
	private ResultSetFactory rsFactory=null;
	@Override
	public void execute(final Engine engine, final NodeToken token) {
		try {
			W3CEndpointReference epr= rsFactory.createResultSet(
					new OntologyRSListener(ontologyUrls));
			logger.debug("Setting dataSource to "+epr.toString());
			token.getFullEnv().setAttribute("dataSource", 
					"dnet://EPR/"+ URIUtil.encodePath(epr.toString()));
			
			
		} catch (IOException e) {
			logger.error("Error reading ontology",e);
		}
		
		
		// Also reached after an IOException, in which case this job does not set dataSource.
		engine.complete(token, Arc.DEFAULT_ARC);
	}
	public List<URL> getOntologyUrls() {
		return ontologyUrls;
	}
	public void setOntologyUrls(List<URL> ontologyUrls) {
		this.ontologyUrls = ontologyUrls;
	}
	
	public ResultSetFactory getRsFactory() {
		return rsFactory;
	}
	public void setRsFactory(ResultSetFactory rsFactory) {
		this.rsFactory = rsFactory;
	}

}
