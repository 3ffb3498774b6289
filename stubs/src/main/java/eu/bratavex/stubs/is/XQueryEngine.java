/* Part of the information service stand-in: XQuery on Saxon-HE, with the XML database's query forms. */
package eu.bratavex.stubs.is;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.resource.XmlResource;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.TreeModel;

/**
 * Part of the information service stand-in: runs the XQueries the program sends, with Saxon-HE,
 * over the profiles (mutable linked trees) that a collection function hands out by path. The
 * forms that Saxon does not accept as written are rewritten first: fn:contains with sequences
 * (any pair matches), paths starting with "/" where there is no context item (the whole
 * database), and the XML-database update statements (update value/replace/remove, and
 * dnet:deleteDocument of the module dnet.xqm), which become calls that record the updates.
 */
public class XQueryEngine {

	public static final String DB = "/db/DRIVER";

	private static final String NS = "http://namespace.bratavex.eu/stubs/is";

	private static final Pattern UPDATE = Pattern.compile("(?<![\\w$:-])update\\s+(value|replace|remove)\\s");

	private static final Pattern CONTAINS = Pattern.compile("(?<![\\w$:-])contains\\(");

	private static final Pattern WORD = Pattern.compile("[\\w$:.-]+$");

	private static final List<String> KEYWORDS = List.of("return", "in", "where", "satisfies", "then", "else", "and", "or");

	/** One update a query asked for: what, on which nodes, with what. */
	public static class Update {

		public final String kind;

		public final List<NodeInfo> targets = new ArrayList<NodeInfo>();

		public final XdmValue value;

		Update(final String kind, final XdmValue targets, final XdmValue value) {
			this.kind = kind;
			for (final XdmItem item : targets) {
				this.targets.add(((XdmNode) item).getUnderlyingNode());
			}
			this.value = value;
		}
	}

	private final Processor processor = new Processor(false);

	private final Function<String, List<NodeInfo>> collections;

	private List<Update> updates;

	/**
	 * @param collections
	 *            gives the documents of a collection path and of all the paths below it
	 */
	public XQueryEngine(final Function<String, List<NodeInfo>> collections) {
		this.collections = collections;
		processor.getUnderlyingConfiguration().setCollectionFinder((context, uri) -> collection(uri));
		final SequenceType nodes = SequenceType.makeSequenceType(ItemType.ANY_NODE, OccurrenceIndicator.ZERO_OR_MORE);
		final SequenceType items = SequenceType.makeSequenceType(ItemType.ANY_ITEM, OccurrenceIndicator.ZERO_OR_MORE);
		final SequenceType strings = SequenceType.makeSequenceType(ItemType.STRING, OccurrenceIndicator.ZERO_OR_MORE);
		register("contains", SequenceType.makeSequenceType(ItemType.BOOLEAN, OccurrenceIndicator.ONE), args -> {
			for (final XdmItem a : orEmptyString(args[0])) {
				for (final XdmItem b : orEmptyString(args[1])) {
					if (a.getStringValue().contains(b.getStringValue())) return new XdmAtomicValue(true);
				}
			}
			return new XdmAtomicValue(false);
		}, strings, strings);
		for (final String kind : List.of("value", "replace")) {
			register(kind, null, args -> record(new Update(kind, args[0], args[1])), nodes, items);
		}
		for (final String kind : List.of("remove", "delete")) {
			register(kind, null, args -> record(new Update(kind, args[0], null)), nodes);
		}
	}

	public XdmNode parse(final String xml, final String systemId) throws SaxonApiException {
		final DocumentBuilder builder = processor.newDocumentBuilder();
		builder.setTreeModel(TreeModel.LINKED_TREE);
		final StreamSource source = new StreamSource(new StringReader(xml), systemId);
		return builder.build(source);
	}

	/**
	 * @return every item of the result: nodes as XML (attributes and text as their value), atomic
	 *         values as text
	 */
	public List<String> query(final String xquery) throws SaxonApiException {
		final List<String> res = new ArrayList<String>();
		for (final XdmItem item : run(rewrite(xquery))) {
			if (item instanceof XdmNode && ((XdmNode) item).getNodeKind() != XdmNodeKind.ATTRIBUTE
					&& ((XdmNode) item).getNodeKind() != XdmNodeKind.TEXT) {
				res.add(serialize((XdmNode) item));
			} else {
				res.add(item.getStringValue());
			}
		}
		return res;
	}

	/**
	 * @return the updates the query asks for, in order; nothing is changed yet
	 */
	public List<Update> queryUpdates(final String xquery) throws SaxonApiException {
		updates = new ArrayList<Update>();
		try {
			run(rewrite(rewriteUpdates(xquery)));
			return updates;
		} finally {
			updates = null;
		}
	}

	public String serialize(final XdmNode node) throws SaxonApiException {
		final Serializer serializer = processor.newSerializer();
		serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
		return serializer.serializeNodeToString(node);
	}

