package CyvoVel;

/**
 * Keeps the caches of a data connection.
 */
public interface CacheManager {
}
