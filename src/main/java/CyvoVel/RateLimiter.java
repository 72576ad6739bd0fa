package CyvoVel;

/**
 * A point in time, in milliseconds since 1970 (UTC). Real-time upload keeps one as the deadline up
 * to which it waits for more data from a source that has none yet (RealTimeUploadAgeLimit).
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
    return new RateLimiter(millis + seconds * 1000L);
  }

  /** The milliseconds from other to this time: above 0 when this time is later. */
  public long millisAfter(RateLimiter other) {
    return millis - other.millis;
  }
}
