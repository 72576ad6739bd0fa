package CyvoVel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An item that keeps its attributes itself, in the order they were first set. A store whose
 * attributes are kept elsewhere overrides createChild, getAttribute, setAttribute and
 * getAttributeNames; findNames and getValue read through those.
 */
class ItemBase implements AttributeItem {
  protected String itemName;
  /**
   * A LinkedHashMap keeps the order of first setting; setting a name again keeps its place.
   */
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();

  /**
   * The child gets its own map of the attributes whose names match the filter.
   */
  public AttributeItem createChild(String filter, boolean flag) {
    ItemBase child = new ItemBase();
    for (Map.Entry<String, String> e : attributes.entrySet()) {
      if (WildcardMatcher.matches(e.getKey(), filter)) {
        child.attributes.put(e.getKey(), e.getValue());
      }
    }
    return child;
  }

  public String getAttribute(String name, boolean flag) throws CatalogException {
    // null when the name has not been set.
    return attributes.get(name);
  }

  /**
   * A null value is stored as given.
   */
  public void setAttribute(String name, String value) throws CatalogException {
    attributes.put(name, value);
  }

  /**
   * Names come in the map's order, first set first.
   */
  public Vector getAttributeNames(String pattern, boolean flag) {
    Vector names = new Vector();
    for (String name : attributes.keySet()) {
      if (WildcardMatcher.matches(name, pattern)) {
        names.add(name);
      }
    }
    return names;
  }

  /**
   * Reads through getAttributeNames, so a store that overrides it is used here too.
   */
  public Vector findNames(String pattern) {
    return getAttributeNames(pattern, false);
  }

  public String getValue(String name) throws CatalogException {
    return getAttribute(name, false);
  }
}
