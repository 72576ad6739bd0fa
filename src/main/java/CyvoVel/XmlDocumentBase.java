package CyvoVel;

/**
 * Base of the library's small data and document classes. It makes them Cloneable, so that the
 * super.clone() of their clone methods gives a shallow copy instead of throwing.
 */
public class XmlDocumentBase implements Cloneable {
}
