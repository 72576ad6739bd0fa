package CyvoVel;

/**
 * Gives the metadata of a data connection.
 */
public interface MetadataProvider {
}
