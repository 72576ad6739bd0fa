package CyvoVel;

/**
 * The handler EdiXmlWriter uses for TRADACOMS interchanges: STX and END around MHD messages in BAT batches.
 * It gives the envelope tags and the default delimiters; the rest is the base's.
 */
class UnbHandler extends BaseWriter {

  public UnbHandler() {
    // These envelope and batch segments are the ones the base treats specially.
    specialTags = new String[] { "STX", "BAT", "MHD", "MTR", "EOB", "END" };
  }

  @Override
  public int getSyntaxId() {
    return 3;
  }

  @Override
  public void initDelimiters(EdiDelimiters d) {
    // The defaults are + between elements, : between components, ' after a segment and ? as the
    // release character.
    d.setElementSeparator('+');
    d.setComponentSeparator(':');
    d.setSegmentTerminator('\'');
    d.setReleaseChar('?');
  }
}
