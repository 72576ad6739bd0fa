package CyvoVel;

/**
 * The base of the EDI syntax handlers (X12, EDIFACT, ...) and of EdiXmlWriter, which wraps one of
 * them. A handler knows its syntax's delimiters, its envelope segments and how to read the
 * interchange header and fill envelope headers and trailers.
 *
 * The six special tags are, in order: the interchange header, group header and transaction
 * header, then the transaction trailer, group trailer and interchange trailer ("ISA", "GS", "ST",
 * "SE", "GE", "IEA" for X12). EdiXmlWriter uses its own six ("Interchange", ..., "/Interchange")
 * as the XML element each envelope segment opens or closes; the tag tests below answer for one
 * position each, and say what writeSegment makes of it.
 */
public class BaseWriter {

  /**
   * Empty until a subclass fills them; in the base only an empty tag matches the header and
   * trailer tests.
   */
  protected String[] specialTags = new String[] { "", "", "", "", "", "" };
  private EdiDelimiters delimiters;
  private boolean dynamicDelimiters;
  private String version = "";

  public BaseWriter() {
    // initDelimiters can be overridden and runs during construction, before a subclass's field
    // initialisers.
    delimiters = new EdiDelimiters();
    initDelimiters(delimiters);
  }

  /** The syntax: 0 X12, 1 EDIFACT, 2 the XML writer, 3 to 5 and 7 the other envelopes. */
  public int getSyntaxId() {
    // -1: the base is no syntax.
    return -1;
  }

  /** Sets the syntax's default delimiters. */
  public void initDelimiters(EdiDelimiters delimiters) {
  }

  public EdiDelimiters getDelimiters() {
    return delimiters;
  }

  public void setDelimiters(EdiDelimiters value) {
    // The values are copied into the object held, so a reference taken from getDelimiters sees
    // them; passing that same object changes nothing.
    if (value != delimiters) {
      delimiters.copyFrom(value);
    }
  }

  /** Whether delimiters are taken from each interchange rather than fixed. */
  public boolean isDynamicDelimiters() {
    return dynamicDelimiters;
  }

  public void setDynamicDelimiters(boolean value) {
    dynamicDelimiters = value;
  }

  /** The version of the standard, as the interchange or group header gives it. */
  public String getVersion() {
    return version;
  }

  protected void setVersion(String value) {
    // Null is kept as "", so getVersion never returns null.
    version = value == null ? "" : value;
  }

  /** The version a segment follows: the handler's. */
  public String getSegmentVersion(SegmentRecord segment) {
    return getVersion();
  }

  /** Whether versions allow what came with X12 4020 (the repetition separator); none here. */
  public boolean isVersionAtLeast() {
    return false;
  }

  /** Whether data is checked beyond the envelope; the base checks nothing more. */
  public boolean isStrict() {
    return false;
  }

  /** Whether documents of the syntax come in an interchange envelope. */
  public boolean hasEnvelope() {
    return true;
  }

  /** The handler a wrapper works through, or null. */
  public BaseWriter getDelegate() {
    return null;
  }

  /** The text written before each segment. */
  public String getPrefix() {
    return "";
  }

  /** Back to the state after construction: default delimiters, no version. */
  public void clear() {
    // Unlike setDelimiters, this replaces the object, so references taken earlier from
    // getDelimiters no longer follow the handler.
    delimiters = new EdiDelimiters();
    initDelimiters(delimiters);
    version = "";
  }

  /** Lets go of what reading and writing took; the base holds nothing. */
  public void release() {
  }

  /** The definition of an envelope segment of the syntax, or null. */
  public CompositeNode findSegment(String name) {
    return null;
  }

  /**
   * Reads the interchange header from its text, taking the delimiters it sets; text that follows
   * it comes from the input. The base reads the text with the current delimiters.
   */
  public SegmentRecord readSegment(InputSource input, String text) throws ComponentException {
    SegmentParser parser = new SegmentParser();
    parser.setDelimiters(getDelimiters());
    parser.parse(input, text);
    // finish completes the parse; the interchange is read only after it.
    parser.finish();
    SegmentRecord segment = parser.getInterchange();
    // With the base's findSegment the schema is always null.
    segment.setSchema(findSegment(segment.getTag()));
    return segment;
  }

  /** Checks a segment read and takes what the handler needs from it; the base does nothing. */
  public void prepareSegment(SegmentRecord segment) {
  }

  /** Done with a segment; the base does nothing. */
  public void finishSegment(SegmentRecord segment) {
  }

  /** Checks the control number of an envelope header; the base does nothing. */
  public void validateControlNumbers(SegmentRecord segment) {
  }

