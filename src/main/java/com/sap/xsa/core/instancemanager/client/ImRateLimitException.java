/*
 * ImClientException for a rate-limited response that also records when a retry is allowed. The
 * constructor passes the message and ErrorInfo up, then parses the raw retry-after text once into
 * a UTC Calendar. getRetryAfter returns that stored Calendar, which is null when the text was null
 * or unparsable.
 */
package com.sap.xsa.core.instancemanager.client;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImRateLimitException extends ImClientException {

	/**
	 * Applied with find, not matches, so the timestamp may sit anywhere inside a longer header
	 * value; only the first match is parsed.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final Logger LOGGER = LoggerFactory.getLogger(ImRateLimitException.class.getName());

	private final Calendar retryAfter;

	public ImRateLimitException(String errorMsg, ErrorInfo errorInfo, String stringRetryAfter) {
		super(errorMsg, errorInfo);

		this.retryAfter = getCalendarRetryAfter(stringRetryAfter);
	}

	/**
	 * Returns null in three cases, each logged at error level: null input, no timestamp in the
	 * text, or a parse failure. The instant is read back from the formatter's calendar, which
	 * parse has just set, and copied into a fresh UTC Calendar.
	 */
	private Calendar getCalendarRetryAfter(String stringRetryAfter) {
		if (stringRetryAfter == null) {
			LOGGER.error("retry-after header value is null");
			return null;
		}
		// NOTE: "retry-after" is in UTC
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

		Matcher matcher = DATE_PATTERN.matcher(stringRetryAfter);
		if (matcher.find()) {
			try {
				String newDate = matcher.group();
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				// NOTE: "retry-after" is in UTC
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				sdf.parse(newDate);

				// NOTE: "retry-after" is in UTC
				Calendar calendarFromSdf = sdf.getCalendar();
				calendar.setTime(calendarFromSdf.getTime());

				return calendar;

			} catch (Exception e) {
				LOGGER.error("failed to parse retry-after header");
			}
		} else {
			LOGGER.error("failed to parse retry-after header");
		}

		return null;
	}

	public Calendar getRetryAfter() {
		return retryAfter;
	}
}
