package CyvoVel;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The driver's own connection property table (KintoneDriverInfo.connectionProperties): 18 strings
 * per property, laid end to end. Slots as the table fills them: 0 display name, 1 description,
 * 2 type, 3 allowed values (comma list), 4 default, 5 category, 6 required flag, 9 PASSWORD or
 * SENSITIVE marker, 10 key, 11 order, 12 group, 13 condition.
 */
public class ConnectionPropertySet {
  private static final int WIDTH = 18;
  private final String[] entries;

  public ConnectionPropertySet(String[] entries) {
    this.entries = entries;
  }

  /**
   * One DriverPropertyInfo per property: the value given in {@code given} (keys matched ignoring
   * case) or else the table's default, with description, required flag and allowed values.
   */
  public DriverPropertyInfo[] getPropertyInfo(Map<String, String> given) {
    List<DriverPropertyInfo> out = new ArrayList<DriverPropertyInfo>();
    // Integer division drops a trailing partial entry: 37 strings give 2 properties.
    for (int i = 0; i < entries.length / WIDTH; i++) {
      int at = i * WIDTH;
      String key = entries[at + 10];
      String value = null;
      // There is no break, so when two given keys differ only in case, the last one iterated wins.
      for (Map.Entry<String, String> e : given.entrySet()) {
        if (e.getKey().equalsIgnoreCase(key)) {
          value = e.getValue();
        }
      }
      // The value falls back to slot 4, the default, only when no key matches.
      DriverPropertyInfo info = new DriverPropertyInfo(key, value != null ? value : entries[at + 4]);
      info.description = entries[at + 1];
      info.required = "true".equalsIgnoreCase(entries[at + 6]);
      // An empty allowed-values slot leaves choices null rather than an empty array.
      if (entries[at + 3].length() > 0) {
        info.choices = entries[at + 3].split(",");
      }
      out.add(info);
    }
    return out.toArray(new DriverPropertyInfo[0]);
  }
}
