package CyvoVel;

/**
 * A LoadEngine that loads documents and tells its listeners of each record loaded.
 */
interface DocumentEngine extends LoadEngine {
  /**
   * The listeners told of each record the engine loads.
   */
  LoadListeners getListeners();
}
