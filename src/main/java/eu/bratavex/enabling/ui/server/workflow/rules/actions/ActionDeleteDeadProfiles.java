/*
 * Corrective action that deletes service profiles whose SOAP endpoint does not answer. It asks the
 * lookup service for every service resource as an "id|address" string. For each address it calls
 * identify on a BaseService stub built from an endpoint reference, and deletes the profile from
 * the registry when that call fails. A lookup error ends the pass; a registry error for one
 * profile is logged and the loop goes on.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.common.rmi.BaseService;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.ISRegistryDocumentNotFoundException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.ServiceResolver;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;
import eu.bratavex.enabling.ui.server.workflow.rules.controls.TestDeadProfiles;
import eu.bratavex.soap.cxf.StandaloneCxfEndpointReferenceBuilder;

import javax.annotation.Resource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class ActionDeleteDeadProfiles extends AbstractActionNode {

	@Resource
	private StandaloneCxfEndpointReferenceBuilder eprBuilder;
	@Resource(name="lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;
	@Resource(name="registryLocator")
	private ServiceLocator<ISRegistryService> isRegistryLocator;
	private static final Log log = LogFactory.getLog(TestDeadProfiles.class);
	
	/**
	 * Each result is the resource identifier and the SOAP address joined by a bar; a profile with
	 * no SOAP protocol yields an empty address.
	 */
	private String xquery = 
		 "for $x in collection('/db/DRIVER/ServiceResources') return " +
		"concat($x//RESOURCE_IDENTIFIER/@value/string(),'|',$x//PROTOCOL[@name='SOAP']/@address/string())";

	private ServiceResolver serviceResolver;
	
	@Override
	protected void performCorrectiveAction() {
		try {
			for (String s : isLookUpLocator.getService().quickSearchProfile(xquery)) {
				String[] arr = s.split("\\|");
				// Results that do not split into exactly two parts, including those with an empty
				// address, are skipped without being probed.
				if (arr.length==2 && isDead(arr[1])) 
					try {
						log.info("Deleting profile "+arr[0]);
						isRegistryLocator.getService().deleteProfile(arr[0]);
					} catch (ISRegistryDocumentNotFoundException e1) {
						log.error("Dead Profile not found", e1);
					} catch (ISRegistryException e1) {
						log.error("Error performing action",e1);
					}
			}
		} catch (ISLookUpException e) {
			log.error("Error performing action", e);
		}
		
		
		
	}

	private boolean isDead(String address) {
		try {
			// Stub creation sits inside the try, so an invalid address counts as dead just like an
			// endpoint that does not respond.
			getStub(address).identify();
			log.info("Service "+address+" is alive");
			return false;
		} catch (Exception e) {
			log.info("Service "+address+" is dead");
			return true;
		}
	}

	private BaseService getStub(String address) {
		// The WSDL location is the address with "?wsdl" appended; the remaining reference fields
		// are left null.
		W3CEndpointReference epr = eprBuilder.getEndpointReference(address, null, null, address + "?wsdl", null, null);
		return serviceResolver.getService(BaseService.class, epr);
	}

	public ServiceResolver getServiceResolver() {
		return serviceResolver;
	}

	@Required
	public void setServiceResolver(ServiceResolver serviceResolver) {
		this.serviceResolver = serviceResolver;
	}

}
