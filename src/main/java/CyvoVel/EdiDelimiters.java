package CyvoVel;

/**
 * The separators of an EDI interchange: component (sub-element), element, repetition, segment
 * terminator and release (escape) character. A character 0 means the syntax has none.
 */
public class EdiDelimiters {

  /**
   * All start as 0, so a new instance has no delimiters and isEmpty is true.
   */
  private char componentSeparator;
  private char elementSeparator;
  private char repetitionSeparator;
  private char segmentTerminator;
  private char releaseChar;

  public char getComponentSeparator() {
    return componentSeparator;
  }

  public void setComponentSeparator(char c) {
    componentSeparator = c;
  }

  public char getElementSeparator() {
    return elementSeparator;
  }

  public void setElementSeparator(char c) {
    elementSeparator = c;
  }

  public char getRepetitionSeparator() {
    return repetitionSeparator;
  }

  public void setRepetitionSeparator(char c) {
    repetitionSeparator = c;
  }

  public char getSegmentTerminator() {
    return segmentTerminator;
  }

  public void setSegmentTerminator(char c) {
    segmentTerminator = c;
  }

  public char getReleaseChar() {
    return releaseChar;
  }

  public void setReleaseChar(char c) {
    releaseChar = c;
  }

  /** Whether no delimiter is set at all. */
  public boolean isEmpty() {
    // Any one delimiter set, even the release character alone, makes this false.
    return componentSeparator == 0 && elementSeparator == 0 && repetitionSeparator == 0
        && segmentTerminator == 0 && releaseChar == 0;
  }

  /**
   * Copies the values, so later changes to other do not show here.
   */
  public void copyFrom(EdiDelimiters other) {
    componentSeparator = other.componentSeparator;
    elementSeparator = other.elementSeparator;
    repetitionSeparator = other.repetitionSeparator;
    segmentTerminator = other.segmentTerminator;
    releaseChar = other.releaseChar;
  }
}
