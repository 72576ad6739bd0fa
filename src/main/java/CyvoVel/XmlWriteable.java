package CyvoVel;

/**
 * A node that an EventWriter can write out whole; XmlElement is one.
 */
interface XmlWriteable {
}
