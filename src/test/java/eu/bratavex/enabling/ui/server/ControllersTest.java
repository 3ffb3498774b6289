/*
 * Calls the profile viewer and the metadata-formats controller directly, with mock responses and
 * byte-array streams, then inspects what they wrote. The shared repository's profile is fetched
 * both raw and with a named style. The schema of a type is fetched after the default schemas are
 * uploaded, and a status image is decoded with ImageIO.
 */
package eu.bratavex.enabling.ui.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** profile.do (with and without style), schema.do, mdformats_img.do */
public class ControllersTest extends AbstractUiServerTest {

	@Resource
	private ProfileViewer profileViewer;

	@Resource
	private MetadataFormatsController metadataFormats;

	@Test
	public void profileAsXmlAndAsHtml() throws Exception {
		final ByteArrayOutputStream xml = new ByteArrayOutputStream();
		final MockHttpServletResponse response = new MockHttpServletResponse();
		// With null as the style, the test expects application/xml and the profile's own elements
		// unchanged.
		profileViewer.getProfile(response, repo, null, xml);
		assertEquals("application/xml", response.getContentType());
		assertTrue(xml.toString().contains("<OFFICIAL_NAME>Repo One</OFFICIAL_NAME>"));
		final ByteArrayOutputStream html = new ByteArrayOutputStream();
		// With the generic style, each element is expected as a bold name followed by its value.
		profileViewer.getProfile(new MockHttpServletResponse(), repo, "generic", html);
		assertTrue(html.toString().contains("<b>OFFICIAL_NAME</b>: Repo One"));
	}

	@Test
	public void schemaOfAResourceType() throws Exception {
		// Uploads the schemas first so that the schema of MDStoreDSResourceType exists before it
		// is requested.
		registry.uploadDefaultSchemas();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		profileViewer.getProfile(new MockHttpServletResponse(), "MDStoreDSResourceType", out);
		assertTrue(out.toString().contains("RESOURCE_PROFILE"));
	}

	@Test
	public void statusImageHasOnePartPerFormat() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This is the same code that the repository list reports as the shared repository's status
		// image.
		metadataFormats.getImage(new MockHttpServletResponse(), "2oai_dc.1dmf", out);
		assertEquals(96, ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getWidth());
	}
}
