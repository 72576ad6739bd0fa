package CyvoVel;

import java.util.Hashtable;

/**
 * A grammar read from a records file: the structure of segments, the record definitions by
 * name, and what the file name tells: type 0 for an X12 name (transaction and version, as "850"
 * and "00401"), 1 for an EDIFACT name (message and version, as "ORDERS" and "D96A").
 */
public class RecordsFile {

  private int fileType = -1;
  private String firstPart;
  private String secondPart;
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
}
