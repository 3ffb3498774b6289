/*
 * Checks ServiceResolver against the SOAP endpoints of the test context. One test resolves the
 * lookup service from its own registered address and expects a missing profile to raise
 * ISLookUpDocumentNotFoundException on the client. The other builds a reference carrying a
 * resource identifier parameter and reads the identifier back.
 */
package eu.bratavex.enabling.tools;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.annotation.Resource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.w3c.dom.Element;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpDocumentNotFoundException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.soap.cxf.StandaloneCxfEndpointReferenceBuilder;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class A2SServiceResolverTest {

	@Resource
	private ServiceLocator<ISLookUpService> lookupLocator;

	@Resource
	private StandaloneCxfEndpointReferenceBuilder eprBuilder;

	@Resource
	private ServiceResolver serviceResolver;

	@Test
	public void resolvesRegisteredLookUpOverSoap() throws Exception {
		// The lookup service's own profile supplies the SOAP address, so the call really goes over
		// SOAP.
		final String address = lookupLocator.getService().getResourceProfileByQuery(
				"collection('/db/DRIVER/ServiceResources/ISLookUpServiceResourceType')//PROTOCOL[@name='SOAP']/@address/string()");
		// The WSDL location is the address with ?wsdl; the other builder arguments are left null.
		final W3CEndpointReference epr = eprBuilder.getEndpointReference(address, null, null, address + "?wsdl", null, null);
		final ISLookUpService lookup = serviceResolver.getService(ISLookUpService.class, epr);
		try {
			lookup.getResourceProfile("no-such-profile");
			// Reached only if the call returned normally, which counts as a failure.
			throw new AssertionError("no exception");
		} catch (final ISLookUpDocumentNotFoundException e) {
			// the exception's type crosses SOAP
		}
	}

	@Test
	public void readsResourceIdentifierOfReference() throws Exception {
		final Element rsId = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
				.createElementNS("http://www.driver.org", "dri:ResourceIdentifier");
		rsId.setTextContent("rs-42");
		final W3CEndpointReference epr = eprBuilder.getEndpointReference("http://127.0.0.1/rs", null, null, null, List.of(rsId), null);
		assertEquals("rs-42", serviceResolver.getResourceIdentifier(epr));
	}
}
