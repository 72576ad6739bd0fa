package CyvoVel;

import java.util.Hashtable;

/**
 * The element of a script a directive is written as: its name, its attributes by name, the
 * configuration of its script, and where it stands (script and line).
 */
public class DirectiveElement {
  public final String name;
  public final ScriptConfig config;
  /**
   * Keyed by the name as given, so lookup is case-sensitive. A second attribute of the same name
   * replaces the first.
   */
  public final Hashtable<String, AttributeNode> attributes = new Hashtable<String, AttributeNode>();
  /**
   * May be null; DirectiveException then leaves the place out of its message.
   */
  private final String locator;

  public DirectiveElement(String name, ScriptConfig config, String locator) {
    this.name = name;
    this.config = config;
    this.locator = locator;
  }

  public void addAttribute(String name, String value) {
    attributes.put(name, new AttributeNode(name, value));
  }

  /** Where the element stands, as script:line. */
  public String getLocator() {
    return locator;
  }
}
