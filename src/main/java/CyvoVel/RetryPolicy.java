package CyvoVel;

/**
 * Decides whether a failed session call is tried once more after reconnecting.
 */
public interface RetryPolicy {
  /**
   * True makes the failed call run once more after reconnecting.
   */
  boolean shouldRetry(Exception e, Session session);
}
