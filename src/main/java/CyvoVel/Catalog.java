package CyvoVel;

/**
 * A link in the chain of catalogs a connection works through; the first that can take batches
 * runs them.
 */
public interface Catalog {
  /**
   * The following link, through which the chain is walked until a catalog takes batches.
   */
  Catalog getNext();
}
