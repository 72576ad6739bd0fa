package CyvoVel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An attribute value of a directive naming a file or a namespace. [name] in it stands for the
 * value of that name in the item being processed.
 */
public class Location {
  /**
   * A name holds no brackets, so in "[a[b]]" only [b] matches, and "[]" never does.
   */
  private static final Pattern REFERENCE = Pattern.compile("\\[([^\\[\\]]+)\\]");

  private final String value;
  private final DirectiveElement element;

  public Location(String value, DirectiveElement element) {
    this.value = value;
    this.element = element;
  }

  /** The value with each [name] replaced; a name the item has no value of fails. */
  public String resolve(ProcessingContext ctx) throws CatalogException {
    Matcher m = REFERENCE.matcher(value);
    StringBuffer text = new StringBuffer();
    while (m.find()) {
      String v = ctx.getItem().get(m.group(1));
      if (v == null) {
        throw new DirectiveException(element.name, "The item has no value named " + m.group(1) + ".", element);
      }
      // quoteReplacement keeps a $ or \ in the item's value from being read as a group reference.
      m.appendReplacement(text, Matcher.quoteReplacement(v));
    }
    // Keeps the text after the last reference; a value with no [name] comes back unchanged.
    return m.appendTail(text).toString();
  }
}
