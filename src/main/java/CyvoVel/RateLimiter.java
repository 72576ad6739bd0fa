package CyvoVel;

/**
 * A point in time, in milliseconds since 1970 (UTC). Real-time upload keeps one as the deadline up
 * to which it waits for more data from a source that has none yet (RealTimeUploadAgeLimit); a
 * WS-Security timestamp is written from one.
 */
public class RateLimiter {

  private final long millis;

  /** Now. */
  public RateLimiter() {
    this(System.currentTimeMillis());
  }

  private RateLimiter(long millis) {
    this.millis = millis;
  }

  public static RateLimiter now() {
    return new RateLimiter();
  }

  /** This time moved by a number of seconds. */
  public RateLimiter plusSeconds(int seconds) {
    // Multiplied as long, so a large count of seconds cannot overflow int; a negative count moves
    // the time back.
    return new RateLimiter(millis + seconds * 1000L);
  }

  /** The time in UTC written with a DateTimeFormatter pattern. */
  public String format(String pattern) {
    // An Instant carries no zone, so the pattern's date fields need the UTC zone set here to be
    // formatted.
    return java.time.format.DateTimeFormatter.ofPattern(pattern).withZone(java.time.ZoneOffset.UTC)
        .format(java.time.Instant.ofEpochMilli(millis));
  }

  /** The milliseconds from other to this time: above 0 when this time is later. */
  public long millisAfter(RateLimiter other) {
    // For example, 1500 means this time is 1.5 seconds later.
    return millis - other.millis;
  }
}
