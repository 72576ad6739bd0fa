package CyvoVel;

/**
 * The EDIFACT interchange handler: UNB, UNG, UNH, UNT, UNE and UNZ envelopes, delimiters from
 * the UNA service string advice, and the syntax identifier and version of UNB01 ("UNOC:3").
 */
class EdifactHandler extends BaseWriter {

  /**
   * Version 1 and an empty identifier stay in place until a UNB whose first element has at least
   * two components is read.
   */
  private int syntaxVersion = 1;
  private String syntaxIdentifier = "";

  public EdifactHandler() {
    // Slots run interchange, group and message header, then message, group and interchange
    // trailer; FhsHandler fills the same six slots.
    specialTags = new String[] { "UNB", "UNG", "UNH", "UNT", "UNE", "UNZ" };
  }

  /**
   * Reads the delimiters of a UNA: "UNA", then the component separator, element separator,
   * decimal mark, release character, repetition separator and segment terminator. A space for the
   * release character or repetition separator means none; the terminator may be missing.
   * @throws ComponentException when the text is no UNA of at least 8 characters.
   */
  public static void parseUna(String una, EdiDelimiters delimiters) {
    // startsWith is checked first so that the message shows the text as given. Example: "UNA:+.?
    // '" is 9 characters and gives ':' component, '+' element, '?' release, no repetition
    // separator, '\'' terminator.
    if (!una.startsWith("UNA") || una.length() < 8) {
      throw new ComponentException(1106, "Invalid UNA segment: " + una);
    }
    delimiters.setComponentSeparator(una.charAt(3));
    delimiters.setElementSeparator(una.charAt(4));
    // The decimal mark at index 5 is not kept in the delimiters.
    delimiters.setReleaseChar(una.charAt(6) == ' ' ? 0 : una.charAt(6));
    delimiters.setRepetitionSeparator(una.charAt(7) == ' ' ? 0 : una.charAt(7));
    // With exactly 8 characters the terminator is 0.
    delimiters.setSegmentTerminator(una.length() > 8 ? una.charAt(8) : 0);
  }

  public int getSyntaxVersion() {
    return syntaxVersion;
  }

  public void setSyntaxVersion(int version) {
    syntaxVersion = version;
  }

  public void setSyntaxIdentifier(String identifier) {
    syntaxIdentifier = identifier;
  }

  @Override
  public int getSyntaxId() {
    return 1;
  }

  @Override
  public void initDelimiters(EdiDelimiters d) {
    d.setComponentSeparator(':');
    d.setElementSeparator('+');
    d.setReleaseChar('?');
    d.setRepetitionSeparator((char) 0);
    d.setSegmentTerminator('\'');
  }

  /**
   * Reads the UNB. When the text is a UNA its delimiters are taken and the UNB is read from the
   * input; otherwise the text is the UNB, read with the default delimiters.
   */
  @Override
  public SegmentRecord readSegment(InputSource input, String text) throws ComponentException {
    // The UNA comes before the UNB, so its delimiters must be set before the UNB is read and
    // split.
    if (text.startsWith("UNA")) {
      parseUna(text, getDelimiters());
      text = input.readSegment(getDelimiters());
      if (text == null) {
        throw new ComponentException(1003, "Did not find UNB segment");
      }
    }
    // The UNB is always split with the current delimiters: the UNA's, or those already set.
    SegmentRecord unb = super.readSegment(input, text);
    if (!"UNB".equals(unb.getTag())) {
      throw new ComponentException(1003, "Did not find UNB segment");
    }
    // Composite 0 is UNB01; "UNOC:3" gives identifier "UNOC" and version 3.
    CompositeRecord syntax = unb.getComposite(0);
    // With fewer than two components, the identifier and version from earlier are kept.
    if (syntax != null && syntax.getAllComponentCount() > 1) {
      setSyntaxIdentifier(syntax.getComponent(0).getValue());
      setSyntaxVersion(StringCompare.toInt(syntax.getComponent(1).getValue()));
    }
    return unb;
  }

  /** UNB05, the interchange control reference. */
  @Override
  public String getInterchangeControl(SegmentRecord unb) {
    // Field indexes start at 0, so 4 is UNB05.
    return unb.getFieldValue(4);
  }

  /** UNG05, the group reference number. */
  @Override
  public String getGroupControl(SegmentRecord ung) {
    return ung.getFieldValue(4);
  }

  /** UNH01, the message reference number. */
  @Override
  public String getTransactionControl(SegmentRecord unh) {
    return unh.getFieldValue(0);
  }

  @Override
  public String getSegmentControl(SegmentRecord segment) {
    return segment.getFieldValue(0);
  }
}
