package CyvoVel;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads JSON text into a TreeElement tree: one root element, objects and arrays as elements with
 * children (valueType TreeBuilder.TYPE_OBJECT / TYPE_ARRAY), values as leaves with valueType 2
 * string, 3 number, 4 boolean, 5 null (value "null").
 */
public class JsonParser {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * The tree of the text under one root element named rootName at rootPath. With indexArrays the
   * items of an array are named [0], [1], ... (paths ".../name/[0]"); without, each item takes
   * the name and path of its array, as repeated elements do.
   */
  public Vector<TreeElement> parse(String rootPath, String rootName, String text, boolean indexArrays)
      throws CatalogException {
    JsonNode node;
    try {
      node = MAPPER.readTree(text);
    } catch (Exception e) {
      throw new CatalogException("JsonParse", "The JSON text cannot be read: " + ExceptionUtil.getMessage(e), e);
    }
    Vector<TreeElement> tree = new Vector<TreeElement>();
    tree.add(element(rootName, rootPath, node, indexArrays));
    return tree;
  }

  private static TreeElement element(String name, String path, JsonNode node, boolean indexArrays) {
    TreeElement e = new TreeElement();
    e.name = name;
    e.path = path;
    // A null node and a JSON null both become the value "null" with type 5.
    if (node == null || node.isNull()) {
      e.value = "null";
      e.valueType = 5;
    } else if (node.isObject()) {
      e.valueType = TreeBuilder.TYPE_OBJECT;
      for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
        Map.Entry<String, JsonNode> field = it.next();
        // Paths are joined with "/" as they are; a member name holding "/" is not escaped.
        e.children.add(element(field.getKey(), path + "/" + field.getKey(), field.getValue(), indexArrays));
      }
    } else if (node.isArray()) {
      e.valueType = TreeBuilder.TYPE_ARRAY;
      for (int i = 0; i < node.size(); i++) {
        // Counted from 0, unlike JsonNode's [n]. For "a":[1,2] at /r/a, indexArrays gives children
        // [0] and [1] at /r/a/[0] and /r/a/[1]; without it, both are named a at /r/a.
        String itemName = indexArrays ? "[" + i + "]" : name;
        e.children.add(element(itemName, indexArrays ? path + "/" + itemName : path, node.get(i), indexArrays));
      }
    } else {
      e.value = node.asText();
      e.valueType = node.isNumber() ? 3 : node.isBoolean() ? 4 : 2;
    }
    return e;
  }
}
