package CyvoVel;

/**
 * The definition of an element of a segment: its name, how often it may occur (maxOccurs -1 for
 * unbounded), notes and a description.
 */
public class SchemaType extends XmlDocumentBase {

  private String name;
  /**
   * Both counts default to 1, so an element occurs exactly once unless they are set.
   */
  private int minOccurs = 1;
  private int maxOccurs = 1;
  private String notes;
  private String description;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getMinOccurs() {
    return minOccurs;
  }

  public void setMinOccurs(int minOccurs) {
    this.minOccurs = minOccurs;
  }

  public void setMaxOccurs(int maxOccurs) {
    this.maxOccurs = maxOccurs;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** Whether the element is made of components. */
  public boolean isComposite() {
    return false;
  }
}
