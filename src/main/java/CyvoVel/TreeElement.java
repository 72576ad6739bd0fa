package CyvoVel;

import java.util.Vector;

/**
 * A node of a tree that TreeBuilder builds and JsonParser reads: its name, its slash path from the
 * root, its value (text) and valueType (TreeBuilder.TYPE_OBJECT, TYPE_ARRAY, or 2 string, 3 number,
 * 4 boolean, 5 null), and its children and attributes in order.
 */
public class TreeElement {
  public String name;
  public String path = "";
  public String value = "";
  public int valueType = -1;
  public String comment;
  public boolean replace;
  public boolean quoted;
  public boolean isKey;
  /**
   * The children and attributes keep their order, which copy preserves.
   */
  public Vector<TreeElement> children = new Vector<TreeElement>();
  public Vector<TreeAttribute> attributes = new Vector<TreeAttribute>();

  /** A deep copy: the children and attributes are copied too. */
  public TreeElement copy() {
    TreeElement e = new TreeElement();
    e.name = name;
    e.path = path;
    e.value = value;
    e.valueType = valueType;
    e.comment = comment;
    e.replace = replace;
    e.quoted = quoted;
    e.isKey = isKey;
    // Recurses once per level of the tree; the stored paths are copied, not recomputed.
    for (TreeElement child : children) {
      e.children.add(child.copy());
    }
    for (TreeAttribute a : attributes) {
      e.attributes.add(a.copy());
    }
    return e;
  }
}
