package CyvoVel;

/**
 * The statements a data connection keeps for reuse.
 */
public interface StatementCache {
}
