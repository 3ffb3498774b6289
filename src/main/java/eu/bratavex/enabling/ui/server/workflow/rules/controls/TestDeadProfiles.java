/*
 * Verify node that probes every SOAP address listed in service profiles and passes only if all of
 * them answer. The lookup service returns each SOAP PROTOCOL address. For each one, isDead builds
 * an endpoint reference, resolves a BaseService stub and calls identify, treating any exception as
 * a dead service. Dead addresses are gathered into a report that is stored as the verification
 * result.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.controls;

import eu.bratavex.common.rmi.BaseService;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.ServiceResolver;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractVerifyNode;
import eu.bratavex.soap.cxf.StandaloneCxfEndpointReferenceBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class TestDeadProfiles extends AbstractVerifyNode {

	@Resource
	private StandaloneCxfEndpointReferenceBuilder eprBuilder;

	@Resource(name="lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;

	private ServiceResolver serviceResolver;

	private final static Log log = LogFactory.getLog(TestDeadProfiles.class);
	
	private String xquery = "for $x in collection('/db/DRIVER/ServiceResources') return $x//PROTOCOL[@name='SOAP']/@address/string()";


	@Override
	public boolean verifyRule() {

		List<String> zombies = new ArrayList<String>();
		// The Java literal "\\n" is a backslash followed by n, not a newline, so the report
		// contains escaped line breaks.
		String vr = "Dead Profiles:\\n\\n";
		try {
			for (String s : isLookUpLocator.getService().quickSearchProfile(xquery)) {
				if (isDead(s)){
					zombies.add(s);
					vr = vr + s +"\\n";
				}
			}

			// With no dead service the result text is "All Alive"; otherwise it is the header
			// followed by one dead address per entry.
			if (zombies.isEmpty()) setVerificationResult("All Alive");
			else setVerificationResult(vr);

			return zombies.isEmpty();
		} catch (ISLookUpException e) {
			log.error("Error verifying rule",e);
		}
		// A lookup failure is logged and fails the rule without setting any verification result.
		return false;
	}


	/**
	 * Any exception thrown while building, resolving or calling the stub marks the address as
	 * dead.
	 */
	private boolean isDead(String address) {
		try {
			getStub(address).identify();
			log.info("Service "+address+" is alive");
			return false;
		} catch (Exception e) {
			log.info("Service "+address+" is dead");
			return true;
		}
	}

	private BaseService getStub(final String address) {
		// The reference gets only the address and its "?wsdl" location; the other parts are passed
		// as null.
		final W3CEndpointReference epr = eprBuilder.getEndpointReference(address, null, null, address+"?wsdl", null, null);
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
