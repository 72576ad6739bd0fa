package CyvoVel;

/**
 * A catalog a data connection holds (DataConnection.getCatalogs).
 */
public interface CatalogInfo {
}
