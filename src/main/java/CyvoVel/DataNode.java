package CyvoVel;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a data tree: its name, its kind, its index in the array that holds it, and its items.
 */
abstract class DataNode {
  /**
   * Array is the only kind.
   */
  enum Kind { Array }

  protected Object name;
  protected Kind kind;
  /**
   * The node's position in the array that holds it; copyFrom takes it over unchanged.
   */
  protected int index;
  protected final List<DataNode> items = new ArrayList<DataNode>();

  protected DataNode() {
  }

  protected DataNode(Object name, Kind kind) {
    this.name = name;
    this.kind = kind;
  }

  public int size() {
    return items.size();
  }

  public DataNode getItem(int index) {
    return items.get(index);
  }

  public abstract DataNode copy();

  /** Takes the other node's name, kind, index and copies of its items. */
  protected void copyFrom(DataNode other) {
    name = other.name;
    kind = other.kind;
    index = other.index;
    // Cleared first, so copying into a node that already has items replaces them rather than
    // appending.
    items.clear();
    for (DataNode item : other.items) {
      // Each item goes through its own copy() rather than being shared by reference.
      items.add(item.copy());
    }
  }
}
