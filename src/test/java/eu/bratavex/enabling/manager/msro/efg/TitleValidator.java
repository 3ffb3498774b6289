package eu.bratavex.enabling.manager.msro.efg;

import eu.bratavex.miscutils.functional.UnaryFunction;

/**
 * Test validator: a record with a non-empty title is valid and kept; any other becomes an empty record.
 */
public class TitleValidator implements UnaryFunction<String, String> {

	@Override
	public String evaluate(final String record) {
		return record.matches("(?s).*<title>[^<]+</title>.*") ? record : "<record/>";
	}
}
