package CyvoVel;

import java.util.Map;
import java.util.TreeMap;

/**
 * The operations the scripts name, by name ignoring case.
 */
public class OperationRegistry {
  private final Map<String, Operation> operations = new TreeMap<String, Operation>(String.CASE_INSENSITIVE_ORDER);

  public void register(String name, Operation operation) {
    // A name that differs only in case replaces the earlier entry.
    operations.put(name, operation);
  }

  public Operation find(String name) throws CatalogException {
    Operation op = operations.get(name);
    if (op == null) {
      // An unknown name throws rather than returning null.
      throw new CatalogException("NoSuchOperation", "The operation '" + name + "' is not registered.");
    }
    return op;
  }
}
