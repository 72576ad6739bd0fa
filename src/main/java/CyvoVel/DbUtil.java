package CyvoVel;

import java.util.Hashtable;

/**
 * Finds documents by name and loads them into an engine, with the target database's settings.
 */
interface DbUtil {
  /** The document of that name, or null when there is none. */
  DocumentDescriptor findDescriptor(String name) throws Exception;

  /**
   * dbInfo is a raw Hashtable, so it can hold no null keys or values.
   */
  void load(LoadEngine engine, DocumentInput input, Hashtable dbInfo) throws Exception;

  void load(LoadEngine engine, DocumentDescriptor descriptor, Hashtable dbInfo) throws Exception;
}
