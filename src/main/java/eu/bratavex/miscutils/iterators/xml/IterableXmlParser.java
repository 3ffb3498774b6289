/*
 * Streams a document once and yields each element with a matching local name, namespace ignored,
 * as a serialized string. The iterator reads one match ahead: advance skips events up to a
 * matching start element, and copy writes that element and all its events up to its matching end.
 * A match nested inside another match is consumed by copy and not yielded on its own. The first
 * reader consumes the input stream, so a second call to iterator does not restart the document.
 */
package eu.bratavex.miscutils.iterators.xml;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Streams an XML document and yields every element of the given local name, as an XML string.
 * The stream is read once, while iterating.
 */
public class IterableXmlParser implements Iterable<String> {

	private final String element;

	private final InputStream input;

	public IterableXmlParser(final String element, final InputStream input) {
		this.element = element;
		this.input = input;
	}

	@Override
	public Iterator<String> iterator() {
		try {
			final XMLEventReader reader = XMLInputFactory.newInstance().createXMLEventReader(input);
			return new Iterator<String>() {

				// Filling the look-ahead at construction means the first match is read when
				// iterator() is called, and a parse error there comes out of iterator() as an
				// IllegalStateException.
				private String next = advance();

				@Override
				public boolean hasNext() {
					return next != null;
				}

				@Override
				public String next() {
					if (next == null) throw new NoSuchElementException();
					final String res = next;
					next = advance();
					return res;
				}

				private String advance() {
					try {
						while (reader.hasNext()) {
							final XMLEvent event = reader.nextEvent();
							if (event.isStartElement() && element.equals(event.asStartElement().getName().getLocalPart())) return copy(event);
						}
						return null;
					} catch (final XMLStreamException e) {
						throw new IllegalStateException("cannot parse xml stream", e);
					}
				}

				// copies the element that starts with the given event, up to its end
				private String copy(final XMLEvent start) throws XMLStreamException {
					final StringWriter out = new StringWriter();
					final XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(out);
					writer.add(start);
					// depth counts open elements; for <a><b/></a> it goes 1, 2, 1, 0, and the loop
					// ends after writing the end of a.
					int depth = 1;
					while (depth > 0) {
						final XMLEvent event = reader.nextEvent();
						if (event.isStartElement()) depth++;
						if (event.isEndElement()) depth--;
						writer.add(event);
					}
					writer.close();
					return out.toString();
				}
			};
		} catch (final XMLStreamException e) {
			throw new IllegalStateException("cannot open xml stream", e);
		}
	}
}
