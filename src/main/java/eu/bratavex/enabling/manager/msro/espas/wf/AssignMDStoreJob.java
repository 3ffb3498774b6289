/*
 * Points a CSW profile in the registry at a metadata store. It reads the store id from the token
 * and the CSW id from the process environment. It then builds an XQuery update that rewrites that
 * profile's DATA_SINK and runs it through the registry service. The token always moves on along
 * the default arc, even when the update fails.
 */
package eu.bratavex.enabling.manager.msro.espas.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssignMDStoreJob extends AbstractJobNode  {

	private static final Log log = LogFactory.getLog(AssignMDStoreJob.class);
	
	private ServiceLocator<ISRegistryService> registryLocator;
	
	@Override
	public void execute(final Engine engine, final NodeToken token) {
		final String mdId = token.getEnv().getAttribute("emf_native_id");
		final String cswId=token.getProcess().getEnv().getAttribute("cswId");
		
		String query="for $x in collection('')//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER[@value='"+escapeLiteral(cswId)+"']] return ";
		query+="(update value $x//DATA_SINK  with 'dnet://MDStoreDS/"+escapeLiteral(mdId)+"?type=REFRESH')";
		
		log.info("Executing "+query);
		
		try {
			getRegistryLocator().getService().executeXUpdate(query);
		} catch (ISRegistryException e) {
			log.error("Error assigning md store to csw",e);
		}
		
		
		engine.complete(token, Arc.DEFAULT_ARC);
	}

	// doubles single quotes so the value stays inside its XQuery string literal
	private static String escapeLiteral(final String value) {
		// A null value stays null, which the query concatenation renders as the text null. For
		// example a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}

	public ServiceLocator<ISRegistryService> getRegistryLocator() {
		return registryLocator;
	}

	public void setRegistryLocator(ServiceLocator<ISRegistryService> registryLocator) {
		this.registryLocator = registryLocator;
	}

}
