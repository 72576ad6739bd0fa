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
    if (value.isObject()) {
      for (Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> member : value.properties()) {
        node.children.add(of(member.getKey(), member.getValue()));
      }
    } else if (value.isArray()) {
      for (com.fasterxml.jackson.databind.JsonNode element : value) node.children.add(of("", element));
    } else {
      node.text = value.asText();
    }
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

  /** The member with this name, or null. */
  JsonNode member(String childName) {
    for (JsonNode child : children) {
      if (child.name.equals(childName)) return child;
    }
    return null;
  }

  /** The text of a value ("" for an object or array). */
  public String getValue() {
    return text;
  }
}
