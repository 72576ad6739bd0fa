package CyvoVel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item of the script engine: named values in the order they were set, names ignoring case. A
 * name ending in '#' (the scripts' mark of a multi-valued name) is the same name without it.
 */
public class ParameterRecord {
  private final Map<String, String> values = new LinkedHashMap<String, String>();

  private static String keyOf(String name) {
    String key = name.toLowerCase();
    return key.endsWith("#") ? key.substring(0, key.length() - 1) : key;
  }

  /** The value of that name, or null. */
  public String get(String name) {
    return values.get(keyOf(name));
  }

  public void set(String name, String value) {
    values.put(keyOf(name), value);
  }
}
