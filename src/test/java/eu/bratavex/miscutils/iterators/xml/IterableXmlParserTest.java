package eu.bratavex.miscutils.iterators.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IterableXmlParserTest {

	@Test
	public void yieldsEveryElementOfTheName() {
		final String xml = "<list><repo id='1'><repo>inner</repo></repo><other/><x:repo xmlns:x='urn:x'>2</x:repo></list>";
		final List<String> res = new ArrayList<String>();
		for (final String s : new IterableXmlParser("repo", new ByteArrayInputStream(xml.getBytes()))) {
			res.add(s);
		}
		assertEquals(2, res.size());
		assertEquals("<repo id=\"1\"><repo>inner</repo></repo>", res.get(0));
		assertEquals("<x:repo xmlns:x=\"urn:x\">2</x:repo>", res.get(1));
	}
}
