/*
 * Maps a record string to rows. transform applies the stylesheet when there is one, the output is
 * parsed with dom4j, and each ROW element becomes a Row built from its direct COLUMN children.
 * Transform and parse errors reach the caller as IllegalArgumentException naming the record.
 */
package eu.bratavex.data.transform;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.google.common.base.Function;

/**
 * Turns a record into rows: the XSLT (none: the record as it is) gives
 * &lt;ROW key="..." columnFamily="..."&gt;&lt;COLUMN name="..."&gt;value&lt;/COLUMN&gt;...&lt;/ROW&gt;
 * elements anywhere in its output; each is a row whose column values are the UTF-8 bytes of the
 * texts.
 */
public class XsltRowTransformer implements Function<String, List<Row>> {

	/**
	 * Compiled stylesheet, or null to take records as they are; transform draws a new Transformer
	 * from it for each record.
	 */
	private final Templates xslt;

	public XsltRowTransformer(final Templates xslt) {
		this.xslt = xslt;
	}

	@Override
	public List<Row> apply(final String record) {
		try {
			final List<Row> rows = new ArrayList<Row>();
			// "//ROW" matches ROW elements at any depth in document order, so a ROW nested inside
			// another ROW also gives a row of its own.
			for (final Object o : DocumentHelper.parseText(transform(record)).selectNodes("//ROW")) {
				final Element row = (Element) o;
				final List<Column<String, byte[]>> columns = new ArrayList<Column<String, byte[]>>();
				// Only direct COLUMN children count. A missing name, key or columnFamily attribute
				// is stored as null, and "é" as a value gives two bytes in UTF-8.
				for (final Object c : row.elements("COLUMN")) {
					final Element column = (Element) c;
					columns.add(new Column<String, byte[]>(column.attributeValue("name"), column.getText().getBytes(StandardCharsets.UTF_8)));
				}
				rows.add(new Row(row.attributeValue("key"), row.attributeValue("columnFamily"), columns));
			}
			return rows;
		} catch (final DocumentException | TransformerException e) {
			// Unchecked, because Function.apply cannot declare checked exceptions.
			throw new IllegalArgumentException("cannot make rows of " + record, e);
		}
	}

	private String transform(final String record) throws TransformerException {
		// With no stylesheet the record is parsed as it is, so it must already contain ROW
		// elements.
		if (xslt == null) return record;
		final StringWriter res = new StringWriter();
		xslt.newTransformer().transform(new StreamSource(new StringReader(record)), new StreamResult(res));
		return res.toString();
	}
}
