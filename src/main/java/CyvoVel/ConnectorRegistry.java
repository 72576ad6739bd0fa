/*
 * Maps a public connector name, compared without case, to a new connection property source wrapped
 * in a ConnectorDescriptor. The name's position in CONNECTOR_NAMES selects the internal key at the
 * same position in CONNECTOR_KEYS. createDriver then turns that key into a fresh property object,
 * and unknown names yield null.
 */
package CyvoVel;

public class ConnectorRegistry
{
  public static final String[] CONNECTOR_NAMES = { "jdbc", "cloudhub", "apiserver", "enterprisehub", "sync", "arcesb", "tableau", "odbc", "informatica", "alation", "asteria", "py", "php", "go" };
  
  /**
   * Parallel to CONNECTOR_NAMES by index, so both arrays must keep the same length and order. For
   * example, "CloudHub" sits at index 1 and resolves to the key "datahubh".
   */
  private static final String[] CONNECTOR_KEYS = { "jdbc", "datahubh", "odatah", "enthubh", "synch", "connector", "tableau", "odbc", "informatica", "alation", "asteria", "py", "php", "go" };
  
  public static ConnectorDescriptor createConnector(String name)
  {
    int index = -1;
    for (int j = 0; j < CONNECTOR_NAMES.length; j++) {
      if (CONNECTOR_NAMES[j].equalsIgnoreCase(name))
      {
        index = j;
        break;
      }
    }
    if (index == -1) {
      return null;
    }
    ConnectionPropertySource source = createDriver(CONNECTOR_KEYS[index]);
    // Every key in CONNECTOR_KEYS has a branch in createDriver, so this null only arises if the
    // arrays and those branches drift apart.
    if (source == null) {
      return null;
    }
    return new ConnectorDescriptor(source);
  }
  
  private static ConnectionPropertySource createDriver(String key)
  {
    if ("jdbc".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties12();
    }
    if ("datahubh".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties11();
    }
    if ("odatah".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties2();
    }
    if ("enthubh".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties7();
    }
    if ("synch".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties9();
    }
    if ("connector".equalsIgnoreCase(key)) {
      return new KintonePropertyList();
    }
    if ("tableau".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties10();
    }
    if ("odbc".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties6();
    }
    if ("informatica".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties4();
    }
    if ("alation".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties();
    }
    if ("asteria".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties5();
    }
    if ("py".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties8();
    }
    if ("php".equalsIgnoreCase(key)) {
      return new KintoneConnectionProperties3();
    }
    if ("go".equalsIgnoreCase(key)) {
      return new KintoneConnectionPropertyList();
    }
    return null;
  }
}
