package eu.bratavex.stubs.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Part of the index service stand-in: a CQL query (boolean AND, OR, NOT and parentheses over
 * clauses "index relation term" or bare terms; relations =, ==, exact, all, any, adj, &lt;&gt;,
 * &lt;, &gt;, &lt;=, &gt;=; * as a wildcard in terms) matched against an index record, whose
 * elements of an index's name are that index's values; a bare term matches any element. No
 * CQL parser is served by Maven Central (org.z3950.zing:cql-java is not there), so it is parsed
 * here.
 */
public class CqlQuery implements Predicate<Document> {

	private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|\"(?:[^\"\\\\]|\\\\.)*\"|<>|<=|>=|==|=|<|>|[^\\s()=<>\"]+)");

	private static final List<String> NAMED_RELATIONS = Arrays.asList("exact", "all", "any", "adj");

	private final List<String> tokens = new ArrayList<String>();

	private int pos = 0;

	private final Predicate<Document> root;

	public CqlQuery(final String query) {
		final Matcher m = TOKEN.matcher(query);
		int end = 0;
		while (m.find() && m.start() == end) {
			tokens.add(m.group(1));
			end = m.end();
		}
		if (!query.substring(end).trim().isEmpty()) throw new IllegalArgumentException("cannot parse CQL at: " + query.substring(end));
		root = query();
		if (pos < tokens.size()) throw new IllegalArgumentException("unexpected " + tokens.get(pos) + " in CQL " + query);
	}

	@Override
	public boolean test(final Document record) {
		return root.test(record);
	}

	private Predicate<Document> query() {
		Predicate<Document> res = clause();
		while (pos < tokens.size() && !tokens.get(pos).equals(")")) {
			final String op = tokens.get(pos++).toUpperCase(Locale.ROOT);
			final Predicate<Document> right = clause();
			if (op.equals("AND")) res = res.and(right);
			else if (op.equals("OR")) res = res.or(right);
			else if (op.equals("NOT")) res = res.and(right.negate());
			else throw new IllegalArgumentException("unknown boolean " + op);
		}
		return res;
	}

	private Predicate<Document> clause() {
		if (pos >= tokens.size()) throw new IllegalArgumentException("CQL ends too early");
		if (tokens.get(pos).equals("(")) {
			pos++;
			final Predicate<Document> res = query();
			if (pos >= tokens.size() || !tokens.get(pos++).equals(")")) throw new IllegalArgumentException("missing )");
			return res;
		}
		final String first = tokens.get(pos++);
		if (pos + 1 <= tokens.size() - 1 && isRelation(tokens.get(pos))) {
			final String relation = tokens.get(pos++).toLowerCase(Locale.ROOT);
			return match(first, relation, unquote(tokens.get(pos++)));
		}
		return match("cql.serverChoice", "=", unquote(first));
	}

	private static boolean isRelation(final String token) {
		return token.matches("<>|<=|>=|==|=|<|>") || NAMED_RELATIONS.contains(token.toLowerCase(Locale.ROOT));
	}

	private static String unquote(final String term) {
		return term.startsWith("\"") ? term.substring(1, term.length() - 1).replaceAll("\\\\(.)", "$1") : term;
	}

	private static Predicate<Document> match(final String index, final String relation, final String term) {
		return record -> {
			for (final String value : values(record, index)) {
				if (matches(value, relation, term)) return true;
			}
			return false;
		};
	}

	private static List<String> values(final Document record, final String index) {
		final List<String> res = new ArrayList<String>();
		final boolean any = index.equalsIgnoreCase("cql.serverChoice");
		for (final Object o : record.selectNodes("//*[not(*)]")) {
			final Element e = (Element) o;
			if (any || e.getName().equalsIgnoreCase(index)) res.add(e.getText());
		}
		return res;
	}

	private static boolean matches(final String value, final String relation, final String term) {
		switch (relation) {
		case "==":
		case "exact":
			return like(value.trim(), term);
		case "<>":
			return !like(value.trim(), term);
		case "<":
			return value.compareTo(term) < 0;
		case ">":
			return value.compareTo(term) > 0;
		case "<=":
			return value.compareTo(term) <= 0;
		case ">=":
			return value.compareTo(term) >= 0;
		default:
			final List<String> words = Arrays.asList(value.toLowerCase(Locale.ROOT).split("\\W+"));
			final String[] wanted = term.toLowerCase(Locale.ROOT).split("\\s+");
			for (final String w : wanted) {
				final boolean found = words.stream().anyMatch(v -> like(v, w));
				if (relation.equals("any") && found) return true;
				if (!relation.equals("any") && !found) return false;
			}
			return !relation.equals("any");
		}
	}

	private static boolean like(final String value, final String term) {
		return value.equalsIgnoreCase(term)
				|| term.contains("*") && value.toLowerCase(Locale.ROOT).matches(Pattern.quote(term.toLowerCase(Locale.ROOT)).replace("*", "\\E.*\\Q"));
	}
}
