/*
 * Builds concept records from scratch each time iterator is called. It reads every URL, flattens
 * each SKOS Concept into a concept element, and adds it to a tree under its broader id. It then
 * walks the tree breadth first and serializes each record. Each iteration therefore rereads all
 * the ontologies, and a URL that cannot be read aborts the whole iteration with
 * IllegalStateException.
 */
package eu.bratavex.enabling.manager.msro.espas.wf;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import eu.bratavex.enabling.manager.msro.espas.wf.util.Resource;
import eu.bratavex.enabling.manager.msro.espas.wf.util.Tree;
import eu.bratavex.enabling.manager.msro.espas.wf.util.Tree.TraversalOrder;

/**
 * The records of a result set over the ontologies (SKOS in RDF/XML) read from the URLs when the
 * result set is first read: one &lt;concept&gt; (id = rdf:about, broader, prefLabel, scheme) per
 * skos:Concept, broader concepts before narrower ones (breadth first over the skos:broader tree).
 */
public class OntologyRSListener implements Iterable<String> {

	private static final Log log = LogFactory.getLog(OntologyRSListener.class);

	/**
	 * Matches an attribute by local name whatever its prefix; "about" gives
	 * @*[local-name()='about'], which matches rdf:about.
	 */
	private static final String ATTR = "@*[local-name()='%s']";

	private final List<URL> ontologyUrls;

	public OntologyRSListener(final List<URL> ontologyUrls) {
		this.ontologyUrls = ontologyUrls;
	}

	@Override
	public Iterator<String> iterator() {
		final Tree<Concept> tree = new Tree<Concept>();
		for (final URL url : ontologyUrls) {
			try {
				final SAXReader reader = new SAXReader();
				// Documents that declare a DOCTYPE fail to read. A SAXException thrown by
				// setFeature is caught together with the read errors.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				for (final Object o : reader.read(url).selectNodes("//*[local-name()='Concept']")) {
					final Element c = (Element) o;
					final Element record = DocumentHelper.createElement("concept");
					record.addElement("id").setText(c.valueOf(String.format(ATTR, "about")));
					// valueOf takes the first matching node, so only the first broader resource is
					// kept; a concept with no broader gets empty text.
					record.addElement("broader").setText(c.valueOf("*[local-name()='broader']/" + String.format(ATTR, "resource")));
					// Only the first prefLabel is kept, trimmed, even when there are several, for
					// example one per language.
					record.addElement("label").setText(c.valueOf("*[local-name()='prefLabel']").trim());
					record.addElement("scheme").setText(c.valueOf("*[local-name()='inScheme']/" + String.format(ATTR, "resource")));
					// The concept is filed under its broader id as parent, and getId below
					// supplies its own id to the tree.
					tree.addElement(record.elementText("broader"), new Concept(record));
				}
			} catch (final DocumentException | org.xml.sax.SAXException e) {
				throw new IllegalStateException("cannot read ontology " + url, e);
			}
		}
		final List<String> records = new ArrayList<String>();
		// Breadth-first order puts broader concepts before narrower ones. The records are copied
		// into a list, so the returned iterator runs over that snapshot.
		for (final Concept c : tree.traverse(TraversalOrder.BREADTH_FIRST_TRAVERSAL)) {
			records.add(c.record.asXML());
		}
		log.info("read " + records.size() + " concepts from " + ontologyUrls);
		return records.iterator();
	}

	/**
	 * Lets the tree see a concept record through Resource, with the record's id text as its id.
	 */
	private static class Concept implements Resource {

		private final Element record;

		Concept(final Element record) {
			this.record = record;
		}

		@Override
		public String getId() {
			// The rdf:about value stored in the id element when the record was built.
			return record.elementText("id");
		}
	}
}
