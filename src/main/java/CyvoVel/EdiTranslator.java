package CyvoVel;

/**
 * Translates EDI interchanges (X12, EDIFACT) to their XML form and back, through EdiXmlWriter.
 *
 * EDI to XML: the text is read segment by segment (InputSource); the interchange header goes to
 * the syntax handler, which takes the delimiters from it, and every other segment is parsed
 * with them (SegmentParser), named after the transaction set's schema when one is set, and
 * written as XML. Envelope segments get EdiXmlWriter's envelope tags first, so that they open
 * and close the Interchange, FunctionalGroup and TransactionSet elements.
 *
 * XML to EDI: the XML is fed to EdiXmlWriter a tag at a time; each segment it completes, with
 * envelope trailers filled from the counts, is written as EDI text (SegmentWriter).
 */
public class EdiTranslator {

  private TransactionSetDef schema;
  private String lineBreak = "\n";

  /** The schema of the transaction sets, or null to name elements by tag and position. */
  public void setSchema(TransactionSetDef schema) {
    this.schema = schema;
  }

  /**
   * Sets the schema from a records-file grammar, such as "850004010.py" with its
   * "records004010.py" beside it.
   * @throws ComponentException when a file cannot be read or breaks the grammar.
   */
  public void setRecordsFile(String grammarFile) {
    schema = RecordsFileParser.openRecordsFile(grammarFile).toTransactionSetDef();
  }

  /**
   * @throws ComponentException when the text holds no X12 or EDIFACT interchange, or a segment breaks
   * the syntax's rules.
   */
  public String toXml(String edi) {
    InputSource input = new InputSource(edi);
    EdiXmlWriter writer = new EdiXmlWriter();
    // The first tag picks the syntax: delegate 0 for X12, 1 for EDIFACT.
    if (input.startsWith("ISA")) {
      writer.createDelegate(0);
    } else if (input.startsWith("UNA") || input.startsWith("UNB")) {
      writer.createDelegate(1);
    } else {
      throw new ComponentException(1003, "Did not find an ISA, UNA or UNB segment");
    }
    BaseWriter handler = writer.getDelegate();
    // The X12 header has a fixed length, and so has the UNA.
    String first = handler.getSyntaxId() == 0 ? input.read(106)
        : input.startsWith("UNA") ? input.read(9) : input.readSegment(handler.getDelimiters());
    // The header sets the delimiters, so every later segment can be read only after this.
    SegmentRecord segment = handler.readSegment(input, first);
    // The writer needs the same delimiters to write the segments back.
    writer.setDelimiters(handler.getDelimiters());

    StringBuilder out = new StringBuilder();
    SegmentRecord interchange = segment;
    SegmentRecord group = null;
    SegmentRecord transaction = null;
    int groups = 0;
    int transactions = 0;
    int segments = 0;
    while (segment != null) {
      String tag = segment.getTag();
      writer.prepareSegment(segment);
      handler.validateControlNumbers(segment);
      // Compared by reference: only the first segment is the interchange header, even when a later
      // one has its tag.
      if (segment == interchange) {
        writer.prepareInterchangeHeader(segment);
      } else if (tag.equals(handler.getGroupHeaderName())) {
        group = segment;
        groups++;
        // The transaction count restarts with each group, for that group's trailer.
        transactions = 0;
        writer.prepareGroupHeader(segment);
      } else if (tag.equals(handler.getTransactionHeaderName())) {
        transaction = segment;
        transactions++;
        // The segment count restarts with each transaction set.
        segments = 0;
        writer.prepareTransactionHeader(schema, segment.getFieldValue(0), segment);
      } else if (tag.equals(handler.getTransactionName())) {
        // Adds 2 for the header and the trailer, e.g. 5 body segments give a count of 7.
        writer.prepareTransactionTrailer(schema, transaction, segment, segments + 2);
      } else if (tag.equals(handler.getGroupName())) {
        writer.prepareGroupTrailer(group, segment, transactions);
      } else if (tag.equals(handler.getInterchangeName())) {
        // With no groups, the trailer counts the transaction sets instead.
        writer.prepareInterchangeTrailer(interchange, segment, groups == 0 ? transactions : groups);
      } else {
        // Only body segments count; envelope segments never do.
        segments++;
      }
      writer.writeSegment(segment, lineBreak, false, false, out);
      out.append(lineBreak);
      String text = input.readSegment(handler.getDelimiters());
      // A null from readSegment ends the input.
      segment = text == null ? null : parse(handler, text);
    }
    return out.toString();
  }

