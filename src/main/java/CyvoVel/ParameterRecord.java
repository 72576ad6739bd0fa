package CyvoVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * An item of the script engine: named values in the order they were set, names ignoring case. A
 * name ending in '#' (the scripts' mark of a multi-valued name) is the same name without it.
 */
public class ParameterRecord {
  private final Map<String, String> values = new LinkedHashMap<String, String>();

  /**
   * Every lookup goes through this, so "Name#" and "name" share the key "name"; only one trailing
   * '#' is dropped, and "a##" keys as "a#".
   */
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
    // Setting one value drops any list of earlier ones, so getCount and getValueAt then see just
    // this value.
    lists.remove(keyOf(name));
  }

  /** All values of each name that holds more than one; its first value is also in values. */
  private final Map<String, List<String>> lists = new HashMap<String, List<String>>();
  private HashMap<String, Integer> pendingIndexMap;

  /** Adds a value to the name: its first value, or one more after those it has. */
  public void add(String name, String value) {
    String key = keyOf(name);
    // The first value is stored only in values; a list is made when a second arrives and holds the
    // first too: adding "a" then "b" gives values "a" and list [a, b].
    if (!values.containsKey(key)) {
      values.put(key, value);
      return;
    }
    List<String> all = lists.get(key);
    if (all == null) {
      all = new ArrayList<String>();
      all.add(values.get(key));
      lists.put(key, all);
    }
    all.add(value);
  }

  public void remove(String name) {
    values.remove(keyOf(name));
    lists.remove(keyOf(name));
  }

  /** How many values the name holds. */
  public Integer getCount(String name) {
    String key = keyOf(name);
    List<String> all = lists.get(key);
    // Several values give the list's size, one value gives 1 and an unknown name gives 0.
    return all != null ? all.size() : values.containsKey(key) ? 1 : 0;
  }

  /** The value at that position among the name's values, or null. */
  public String getValueAt(String name, int index) {
    List<String> all = lists.get(keyOf(name));
    if (all != null) {
      return index < all.size() ? all.get(index) : null;
    }
    // A name with a single value has only position 0.
    return index == 0 ? get(name) : null;
  }

  /** The names (in lower case) that match the pattern, where * stands for any text. */
  public String[] findNames(String pattern) {
    StringBuilder regex = new StringBuilder();
    // The limit -1 keeps empty parts, so a leading or trailing * still becomes ".*": "*id" gives
    // "" and "id", the regex ".*" plus the quoted "id". Quoting keeps every other character
    // literal.
    for (String part : keyOf(pattern).split("\\*", -1)) {
      if (regex.length() > 0) {
        regex.append(".*");
      }
      regex.append(Pattern.quote(part));
    }
    Pattern p = Pattern.compile(regex.toString());
    List<String> names = new ArrayList<String>();
    for (String key : values.keySet()) {
      if (p.matcher(key).matches()) {
        names.add(key);
      }
    }
    return names.toArray(new String[0]);
  }

  /** Each name (in lower case) with its position in getValues. */
  public HashMap<String, Integer> getIndexMap() {
    HashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
    for (String key : values.keySet()) {
      // Positions count from 0 in insertion order; getValues walks the same key order, so each
      // position indexes its value there.
      map.put(key, map.size());
    }
    return map;
  }

  /** The values in the order of the names: a String, or a Vector of Strings for a name with several. */
  public Vector getValues() {
    Vector<Object> result = new Vector<Object>();
    for (String key : values.keySet()) {
      List<String> all = lists.get(key);
      // The list is copied, so changing the returned Vector leaves this record as it is.
      result.add(all != null ? new Vector<String>(all) : values.get(key));
    }
    return result;
  }

  /** The names of the values that setValues gives next. */
  public void setIndexMap(HashMap<String, Integer> indexMap) {
    pendingIndexMap = indexMap;
  }

  /** Sets each name of the last setIndexMap to the value at its position (a String or a List of them). */
  public void setValues(Vector newValues) {
    // setIndexMap must come before this, since its map gives the names and positions.
    for (Map.Entry<String, Integer> name : pendingIndexMap.entrySet()) {
      Object value = newValues.get(name.getValue());
      // The old values go first, so a list replaces the name's values instead of adding to them.
      remove(name.getKey());
      if (value instanceof List) {
        for (Object v : (List) value) {
          add(name.getKey(), (String) v);
        }
      } else {
        set(name.getKey(), (String) value);
      }
    }
  }

  /** Marks the item as a success or a failure of its operation (its Success value). */
  public void setSuccess(boolean success) {
    set("Success", String.valueOf(success));
  }
}
