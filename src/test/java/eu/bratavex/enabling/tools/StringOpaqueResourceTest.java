package eu.bratavex.enabling.tools;

import static org.junit.Assert.assertEquals;

import javax.xml.xpath.XPathFactory;

import org.junit.Test;

public class StringOpaqueResourceTest {

	@Test
	public void givesProfileAsDomForXPath() throws Exception {
		final OpaqueResource res = new StringOpaqueResource("<RESOURCE_PROFILE><BODY><DATA_SINK>dnet://MDStoreDS/m1</DATA_SINK></BODY></RESOURCE_PROFILE>");
		assertEquals("dnet://MDStoreDS/m1", XPathFactory.newInstance().newXPath().evaluate("//DATA_SINK/text()", res.asDom()));
	}
}
