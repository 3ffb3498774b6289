/*
 * Stand-in for the ESPAS CQL translator (eu.espas.cql.trans, served by no registry): translates a
 * CQL query over the observations into the SQL that selects them. The CQL is parsed by the index
 * stand-in's parser (eu.bratavex.stubs.index.CqlQuery; org.z3950.zing:cql-java is not served).
 */
package eu.espas.cql.trans;

import eu.bratavex.stubs.index.CqlQuery;

public class TransformationEngine {

	private final ESPASTransformationVisitor visitor;

	public TransformationEngine(final ESPASTransformationVisitor visitor) {
		this.visitor = visitor;
	}

	/**
	 * @return SELECT o.id[, projection terms] FROM observation o WHERE (the query's condition)
	 */
	public String getQueryClause(final String cql) throws CQLProcessingException {
		try {
			final String where = CqlQuery.parse(cql, visitor);
			final StringBuilder sql = new StringBuilder("SELECT o.id");
			for (final String term : visitor.getProjectionTerms()) {
				sql.append(", ").append(term);
			}
			return sql.append(" FROM observation o WHERE ").append(where).toString();
		} catch (final IllegalArgumentException | NullPointerException e) {
			throw new CQLProcessingException("cannot translate CQL " + cql, e);
		}
	}
}
