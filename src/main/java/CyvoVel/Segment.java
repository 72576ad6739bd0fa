package CyvoVel;

import java.util.Vector;

/**
 * A node of an EDI schema tree: a transaction set, a segment, a loop, or, in the structure of a
 * records file, a segment with the segments nested under it (its LEVEL). It has a name or tag,
 * how often it may occur (maxOccurs -1 for unbounded), notes (its value) and its child nodes.
 */
public class Segment extends XmlDocumentBase {

  private String name;
  private String tag;
  /**
   * Both counts default to 1, so a node occurs exactly once unless they are set.
   */
  private int minOccurs = 1;
  private int maxOccurs = 1;
  private String value;
  private Segment parent;
  private final Vector<Segment> children = new Vector<Segment>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public int getMinOccurs() {
    return minOccurs;
  }

  public void setMinOccurs(int minOccurs) {
    this.minOccurs = minOccurs;
  }

  public int getMaxOccurs() {
    return maxOccurs;
  }

  public void setMaxOccurs(int maxOccurs) {
    this.maxOccurs = maxOccurs;
  }

  /** The notes of the node. */
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public Segment getParent() {
    return parent;
  }

  /** Adds a child node, which takes this node as its parent. */
  public void addChild(Segment child) {
    // A null child is still added to the list, but it gets no parent.
    if (child != null) {
      child.parent = this;
    }
    children.add(child);
  }

  public int getChildCount() {
    return children.size();
  }

  public Segment getChild(int index) {
    return children.get(index);
  }

  /** 0 for a transaction set, 1 for a segment definition, 2 for a loop, 3 for a plain node. */
  public int getSchemaKind() {
    return 3;
  }

  /** The first segment definition below this node, depth first, whose tag or base name is this tag; or null. */
  public CompositeNode findSegment(String segmentTag) {
    // Each child is tested before its own children are searched, so a match higher in the tree
    // wins over a deeper one.
    for (Segment child : children) {
      if (child instanceof CompositeNode && (segmentTag.equals(child.getTag())
          || segmentTag.equals(((CompositeNode) child).getBaseName()))) {
        return (CompositeNode) child;
      }
      // Null children are passed over, not searched.
      CompositeNode found = child == null ? null : child.findSegment(segmentTag);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
