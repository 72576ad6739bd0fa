package CyvoVel;

import java.util.Vector;

/**
 * One segment of an EDI document: its tag, its elements (CompositeRecords) in order and the
 * definition it follows, if known. In the XML form a tag that is no valid element name is kept
 * as the segment name.
 */
public class SegmentRecord implements ElementContainer {

  private String tag = "";
  private String segmentName = "";
  private CompositeNode schema;
  private String text;
  private final Vector<CompositeRecord> composites = new Vector<CompositeRecord>();

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    // A null tag is stored as "".
    this.tag = tag == null ? "" : tag;
  }

  public String getSegmentName() {
    return segmentName;
  }

  public void setSegmentName(String segmentName) {
    this.segmentName = segmentName;
  }

  public CompositeNode getSchema() {
    return schema;
  }

  /** Sets the definition, and gives each element the definition at its position. */
  public void setSchema(CompositeNode schema) {
    this.schema = schema;
    for (int i = 0; schema != null && i < composites.size(); i++) {
      // Definitions go by position: element i gets child node i of the definition.
      composites.get(i).setSchema(schema.getChildNode(i));
    }
  }

  /** The number of elements up to the last one that is not empty. */
  public int getCompositeCount() {
    // For example, elements "A", "" and "" give 1, while getAllCompositeCount gives 3.
    int count = composites.size();
    while (count > 0 && composites.get(count - 1).isEmpty()) {
      count--;
    }
    return count;
  }

  public int getAllCompositeCount() {
    return composites.size();
  }

  /** The element at the position, or null past the last. */
  public CompositeRecord getComposite(int index) {
    return index < composites.size() ? composites.get(index) : null;
  }

  public void addComposite(CompositeRecord composite) {
    composites.add(composite);
  }

  /** The value of the element at the position, or "" when there is none. */
  public String getFieldValue(int index) {
    return index < composites.size() ? composites.get(index).getValue() : "";
  }

  /**
   * Sets the value of the element at the position, adding empty elements up to it as needed;
   * added elements are named after the definition, or the tag and position ("SE01").
   */
  public void setElement(int index, String value) {
    // For example, setElement(2, "x") on a segment SE with no elements adds SE01, SE02 and SE03,
    // then sets SE03 to x.
    while (composites.size() <= index) {
      CompositeRecord composite = new CompositeRecord();
      SchemaType field = schema == null ? null : schema.getChildNode(composites.size());
      composite.setSchema(field);
      composite.setName(field != null ? field.getName() : elementName(composites.size()));
      composites.add(composite);
    }
    composites.get(index).setValue(value);
  }

  /** Whether the element at the position holds a number. */
  public boolean isValidControlNumber(int index) {
    return StringCompare.isNumeric(getFieldValue(index));
  }

  /** The text the segment was read from, or its tag when it was not read from text. */
  public String getSegmentText() {
    return text == null ? tag : text;
  }

  public void setSegmentText(String text) {
    this.text = text;
  }

  /** Whether an element of this name holds text. */
  @Override
  public boolean containsElement(String name) {
    for (CompositeRecord composite : composites) {
      if (composite.getName().equals(name) && !composite.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /** The name an element at the position has without a definition: the tag and the position from 1 in two digits. */
  public String elementName(int index) {
    // For example, index 0 gives "SE01" and index 9 gives "SE10".
    return tag + (index < 9 ? "0" : "") + (index + 1);
  }
}
