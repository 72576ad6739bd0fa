package CyvoVel;

/**
 * What a data connection tells of the server it is connected to.
 */
public interface ServerInfo {
}
