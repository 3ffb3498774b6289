/*
 * Stand-in for the ESPAS CQL translator (eu.espas.cql.trans, served by no registry): turns the
 * parsed CQL into an SQL condition on the observation table (alias o). An index is a column
 * (cql.serverChoice, a bare term, is o.id); the relations =, ==, exact, <>, <, >, <=, >= compare
 * (* in a term makes = a LIKE), any/all match every word of the term anywhere (ILIKE), adj the
 * whole term. Terms become quoted SQL literals.
 */
package eu.espas.cql.trans;

import java.util.Collections;
import java.util.Set;

import eu.bratavex.stubs.index.CqlQuery;

public class ESPASTransformationVisitor implements CqlQuery.Visitor<String> {

	private Set<String> projectionTerms = Collections.emptySet();

	@Override
	public String clause(final String index, final String relation, final String term) {
		if (!index.matches("[A-Za-z_][A-Za-z0-9_]*") && !index.equalsIgnoreCase("cql.serverChoice"))
			throw new IllegalArgumentException("not a column: " + index);
		final String column = index.equalsIgnoreCase("cql.serverChoice") ? "o.id" : "o.\"" + index.toLowerCase() + "\"";
		switch (relation) {
		case "=":
		case "==":
		case "exact":
			return term.contains("*") ? column + " LIKE " + literal(term.replace("%", "\\%").replace('*', '%')) : column + " = " + literal(term);
		case "<>":
		case "<":
		case ">":
		case "<=":
		case ">=":
			return column + " " + relation + " " + literal(term);
		case "adj":
			return "CAST(" + column + " AS text) ILIKE " + literal("%" + term + "%");
		default:
			final StringBuilder res = new StringBuilder("(");
			for (final String word : term.trim().split("\\s+")) {
				if (res.length() > 1) res.append(relation.equals("any") ? " OR " : " AND ");
				res.append("CAST(").append(column).append(" AS text) ILIKE ").append(literal("%" + word + "%"));
			}
			return res.append(")").toString();
		}
	}

	@Override
	public String and(final String left, final String right) {
		return "(" + left + " AND " + right + ")";
	}

	@Override
	public String or(final String left, final String right) {
		return "(" + left + " OR " + right + ")";
	}

	@Override
	public String not(final String left, final String right) {
		return "(" + left + " AND NOT " + right + ")";
	}

	private static String literal(final String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	public Set<String> getProjectionTerms() {
		return projectionTerms;
	}

	/** @param projectionTerms SQL expressions selected after the observation id */
	public void setProjectionTerms(final Set<String> projectionTerms) {
		this.projectionTerms = projectionTerms;
	}
}
