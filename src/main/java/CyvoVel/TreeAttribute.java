package CyvoVel;

/**
 * A named value on a TreeElement (the part after '@' in a TreeBuilder path).
 */
public class TreeAttribute {
  public String name;
  public String value;
  public String prefix = "";
  public boolean quoted;
  public boolean keyed;

  public TreeAttribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * The fields are copied one by one; the strings are shared.
   */
  TreeAttribute copy() {
    TreeAttribute a = new TreeAttribute(name, value);
    a.prefix = prefix;
    a.quoted = quoted;
    a.keyed = keyed;
    return a;
  }
}
