package CyvoVel;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A point in time in UTC, as WS-Security timestamps give it, written in a DateTimeFormatter pattern.
 */
public class DateTime {

	private final OffsetDateTime value;

	/** Now. */
	public DateTime() {
		// At offset UTC, so formatted values show Z time, not the local zone.
		this(OffsetDateTime.now(ZoneOffset.UTC));
	}

	private DateTime(OffsetDateTime value) {
		this.value = value;
	}

	/** The time that many minutes later (earlier when negative). */
	public DateTime addMinutes(int minutes) {
		// Returns a new DateTime; this one is unchanged.
		return new DateTime(value.plusMinutes(minutes));
	}

	public String format(String pattern) {
		// Pattern letters as in DateTimeFormatter, e.g. yyyy-MM-dd'T'HH:mm:ss'Z'.
		return DateTimeFormatter.ofPattern(pattern).format(value);
	}
}
