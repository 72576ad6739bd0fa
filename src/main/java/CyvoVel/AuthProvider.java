package CyvoVel;

/**
 * Authenticates a data connection.
 */
public interface AuthProvider {
}
