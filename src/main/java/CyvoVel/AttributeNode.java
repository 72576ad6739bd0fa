package CyvoVel;

/**
 * An attribute of a directive's element, as written.
 */
public class AttributeNode {
  private final String name;
  private final String value;

  /**
   * Both are stored as given, null included; nothing is trimmed or checked.
   */
  public AttributeNode(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
