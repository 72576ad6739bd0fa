package CyvoVel;

import java.sql.DriverPropertyInfo;

/**
 * The rows of a property table: connection properties as a driver's getPropertyInfo gives them
 * (for this driver, KintoneDriverInfo's table), each a fixed name and its value. A value set is
 * kept as its text.
 */
class PropertyList implements RowSource {
  private final DriverPropertyInfo[] properties;
  private final PropertyLabel[] labels;

  PropertyList(DriverPropertyInfo[] properties) {
    // Kept as given, not copied: setValue writes into the caller's DriverPropertyInfo objects.
    this.properties = properties;
    labels = new PropertyLabel[properties.length];
    for (int i = 0; i < properties.length; i++) {
      // Labels are made once from the names, so a row's name never changes here.
      labels[i] = new PropertyLabel.FixedLabel(properties[i].name);
    }
  }

  public int getRowCount() {
    return properties.length;
  }

  public Object getItem(int row) {
    return labels[row];
  }

  public Object getValue(int row) {
    return properties[row].value;
  }

  public void setValue(int row, Object value) {
    // Any value is stored as its toString; null stays null.
    properties[row].value = value == null ? null : value.toString();
  }
}
