package CyvoVel;

/**
 * Plans the statements of a data connection.
 */
public interface QueryPlanner {
}