  /**
   * @throws ComponentException when the XML is not well-formed or not in the layout toXml writes.
   */
  public String toEdi(String xml) {
    EdiXmlWriter reader = new EdiXmlWriter();
    reader.setPreserveWhitespace(true);
    StringBuilder out = new StringBuilder();
    String[] errors = new String[1];
    BaseWriter handler = null;
    // Fed a tag at a time: each chunk runs to the next '>' or to the end of the text.
    for (int pos = 0; pos < xml.length();) {
      int end = xml.indexOf('>', pos);
      end = end < 0 ? xml.length() : end + 1;
      SegmentRecord segment = reader.parseSegment(xml.substring(pos, end), errors);
      pos = end;
      if (errors[0] != null) {
        throw new ComponentException(1014, "Invalid input: " + errors[0]);
      }
      if (segment == null) {
        // This tag completed no segment yet.
        continue;
      }
      // The handler is known only once the first segment completes, so it is taken then.
      if (handler == null) {
        handler = reader.getDelegate();
        if (reader.isUnaSeen()) {
          handler.setDelimiters(reader.getDelimiters());
          // Only EDIFACT writes a UNA line, and it goes before the first segment.
          if (handler.getSyntaxId() == 1) {
            out.append(una(handler.getDelimiters())).append(lineBreak);
          }
        }
      }
      String tag = segment.getTag();
      handler.prepareSegment(segment);
      if (tag.equals(handler.getInterchangeHeaderName())) {
        handler.prepareInterchangeHeader(segment);
      } else if (tag.equals(handler.getGroupHeaderName())) {
        handler.prepareGroupHeader(segment);
      } else if (tag.equals(handler.getTransactionHeaderName())) {
        handler.prepareTransactionHeader(schema, segment.getFieldValue(0), segment);
      }
      out.append(handler.getPrefix());
      SegmentWriter.write(segment, handler.getDelimiters(), out);
      out.append(lineBreak);
    }
    return out.toString();
  }

  /** Parses one segment, with the schema's definition of its tag. */
  private SegmentRecord parse(BaseWriter handler, String text) {
    SegmentParser parser = new SegmentParser();
    EdiDelimiters delimiters = handler.getDelimiters();
    parser.setDelimiters(delimiters);
    int at = text.indexOf(delimiters.getElementSeparator());
    // Text with no element separator is a tag alone.
    String tag = at < 0 ? text : text.substring(0, at);
    CompositeNode definition = handler.findSegment(tag);
    // The handler's envelope definitions come before the schema's.
    if (definition == null && schema != null) {
      definition = schema.findSegment(tag);
    }
    parser.setSchema(definition);
    parser.parse(null, text);
    parser.finish();
    return parser.getInterchange();
  }

  /** The UNA that gives these delimiters (with '.' as the decimal mark). */
  private static String una(EdiDelimiters d) {
    // A missing character is written as a space, keeping the UNA at six characters after its tag,
    // e.g. ':', '+', '?', '*', '\'' give "UNA:+.?*'".
    char release = d.getReleaseChar() == 0 ? ' ' : d.getReleaseChar();
    char repetition = d.getRepetitionSeparator() == 0 ? ' ' : d.getRepetitionSeparator();
    return "UNA" + d.getComponentSeparator() + d.getElementSeparator() + '.' + release + repetition
        + d.getSegmentTerminator();
  }
}
