package CyvoVel;

import java.util.Vector;

/**
 * Builds small XML elements from named values. The values are made as attributes, the form in
 * which EdiParser reads a rule ({@code <relVal valType="2" subjects="A,B"/>}).
 */
public class XmlElementFactory {

  /** A value named name holding the number. */
  public static XmlAttribute createIntElement(String name, int value) {
    return createTextElement(name, Integer.toString(value));
  }

  /** A value named name holding the text. */
  public static XmlAttribute createTextElement(String name, String value) {
    return new XmlAttribute(name, "", "", value);
  }

  /** An element named name, in the namespace, carrying the values. */
  public static XmlElement createElement(String name, Vector values, String namespace) {
    Vector<XmlAttribute> attributes = new Vector<XmlAttribute>();
    for (Object value : values) {
      // Every item must be an XmlAttribute; any other raises ClassCastException.
      attributes.add((XmlAttribute) value);
    }
    // No prefix, so the qualified name is the bare name. No parent, and offsets of -1.
    return new XmlElement(null, "", name, namespace, name, attributes, new Vector<XmlNamespace>(), -1, -1);
  }
}
