package CyvoVel;

/**
 * The SQL dialect a data connection speaks.
 */
public interface Dialect {
}
