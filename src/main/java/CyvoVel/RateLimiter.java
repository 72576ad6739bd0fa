package CyvoVel;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A point in time, in UTC.
 */
class RateLimiter {

	private final Instant time;

	private RateLimiter(Instant time) {
		this.time = time;
	}

	/** The current time. */
	static RateLimiter now() {
		return new RateLimiter(Instant.now());
	}

	/** The time the seconds later. */
	RateLimiter addSeconds(int seconds) {
		return new RateLimiter(time.plusSeconds(seconds));
	}

	/** The time in UTC written with a DateTimeFormatter pattern. */
	String format(String pattern) {
		return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(time);
	}
}
