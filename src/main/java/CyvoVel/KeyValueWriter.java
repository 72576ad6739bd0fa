package CyvoVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes path=value lines, in the order they were put or sorted by path.
 */
public class KeyValueWriter {
  private final Map<String, String> entries = new LinkedHashMap<String, String>();
  /**
   * Sorted by default. A key put again keeps its first position and takes the new value.
   */
  private boolean sorted = true;

  public void setSorted(boolean sorted) {
    this.sorted = sorted;
  }

  public void put(String key, String value) {
    entries.put(key, value);
  }

  @Override
  public String toString() {
    List<String> keys = new ArrayList<String>(entries.keySet());
    if (sorted) {
      Collections.sort(keys);
    }
    StringBuilder sb = new StringBuilder();
    for (String key : keys) {
      // A null value is written as path= with nothing after the equals sign.
      sb.append(key).append('=').append(entries.get(key) == null ? "" : entries.get(key)).append('\n');
    }
    return sb.toString();
  }
}
