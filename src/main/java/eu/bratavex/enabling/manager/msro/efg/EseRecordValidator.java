package eu.bratavex.enabling.manager.msro.efg;

import eu.bratavex.miscutils.functional.UnaryFunction;

import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Validates the split ESE records (the recordValidator of FilterInvalidRecordsJob). A record is valid
 * when it is well-formed XML with a non-empty objIdentifier in any namespace, the identifier records
 * are stored and patched by (see ApplyPatch); it passes unchanged. Any other record becomes the
 * placeholder record with FAKE identifiers, as ApplyPatch gives for a record it cannot patch, so the
 * mapped result set keeps one record for each.
 */
public class EseRecordValidator implements UnaryFunction<String, String> {

	private static final Log log = LogFactory.getLog(EseRecordValidator.class);

	@Override
	public String evaluate(final String record) {
		try {
			if (!new SAXReader().read(new StringReader(record)).valueOf("//*[local-name()='objIdentifier']").trim().isEmpty()) return record;
			log.warn("ESE record without objIdentifier: " + record);
		} catch (DocumentException e) {
			log.warn("invalid ESE record: " + record, e);
		}
		return ApplyPatch.FAKE;
	}
}
