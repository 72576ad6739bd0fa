package CyvoVel;

import java.util.Map;
import java.util.Vector;

/**
 * A node of a JSON document read by JsonReader: an object holds its members as children (each
 * with its name), an array its elements (without names), a value its text.
 */
public class JsonNode {

  String name = "";
  String text = "";
  Vector<JsonNode> children = new Vector<JsonNode>();

  /** An empty node: no children, no text. */
  public JsonNode() {
  }

  /** The node for a value of a Jackson tree, under the member name given. */
  static JsonNode of(String name, com.fasterxml.jackson.databind.JsonNode value) {
    JsonNode node = new JsonNode();
    node.name = name;
    // The codes follow the list at type; any other Jackson node kind counts as 2, a string.
    node.type = value.isObject() ? 0 : value.isArray() ? 1 : value.isNumber() ? 3 : value.isBoolean() ? 4 : value.isNull() ? 5 : 2;
    if (value.isObject()) {
      for (Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> member : value.properties()) {
        node.children.add(of(member.getKey(), member.getValue()));
      }
    } else if (value.isArray()) {
      for (com.fasterxml.jackson.databind.JsonNode element : value) node.children.add(of("", element));
    } else {
      // For objects and arrays the text stays "".
      node.text = value.asText();
    }
    // Links each child to the one after it; the last child keeps next null.
    for (int i = 1; i < node.children.size(); i++) node.children.get(i - 1).next = node.children.get(i);
    return node;
  }

  /** The number of children. */
  public int size() {
    return children.size();
  }

  public JsonNode get(int index) {
    return children.get(index);
  }

  /** The member with this name, or an empty node when there is none. */
  public JsonNode getChild(String childName) {
    JsonNode child = member(childName);
    return child == null ? new JsonNode() : child;
  }

  /** The member with this name, or null. "[n]" names the n-th child, counted from 1. */
  JsonNode member(String childName) {
    if (childName.startsWith("[") && childName.endsWith("]")) {
      // "[1]" is the first child. An index outside 1..size gives null, and a non-numeric one such
      // as "[x]" makes parseInt throw.
      int n = Integer.parseInt(childName.substring(1, childName.length() - 1));
      return n >= 1 && n <= children.size() ? children.get(n - 1) : null;
    }
    for (JsonNode child : children) {
      // The first child with the name wins; array elements are named "", so only "[n]" reaches
      // them.
      if (child.name.equals(childName)) return child;
    }
    return null;
  }

  /** The text of a value ("" for an object or array). */
  public String getValue() {
    return text;
  }

  // ---- Box client ----

  /** 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null (as read by JsonReader). */
  int type = 2;
  private JsonNode next;

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public JsonNode getFirstChild() {
    return children.isEmpty() ? null : children.get(0);
  }

  /** The next member or element of the parent, or null. */
  public JsonNode getNext() {
    return next;
  }

  /** The node written back as JSON text. */
  String toJson() {
    StringBuilder out = new StringBuilder();
    if (type == 0 || type == 1) {
      out.append(type == 0 ? '{' : '[');
      for (JsonNode child : children) {
        // Before the first child only the opening bracket is in out, so a length above 1 means a
        // child was written.
        if (out.length() > 1) out.append(',');
        if (type == 0) out.append('"').append(com.fasterxml.jackson.core.io.JsonStringEncoder.getInstance().quoteAsString(child.name)).append("\":");
        out.append(child.toJson());
      }
      return out.append(type == 0 ? '}' : ']').toString();
    }
    if (type == 2) return out.append('"').append(com.fasterxml.jackson.core.io.JsonStringEncoder.getInstance().quoteAsString(text)).append('"').toString();
    // Numbers and booleans are written as their text, unquoted.
    return type == 5 ? "null" : text;
  }
}
