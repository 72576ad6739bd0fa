package CyvoVel;

/**
 * The handler EdiXmlWriter uses for HL7 batch files: FHS and FTS around BHS batches of MSH messages.
 * It gives the envelope tags and the default delimiters; the rest is the base's.
 */
class FhsHandler extends BaseWriter {

  public FhsHandler() {
    // HL7 batches have no message trailer, so that slot is "", keeping the others in place.
    specialTags = new String[] { "FHS", "BHS", "MSH", "", "BTS", "FTS" };
  }

  @Override
  public int getSyntaxId() {
    return 5;
  }

  @Override
  public void initDelimiters(EdiDelimiters d) {
    d.setElementSeparator('|');
    d.setComponentSeparator('^');
    d.setSegmentTerminator('\r');
    d.setReleaseChar('\\');
  }
}
