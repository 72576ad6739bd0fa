package CyvoVel;

/**
 * The listeners a DocumentEngine tells of each record it loads.
 */
interface LoadListeners {
  /**
   * Adds a listener that is told of the records loaded.
   */
  void addListener(LoadListener listener);
}
