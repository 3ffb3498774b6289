/* Part of the index service stand-in: the CQL queries (no CQL parser is served by Maven Central). */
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
 * here (Visitor: the parsed query for other uses, such as the ESPAS CQL to SQL translation).
 */
public class CqlQuery implements Predicate<Document> {

	private static final String SYMBOL_RELATIONS = "<>|<=|>=|==|=|<|>";

	private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|\"(?:[^\"\\\\]|\\\\.)*\"|" + SYMBOL_RELATIONS + "|[^\\s()=<>\"]+)");

	private static final List<String> NAMED_RELATIONS = Arrays.asList("exact", "all", "any", "adj");

	private final Predicate<Document> root;

	/**
	 * What a parsed query is turned into: one T per clause (a bare term is the clause
	 * cql.serverChoice = term), combined by the booleans.
	 */
	public interface Visitor<T> {

		T clause(String index, String relation, String term);

		T and(T left, T right);

		T or(T left, T right);

		/** left NOT right */
		T not(T left, T right);
	}

	public CqlQuery(final String query) {
		root = parse(query, new Visitor<Predicate<Document>>() {

			@Override
			public Predicate<Document> clause(final String index, final String relation, final String term) {
				return match(index, relation, term);
			}

			@Override
			public Predicate<Document> and(final Predicate<Document> left, final Predicate<Document> right) {
				return left.and(right);
			}

			@Override
			public Predicate<Document> or(final Predicate<Document> left, final Predicate<Document> right) {
				return left.or(right);
			}

			@Override
			public Predicate<Document> not(final Predicate<Document> left, final Predicate<Document> right) {
				return left.and(right.negate());
			}
		});
	}

	/**
	 * Parses the query and builds its T with the visitor.
	 *
	 * @throws IllegalArgumentException
	 *             if it is not CQL
	 */
	public static <T> T parse(final String query, final Visitor<T> visitor) {
		return new Parser<T>(query, visitor).root;
	}

	@Override
	public boolean test(final Document record) {
		return root.test(record);
	}

	private static class Parser<T> {

		private final List<String> tokens = new ArrayList<String>();

		private int pos = 0;

		private final Visitor<T> visitor;

		private final T root;

		Parser(final String query, final Visitor<T> visitor) {
			this.visitor = visitor;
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

		private T query() {
			T res = clause();
			while (pos < tokens.size() && !tokens.get(pos).equals(")")) {
				final String op = tokens.get(pos++).toUpperCase(Locale.ROOT);
				final T right = clause();
				if (op.equals("AND")) res = visitor.and(res, right);
				else if (op.equals("OR")) res = visitor.or(res, right);
				else if (op.equals("NOT")) res = visitor.not(res, right);
				else throw new IllegalArgumentException("unknown boolean " + op);
			}
			return res;
		}

		private T clause() {
			if (pos >= tokens.size()) throw new IllegalArgumentException("CQL ends too early");
			if (tokens.get(pos).equals("(")) {
				pos++;
				final T res = query();
				if (pos >= tokens.size() || !tokens.get(pos++).equals(")")) throw new IllegalArgumentException("missing )");
				return res;
			}
			final String first = tokens.get(pos++);
			if (pos + 1 <= tokens.size() - 1 && isRelation(tokens.get(pos))) {
				final String relation = tokens.get(pos++).toLowerCase(Locale.ROOT);
				return visitor.clause(first, relation, unquote(term(tokens.get(pos++))));
			}
			return visitor.clause("cql.serverChoice", "=", unquote(term(first)));
		}
	}

	/** a parenthesis or a relation is no term */
	private static String term(final String token) {
		if (token.matches("[()]|" + SYMBOL_RELATIONS)) throw new IllegalArgumentException("a term expected, not " + token);
		return token;
	}

	private static boolean isRelation(final String token) {
		return token.matches(SYMBOL_RELATIONS) || NAMED_RELATIONS.contains(token.toLowerCase(Locale.ROOT));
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
			// the term's words as the value's words (a * stays in its word)
			final String[] wanted = term.toLowerCase(Locale.ROOT).split("[^\\w*]+");
			for (final String w : wanted) {
				if (w.isEmpty()) continue;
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
