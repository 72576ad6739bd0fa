package CyvoVel;

/**
 * The settings a session is made with. A config that is also a RetryPolicy makes
 * RetryingConnection retry failed calls.
 */
public interface ConnectionConfig {
}
