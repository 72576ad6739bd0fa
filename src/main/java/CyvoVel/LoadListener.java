package CyvoVel;

/**
 * Told of each record an engine loads.
 */
interface LoadListener {
  /**
   * Receives each record as the engine loads it.
   */
  void recordLoaded(LoadRecord record);
}
