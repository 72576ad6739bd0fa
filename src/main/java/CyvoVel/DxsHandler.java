package CyvoVel;

/**
 * The handler EdiXmlWriter uses for UCS/DEX interchanges: DXS and DXE around ST transaction sets, with no groups.
 * It gives the envelope tags and the default delimiters; the rest is the base's.
 */
class DxsHandler extends BaseWriter {

  public DxsHandler() {
    // The empty entries stand for the group tags, which this syntax does not have.
    specialTags = new String[] { "DXS", "", "ST", "SE", "", "DXE" };
  }

  @Override
  public int getSyntaxId() {
    return 7;
  }

  @Override
  public void initDelimiters(EdiDelimiters d) {
    d.setElementSeparator('*');
    d.setComponentSeparator('>');
    d.setSegmentTerminator('~');
    // 0 means no release character.
    d.setReleaseChar((char) 0);
  }
}
