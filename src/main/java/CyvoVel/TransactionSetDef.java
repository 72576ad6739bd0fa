package CyvoVel;

/**
 * The schema of one transaction set (message), such as an X12 850: the root of its tree of
 * segments and loops, with the standard's version and the document type ("850").
 */
public class TransactionSetDef extends Segment {

  private String documentType;
  private String standardsVersion;
  private String specName;

  public String getDocumentType() {
    return documentType;
  }

  public void setDocumentType(String documentType) {
    this.documentType = documentType;
  }

  public String getStandardsVersion() {
    return standardsVersion;
  }

  public void setStandardsVersion(String standardsVersion) {
    this.standardsVersion = standardsVersion;
  }

  public void setSpecName(String specName) {
    this.specName = specName;
  }

  /** The child at the position when it is a segment definition; null for a loop. */
  public CompositeNode getGroupChild(int index) {
    // Only the upper bound is checked here, so an index past the end gives null.
    Segment child = index < getChildCount() ? getChild(index) : null;
    // Null for any child that is not a CompositeNode.
    return child instanceof CompositeNode ? (CompositeNode) child : null;
  }

  @Override
  public int getSchemaKind() {
    return 0;
  }
}
