package eu.bratavex.miscutils.datetime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateUtilsTest {

	@Test
	public void parsesProfileDates() {
		assertEquals(1262336400000L, new DateUtils().parse("2010-01-01T10:00:00+01:00").getTime());
	}
}
