package CyvoVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns a JSON response into rows for the request's row handler. The body is taken in chunks
 * (append) and read at finish. Each element at the repeat path ("/json/apps", "/json/properties/*",
 * "/json": the document root is "json", * stands for any member, the items of an array stand each
 * at the array's path) is a row. A row holds each value under its path below the element, the parts
 * joined by '_' (creator/code gives creator_code); the values of an array are several values of one
 * name; an object whose members are all objects (options, fields) also gives its member names as
 * values of its own name. An aggregate path gives the element there as JSON text under the
 * aggregate's name, an element-map path its value under the mapped name. With a sub-repeat path
 * (subtable requests), each item there is a row, with the values of its parent element.
 */
public class ResponseParser {
  /**
   * Reading floats as BigDecimal keeps their written digits, so asText gives 1.10 rather than 1.1.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

  private final RequestDocument request;
  private final StringBuilder text = new StringBuilder();
  private boolean subtable;
  private String format = "json";
  private Hashtable<String, String> aggregates = new Hashtable<String, String>();
  private String subRepeatElement;
  private boolean strictMode;
  private boolean useVectorItems = true;
  private Hashtable<String, String> elementMap = new Hashtable<String, String>();
  private String repeatElement = "/json";
  private boolean ignoreCase;
  private String contentType;
  private String aggregatedPath;

  public ResponseParser(RequestDocument request) {
    this.request = request;
  }

  public void setSubtable(boolean subtable) {
    this.subtable = subtable;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  /** Aggregate paths with the names their JSON text is given under. */
  public void setAggregates(Hashtable<String, String> aggregates) {
    this.aggregates = aggregates;
  }

  public void setSubRepeatElement(String subRepeatElement) {
    this.subRepeatElement = subRepeatElement;
  }

  /** In strict mode a response whose content type is not JSON is refused. */
  public void setStrictMode(boolean strictMode) {
    this.strictMode = strictMode;
  }

  /** Without vector items an array of values is one value, its JSON text. */
  public void setUseVectorItems(boolean useVectorItems) {
    this.useVectorItems = useVectorItems;
  }

  /** Paths whose values are also given under other names, the repeat path, and whether paths match ignoring case. */
  public void setElementMap(Hashtable<String, String> elementMap, String repeatElement, boolean ignoreCase) {
    this.elementMap = elementMap;
    this.repeatElement = repeatElement;
    this.ignoreCase = ignoreCase;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void append(String chunk) {
    text.append(chunk);
  }

  /** Reads the body and hands each row to the request's row handler. */
  public void finish() throws CatalogException {
    // Only JSON can be read; any other format fails before the body is looked at.
    if (!"json".equalsIgnoreCase(format)) {
      throw new CatalogException("ResponseFormat", "The response format '" + format + "' cannot be read.");
    }
    // A response with no content type passes even in strict mode. The check is a case-insensitive
    // "contains json", so application/problem+json passes.
    if (strictMode && contentType != null && !contentType.toLowerCase().contains("json")) {
      throw new CatalogException("ResponseFormat", "The response is " + contentType + ", not JSON.");
    }
    // An empty or blank body gives no rows and no error.
    if (text.toString().trim().isEmpty()) {
      return;
    }
    JsonNode root;
    try {
      root = MAPPER.readTree(text.toString());
    } catch (Exception e) {
      throw new CatalogException("ResponseFormat", "The response is not valid JSON: " + ExceptionUtil.getMessage(e), e);
    }
    // The first part names the root and is not matched against anything. Matching starts at part
    // 1, so "/json/apps" matches member apps of the root.
    String[] path = PlatformUtils.tokenize(repeatElement, "/");
    List<Object[]> elements = new ArrayList<Object[]>();
    // The root's path is "/" plus the first part as written, or "/json" when the path has no
    // parts.
    find(root, path, 1, "/" + (path.length > 0 ? path[0] : "json"), elements);
    for (Object[] element : elements) {
      rows((JsonNode) element[0], (String) element[1]);
    }
  }

  /** Collects (node, path) of the elements at path[i..] below node, which stands at nodePath. */
  private void find(JsonNode node, String[] path, int i, String nodePath, List<Object[]> found) {
    // An array is passed through at the same path and part index. Each item therefore stands at
    // the array's path, and a repeat path that ends at an array gives one element per item.
    if (node.isArray()) {
      for (JsonNode item : node) {
        find(item, path, i, nodePath, found);
      }
    } else if (i >= path.length) {
      found.add(new Object[] { node, nodePath });
    } else if (node.isObject()) {
      for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
        Map.Entry<String, JsonNode> field = it.next();
        // "*" matches any member. Names compare exactly or ignoring case, according to ignoreCase.
        if (path[i].equals("*") || same(path[i], field.getKey())) {
          find(field.getValue(), path, i + 1, nodePath + "/" + field.getKey(), found);
        }
      }
    }
  }

  private void rows(JsonNode element, String elementPath) throws CatalogException {
    // The sub-repeat path applies only to subtable requests that name one.
    String subPath = subtable && !PlatformUtils.isNullOrEmpty(subRepeatElement) ? absolute(subRepeatElement) : null;
    // Unless the sub-repeat path lies strictly below this element, the element is a single row.
    if (subPath == null || !startsWithPath(subPath, elementPath)) {
      ParameterRecord row = new ParameterRecord();
      flatten(element, "", elementPath, row, null);
      request.getRows().handleRecord(row);
      return;
    }
    // These are the parts of the sub-repeat path below the element. For example,
    // "/json/apps/versions" under "/json/apps" gives [versions]. find starts at part 0 because no
    // part names the element itself.
    String[] rest = PlatformUtils.tokenize(subPath.substring(elementPath.length()), "/");
    List<Object[]> items = new ArrayList<Object[]>();
    find(element, rest, 0, elementPath, items);
    // Item values are named under the joined parts. For example, member number of a versions item
    // gives versions_number.
    String prefix = String.join("_", rest);
    for (Object[] item : items) {
      ParameterRecord row = new ParameterRecord();
      // Each row first takes the parent's values, leaving out the sub-repeat subtree, then the
      // item's own values.
      flatten(element, "", elementPath, row, subPath);
      flatten((JsonNode) item[0], prefix, (String) item[1], row, null);
      request.getRows().handleRecord(row);
    }
  }

  /** Adds the values of node, which stands at nodePath, under name to row; skipPath and below left out. */
  private void flatten(JsonNode node, String name, String nodePath, ParameterRecord row, String skipPath) {
    // The sub-repeat subtree is left out because its items are rows of their own.
    if (skipPath != null && same(nodePath, skipPath)) {
      return;
    }
    String aggregate = lookup(aggregates, nodePath);
    // Array items share the array's path. aggregatedPath holds that path while they are walked, so
    // an aggregate is added once for the array and not again for each item.
    if (aggregate != null && !nodePath.equals(aggregatedPath)) {
      row.add(aggregate, node.toString());
    }
    String mapped = lookup(elementMap, nodePath);
    // A mapped name takes single values only. An array's items match the same path and are mapped
    // one by one.
    if (mapped != null && !node.isArray() && !node.isNull()) {
      row.add(mapped, node.isValueNode() ? node.asText() : node.toString());
    }
    // A JSON null adds nothing under its own name, though an aggregate above has already recorded
    // it.
    if (node.isNull()) {
      return;
    }
    // At the element itself (empty name), a value is named after the last part of its path. For
    // example, a string item at "/json/apps" is named apps.
    String valueName = name.isEmpty() ? lastPart(nodePath) : name;
    if (node.isValueNode()) {
      row.add(valueName, node.asText());
    } else if (node.isArray()) {
      // Without vector items, an array of plain values becomes one value, its JSON text. Arrays
      // that hold objects or arrays are still walked.
      if (!useVectorItems && allValues(node)) {
        row.add(valueName, node.toString());
        return;
      }
      // Saved and restored so that nested arrays each guard their own path.
      String outer = aggregatedPath;
      aggregatedPath = nodePath;
      for (JsonNode item : node) {
        // Items keep the array's name and path, so they add several values under one name.
        flatten(item, name, nodePath, row, skipPath);
      }
      aggregatedPath = outer;
    } else {
      // An empty object does not count as all-objects, so it adds no member names.
      boolean allObjects = node.size() > 0;
      for (JsonNode member : node) {
        allObjects &= member.isObject();
      }
      for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
        Map.Entry<String, JsonNode> field = it.next();
        // At the element itself (empty name), member names are not added as values.
        if (allObjects && !name.isEmpty()) {
          row.add(name, field.getKey());
        }
        // For example, member code of creator becomes creator_code at ".../creator/code".
        flatten(field.getValue(), name.isEmpty() ? field.getKey() : name + "_" + field.getKey(),
            nodePath + "/" + field.getKey(), row, skipPath);
      }
    }
  }

  private static boolean allValues(JsonNode array) {
    for (JsonNode item : array) {
      if (!item.isValueNode()) {
        return false;
      }
    }
    return true;
  }

  private String lookup(Hashtable<String, String> paths, String nodePath) {
    // A linear scan. Keys may lack the leading "/" and are made absolute before comparing.
    for (Map.Entry<String, String> e : paths.entrySet()) {
      if (same(absolute(e.getKey()), nodePath)) {
        return e.getValue();
      }
    }
    return null;
  }

  private boolean startsWithPath(String path, String prefix) {
    // Requires a "/" right after the prefix, so "/json/apps" does not count as below "/json/app".
    // The path must also be strictly longer than the prefix.
    return path.length() > prefix.length() && path.charAt(prefix.length()) == '/'
        && same(path.substring(0, prefix.length()), prefix);
  }

  private boolean same(String a, String b) {
    return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
  }

  private static String absolute(String path) {
    return path.startsWith("/") ? path : "/" + path;
  }

  private static String lastPart(String path) {
    // A path with no "/" is returned whole, since lastIndexOf gives -1.
    return path.substring(path.lastIndexOf('/') + 1);
  }
}
