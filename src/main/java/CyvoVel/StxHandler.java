package CyvoVel;

/**
 * The handler EdiXmlWriter makes for syntax id 4: STX interchanges, laid out as UnbHandler's.
 */
class StxHandler extends UnbHandler {

  @Override
  public int getSyntaxId() {
    // Only the syntax id differs; everything else is UnbHandler's.
    return 4;
  }
}
