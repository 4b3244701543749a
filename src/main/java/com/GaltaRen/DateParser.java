package com.GaltaRen;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of podcast feeds: RSS (RFC 822, "Tue, 10 Jun 2003 04:00:00 GMT"), ISO 8601
 * ("2003-06-10T04:00:00Z", "2003-06-10") and a bare year ("2003").
 */
public class DateParser
{
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss z",
		"EEE, d MMM yyyy HH:mm Z",
		"EEE, d MMM yyyy HH:mm z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss z",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mmXXX",
		"yyyy-MM-dd",
		"yyyy",
	};

	/** The date in text, or null when no pattern reads all of it. Dates with no zone are UTC. */
	public static Date parse(String text) {
		if (text == null)
			return null;
		String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			ParsePosition position = new ParsePosition(0);
			Date result = format.parse(trimmed, position);
			if ((result != null) && (position.getIndex() == trimmed.length()))
				return result;
		}
		return null;
	}
}