  public void prepareInterchangeHeader(SegmentRecord segment) {
  }

  public void prepareGroupHeader(SegmentRecord segment) {
  }

  /** Fills a transaction header for a transaction set of the schema (which may be null) and the name. */
  public void prepareTransactionHeader(TransactionSetDef transactionSetDef, String name, SegmentRecord segment) {
  }

  /** Fills the interchange trailer: the number of groups (or transactions) and the header's control number. */
  public void prepareInterchangeTrailer(SegmentRecord header, SegmentRecord trailer, int count) {
    // Element 0 holds the count and element 1 the header's control number: 3 groups give "3", and
    // with no header the control is "".
    trailer.setTag(getInterchangeName());
    trailer.setElement(0, Integer.toString(count));
    trailer.setElement(1, header == null ? "" : getInterchangeControl(header));
  }

  /** Fills the group trailer: the number of transactions and the header's control number. */
  public void prepareGroupTrailer(SegmentRecord header, SegmentRecord trailer, int count) {
    trailer.setTag(getGroupName());
    trailer.setElement(0, Integer.toString(count));
    trailer.setElement(1, header == null ? "" : getGroupControl(header));
  }

  /** Fills the transaction trailer: the number of segments (with header and trailer) and the header's control number. */
  public void prepareTransactionTrailer(TransactionSetDef transactionSetDef, SegmentRecord header,
      SegmentRecord trailer, int count) {
    trailer.setTag(getTransactionName());
    trailer.setElement(0, Integer.toString(count));
    trailer.setElement(1, header == null ? "" : getTransactionControl(header));
  }

  public String getSenderId(SegmentRecord segment) {
    return "";
  }

  public String getReceiverId(SegmentRecord segment) {
    return "";
  }

  public String getDateTime(SegmentRecord segment) {
    return "";
  }

  /** The control number of an envelope header (by its tag), or the segment's own. */
  public String getControlNumber(SegmentRecord segment) {
    String tag = segment.getTag();
    // An envelope header is known by its tag; any other segment gets its own control number.
    if (tag.equals(specialTags[0])) {
      return getInterchangeControl(segment);
    } else if (tag.equals(specialTags[1])) {
      return getGroupControl(segment);
    } else if (tag.equals(specialTags[2])) {
      return getTransactionControl(segment);
    }
    return getSegmentControl(segment);
  }

  public String getInterchangeControl(SegmentRecord segment) {
    return "";
  }

  public String getGroupControl(SegmentRecord segment) {
    return "";
  }

  public String getTransactionControl(SegmentRecord segment) {
    return "";
  }

  public String getSegmentControl(SegmentRecord segment) {
    return "";
  }

  public String[] getSpecialTags() {
    // The array itself is returned; changing it changes the handler's tags.
    return specialTags;
  }

  public String getInterchangeHeaderName() {
    return specialTags[0];
  }

  public String getGroupHeaderName() {
    return specialTags[1];
  }

  public String getTransactionHeaderName() {
    return specialTags[2];
  }

  /** The transaction trailer's tag. */
  public String getTransactionName() {
    return specialTags[3];
  }

  /** The group trailer's tag. */
  public String getGroupName() {
    return specialTags[4];
  }

  /** The interchange trailer's tag. */
  public String getInterchangeName() {
    return specialTags[5];
  }

  /** The default namespace of the XML of a transaction set; the base gives none (""). */
  public String getTransactionSetName() {
    return "";
  }

  /** The interchange header: the XML root element, with the delimiters and a Meta header. */
  public boolean isRootTag(String tag) {
    return tag.equals(specialTags[0]);
  }

  /** The group header: an element with a Meta header. */
  public boolean isTransactionTag(String tag) {
    return tag.equals(specialTags[1]);
  }

  /** The transaction header: an element holding the transaction set's element, whose Meta it writes. */
  public boolean isSetTag(String tag) {
    return tag.equals(specialTags[2]);
  }

  /** The transaction trailer: it closes the transaction set's element and its holder. */
  public boolean isInterchangeTag(String tag) {
    return tag.equals(specialTags[3]);
  }

  /** The group trailer: it closes the group's element. */
  public boolean isGroupTag(String tag) {
    return tag.equals(specialTags[4]);
  }

  /** A tag beginning with the interchange trailer's: it closes the root element. */
  public boolean startsWithSpecial(String tag) {
    // Every tag starts with "", so an empty trailer tag must not match.
    return specialTags[5].length() > 0 && tag.startsWith(specialTags[5]);
  }
}
