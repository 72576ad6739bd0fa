package CyvoVel;

/**
 * A listener that a result set may be given (DataResultSet.setListener).
 */
public interface ResultSetListener {
}
