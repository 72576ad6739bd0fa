package CyvoVel;

/**
 * Told of the events of a data connection (DataConnection.addListener).
 */
public interface ConnectionListener {
}
