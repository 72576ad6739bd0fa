package CyvoVel;

import java.util.Map;
import java.util.TreeMap;

/**
 * The properties a connection was opened with (URL and Properties), found by name ignoring case
 * (callers ask for url, authScheme, ApiToken, PageSize where the table writes URL, AuthScheme,
 * APIToken, Pagesize), and the catalog and schema the driver's tables stand in.
 */
public class ConnectionInfo implements ConnectionConfig, ConnectionProperties, ExtendedSettings {
  /**
   * A case-insensitive key order lets "url" find "URL". A null key in the given map makes putAll
   * throw NullPointerException.
   */
  private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public ConnectionInfo(Map<String, String> properties) {
    // The entries are copied, so later changes to the caller's map do not reach here.
    this.properties.putAll(properties);
  }

  /** The value given for the property, or null. */
  @Override
  public String getProperty(String name) {
    return properties.get(name);
  }

  /** The property read as true/false; {@code def} when it is not given. */
  public boolean getBoolean(String name, boolean def) {
    String value = properties.get(name);
    // An empty value counts as not given. Any value other than "true", such as "1" or "yes", reads
    // false.
    return value == null || value.length() == 0 ? def : "true".equalsIgnoreCase(value.trim());
  }

  public String getCatalog() {
    return KintoneDriverInfo.datasourceName;
  }

  public String getSchema() {
    return KintoneDriverInfo.datasourceName;
  }

  /**
   * The store on this side that runs the SELECT of a statement writing the rows it selects, for
   * batches: the connection's session, or null before it has one.
   */
  public LocalStore getStore() {
    return store;
  }

  private LocalStore store;

  public void setStore(LocalStore store) {
    this.store = store;
  }

  /** Whether the driver option is set true (ConnectionOptions). */
  @Override
  public boolean isEnabled(ConnectionOption option) {
    // This reads the process-wide ConnectionOptions, not this connection's properties, and finds
    // the option by its enum constant name.
    return PlatformUtils.parseBoolean(ConnectionOptions.getOption(option.name()), false);
  }
}
