package eu.bratavex.miscutils.datetime;

import java.util.Date;

import javax.xml.bind.DatatypeConverter;

/**
 * Dates as the profiles write them (xs:dateTime, e.g. 2010-01-01T10:00:00+01:00).
 */
public class DateUtils {

	public Date parse(final String dateTime) {
		return DatatypeConverter.parseDateTime(dateTime).getTime();
	}

	/**
	 * @return the current time in milliseconds
	 */
	public static long now() {
		return System.currentTimeMillis();
	}
}
