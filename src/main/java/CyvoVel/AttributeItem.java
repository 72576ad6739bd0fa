package CyvoVel;

import java.util.Vector;

/**
 * An item of named attributes: the request or response of a service call, or a store whose
 * attributes are kept elsewhere (ProfileStore).
 */
interface AttributeItem {
  /** An item of the attributes whose names match the filter (* stands for any text). */
  AttributeItem createChild(String filter, boolean flag);

  /** The attribute's value, or null when it has none. */
  String getAttribute(String name, boolean flag) throws CatalogException;

  /** Sets the attribute's value. */
  void setAttribute(String name, String value) throws CatalogException;

  /** The names of the attributes that match the pattern (* stands for any text). */
  Vector getAttributeNames(String pattern, boolean flag);

  Vector findNames(String pattern);

  String getValue(String name) throws CatalogException;
}