	private XdmValue run(final String xquery) throws SaxonApiException {
		final XQueryCompiler compiler = processor.newXQueryCompiler();
		compiler.setBaseURI(URI.create("http://localhost/"));
		compiler.declareNamespace("stub", NS);
		compiler.setModuleURIResolver((module, base, locations) -> {
			final StreamSource[] res = new StreamSource[locations.length];
			for (int i = 0; i < locations.length; i++) {
				final String path = locations[i].replaceFirst("^resource:", "");
				final InputStream in = getClass().getClassLoader().getResourceAsStream(path);
				if (in == null) throw new XPathException("no module " + locations[i]);
				res[i] = new StreamSource(in, locations[i]);
			}
			return res;
		});
		return compiler.compile(xquery).load().evaluate();
	}

	private ResourceCollection collection(final String uri) {
		final String path = URI.create(uri).getPath().replaceFirst("/+$", "");
		final List<NodeInfo> docs = collections.apply(path);
		return new ResourceCollection() {

			@Override
			public String getCollectionURI() {
				return uri;
			}

			@Override
			public Iterator<String> getResourceURIs(final net.sf.saxon.expr.XPathContext context) {
				return docs.stream().map(NodeInfo::getSystemId).iterator();
			}

			@Override
			public Iterator<XmlResource> getResources(final net.sf.saxon.expr.XPathContext context) {
				return docs.stream().map(XmlResource::new).iterator();
			}

			@Override
			public boolean isStable(final net.sf.saxon.expr.XPathContext context) {
				return true;
			}
		};
	}

	private XdmValue record(final Update update) throws SaxonApiException {
		if (updates == null) throw new SaxonApiException("updates are only run by the registry");
		updates.add(update);
		return XdmEmptySequence.getInstance();
	}

	private static XdmValue orEmptyString(final XdmValue value) {
		return value.size() == 0 ? new XdmAtomicValue("") : value;
	}

	private interface Body {

		XdmValue call(XdmValue[] args) throws SaxonApiException;
	}

	private void register(final String name, final SequenceType result, final Body body, final SequenceType... args) {
		processor.registerExtensionFunction(new ExtensionFunction() {

			@Override
			public QName getName() {
				return new QName(NS, name);
			}

			@Override
			public SequenceType getResultType() {
				return result != null ? result : SequenceType.makeSequenceType(ItemType.BOOLEAN, OccurrenceIndicator.ZERO_OR_ONE);
			}

			@Override
			public SequenceType[] getArgumentTypes() {
				return args;
			}

			@Override
			public XdmValue call(final XdmValue[] arguments) throws SaxonApiException {
				return body.call(arguments);
			}
		});
	}

	/**
	 * Calls the stand-in's contains; gives every path that starts with "/" the whole database as
	 * its root, as the XML database does, also inside a predicate (e.g. "[.//RESOURCE_URI/@value =
	 * //RESOURCE_PROFILE[...]//RESOURCE_URI/@value]" compares with another profile).
	 */
	static String rewrite(final String xquery) {
		final String q = CONTAINS.matcher(xquery).replaceAll("stub:contains(");
		final StringBuilder out = new StringBuilder();
		char quote = 0;
		for (int i = 0; i < q.length(); i++) {
			final char c = q.charAt(i);
			if (quote != 0) {
				if (c == quote) quote = 0;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '/' && startsExpression(out)) {
				out.append("collection('").append(DB).append("')");
			}
			out.append(c);
		}
		return out.toString();
	}

	private static boolean startsExpression(final CharSequence before) {
		final String s = before.toString().trim();
		if (s.isEmpty() || "(,{=".indexOf(s.charAt(s.length() - 1)) >= 0) return true;
		final Matcher word = WORD.matcher(s);
		return word.find() && KEYWORDS.contains(word.group());
	}

	/**
	 * "update value A with B", "update replace A with B", "update remove A" become
	 * stub:value(A, B), stub:replace(A, B), stub:remove(A).
	 */
	static String rewriteUpdates(final String xquery) {
		String q = xquery;
		for (Matcher m = UPDATE.matcher(q); m.find(); m = UPDATE.matcher(q)) {
			final String kind = m.group(1);
			final int aEnd = end(q, m.end(), !kind.equals("remove"));
			String call = "stub:" + kind + "(" + q.substring(m.end(), aEnd);
			int rest = aEnd;
			if (!kind.equals("remove")) {
				rest = end(q, aEnd + "with".length(), false);
				call += ", " + q.substring(aEnd + "with".length(), rest);
			}
			q = q.substring(0, m.start()) + call + ")" + q.substring(rest);
		}
		return q;
	}

	// end of the expression starting at from: a comma or closing bracket of the enclosing
	// expression, the end of the query, or (if atWith) the keyword "with"
	private static int end(final String q, final int from, final boolean atWith) {
		int depth = 0;
		char quote = 0;
		for (int i = from; i < q.length(); i++) {
			final char c = q.charAt(i);
			if (quote != 0) {
				if (c == quote) quote = 0;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if ("([{".indexOf(c) >= 0) {
				depth++;
			} else if (")]}".indexOf(c) >= 0) {
				if (depth-- == 0) return i;
			} else if (depth == 0 && (c == ',' || atWith && q.startsWith("with", i) && Character.isWhitespace(q.charAt(i - 1))
					&& i + 4 < q.length() && Character.isWhitespace(q.charAt(i + 4)))) {
				return i;
			}
		}
		return q.length();
	}
}
