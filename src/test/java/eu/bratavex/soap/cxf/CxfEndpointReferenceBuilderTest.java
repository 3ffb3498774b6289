package eu.bratavex.soap.cxf;

import static org.junit.Assert.assertEquals;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.junit.Test;

import eu.bratavex.common.rmi.BaseService;

public class CxfEndpointReferenceBuilderTest {

	@WebService(endpointInterface = "eu.bratavex.common.rmi.BaseService")
	public static class Identified implements BaseService {

		@Override
		public String identify() {
			return "test";
		}
	}

	@Test
	public void givesAddressOfPublishedEndpoint() {
		final String address = "http://127.0.0.1:" + System.getProperty("stubs.port", "18280") + "/cxfBuilderTest";
		final Endpoint endpoint = Endpoint.publish(address, new Identified());
		try {
			assertEquals(address, new CxfEndpointReferenceBuilder().getAddress(endpoint));
		} finally {
			endpoint.stop();
		}
	}
}
