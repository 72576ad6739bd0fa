package CyvoVel;

/**
 * Writes SegmentRecords as EDI text: the tag, each element after the element separator with its
 * repeats joined by the repetition separator and its components by the component separator, and
 * the segment terminator. Empty elements, repeats and components at the end are left out. A
 * delimiter or release character inside a value is written after the release character, when
 * the syntax has one.
 */
public class SegmentWriter {

  /**
   * The element's current repeat is moved while writing and put back to 0 afterwards, so a later
   * reader sees the first repeat again.
   */
  public static void write(SegmentRecord segment, EdiDelimiters delimiters, StringBuilder out) {
    out.append(segment.getTag());
    for (int i = 0; i < segment.getCompositeCount(); i++) {
      CompositeRecord element = segment.getComposite(i);
      out.append(delimiters.getElementSeparator());
      for (int r = 0; r < element.getRepeatCount(); r++) {
        element.setRepeat(r);
        if (r > 0) {
          out.append(delimiters.getRepetitionSeparator());
        }
        if (!element.isComposite()) {
          escape(element.getValue(), delimiters, out);
          continue;
        }
        for (int k = 0; k < element.getComponentCount(); k++) {
          ElementRecord component = element.getComponent(k);
          if (k > 0) {
            out.append(delimiters.getComponentSeparator());
          }
          escape(component.getValue(), delimiters, out);
          // Sub-elements follow their component, each after a component separator, the same as the
          // next component.
          for (int s = 0; s < component.getSubElementCount(); s++) {
            out.append(delimiters.getComponentSeparator());
            escape(component.getSubElement(s).getValue(), delimiters, out);
          }
        }
      }
      element.setRepeat(0);
    }
    // A terminator of 0 means the syntax has none; appending it would write a NUL character.
    if (delimiters.getSegmentTerminator() != 0) {
      out.append(delimiters.getSegmentTerminator());
    }
  }

  private static void escape(String value, EdiDelimiters delimiters, StringBuilder out) {
    char release = delimiters.getReleaseChar();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // A release character of 0 means the syntax has none, and then nothing is escaped. A
      // repetition separator of 0 likewise means none.
      if (release != 0 && (c == release || c == delimiters.getElementSeparator()
          || c == delimiters.getComponentSeparator() || c == delimiters.getSegmentTerminator()
          || (c == delimiters.getRepetitionSeparator() && c != 0))) {
        out.append(release);
      }
      out.append(c);
    }
  }
}
