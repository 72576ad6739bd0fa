package CyvoVel;

import java.util.Hashtable;

/**
 * A grammar read from a records file: the structure of segments, the record definitions by
 * name, and what the file name tells: type 0 for an X12 name (transaction and version, as "850"
 * and "00401"), 1 for an EDIFACT name (message and version, as "ORDERS" and "D96A").
 */
public class RecordsFile {

  /**
   * -1 until a type is set, so the type is then neither X12 nor EDIFACT.
   */
  private int fileType = -1;
  private String firstPart;
  private String secondPart;
  /**
   * Maps record name to RecordDef; segmentDef casts each entry it reads.
   */
  private Hashtable recordDefs;
  private Segment segment;

  public void setFileType(int fileType) {
    this.fileType = fileType;
  }

  public String getFirstPart() {
    return firstPart;
  }

  public void setFirstPart(String firstPart) {
    this.firstPart = firstPart;
  }

  public String getSecondPart() {
    return secondPart;
  }

  public void setSecondPart(String secondPart) {
    this.secondPart = secondPart;
  }

  /** The RecordDefs by record name. */
  public Hashtable getRecordDefs() {
    return recordDefs;
  }

  public void setRecordDefs(Hashtable recordDefs) {
    this.recordDefs = recordDefs;
  }

  /** The root of the structure. */
  public Segment getSegment() {
    return segment;
  }

  public void setSegment(Segment segment) {
    this.segment = segment;
  }

  /**
   * The grammar as the schema of a transaction set, of the first part's type ("850"). The first
   * segment of the structure heads the transaction set, and every segment with a LEVEL heads a
   * loop of itself and its LEVEL. The BOTSID field (the segment tag) is not an element.
   */
  public TransactionSetDef toTransactionSetDef() {
    TransactionSetDef def = new TransactionSetDef();
    def.setDocumentType(firstPart);
    def.setStandardsVersion(secondPart);
    // Both the structure and the record definitions must be set before this call.
    addLevel(def, segment);
    return def;
  }

  private void addLevel(Segment group, Segment head) {
    // The head's own segment comes first, then its children in order.
    group.addChild(segmentDef(head));
    for (int i = 0; i < head.getChildCount(); i++) {
      Segment s = head.getChild(i);
      // A segment without children becomes a segment definition. One with children becomes a loop
      // named tag + "Loop" that holds the segment first and then its children; N1 with child N3
      // gives N1Loop: N1, N3. The segment's occurrence limits go to the loop.
      Segment def = s.getChildCount() == 0 ? segmentDef(s) : new LeafNode();
      def.setMinOccurs(s.getMinOccurs());
      def.setMaxOccurs(s.getMaxOccurs());
      group.addChild(def);
      if (s.getChildCount() > 0) {
        def.setName(s.getTag() + "Loop");
        addLevel(def, s);
      }
    }
  }

  private CompositeNode segmentDef(Segment s) {
    CompositeNode node = new CompositeNode();
    node.setName(s.getTag());
    // Every tag in the structure needs a record definition.
    for (FieldDef f : ((RecordDef) recordDefs.get(s.getTag())).getFields()) {
      if (!f.getName().equals("BOTSID")) {
        node.addField(elementDef(f));
      }
    }
    return node;
  }

  private static SchemaType elementDef(FieldDef f) {
    SchemaType element;
    // A field without children becomes a simple element with length limits; one with children
    // becomes a composite, built the same way for each child.
    if (f.getChildren().isEmpty()) {
      SimpleSchemaType simple = new SimpleSchemaType();
      simple.setMinLength(f.getMinLength());
      simple.setMaxLength(f.getMaxLength());
      element = simple;
    } else {
      ComplexSchemaType composite = new ComplexSchemaType();
      for (FieldDef child : f.getChildren()) {
        composite.addField(elementDef(child));
      }
      element = composite;
    }
    element.setName(f.getName());
    // Usage 'M' makes the element required (min 1); any other usage gives min 0. The maximum is
    // not set here.
    element.setMinOccurs(f.getUsage() == 'M' ? 1 : 0);
    return element;
  }
}
