package CyvoVel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * Builds a JSON document from values put at slash paths: "/json" is the document itself,
 * "/json/a/b" a member b of the object a, "/json/a[2]/b" member b of the third item of the array a
 * (objects and arrays are made as the paths need them). A path whose first part is not "json" is
 * written under a member of that name. The format (ValueFormat) says how a value is written.
 */
public class JsonWriter {
  private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

  /**
   * Members keep the order they were first put in; putting an existing member again keeps its
   * place.
   */
  private final Map<String, Object> root = new LinkedHashMap<String, Object>();

  /** A value written as JSON text as it is. */
  private static final class Raw {
    final String json;

    Raw(String json) {
      this.json = json;
    }
  }

  /** Puts the value as a string. */
  public void put(String path, String value) throws CatalogException {
    put(path, value, ValueFormat.STRING);
  }

  @SuppressWarnings("unchecked")
  public void put(String path, String value, int format) throws CatalogException {
    String[] parts = PlatformUtils.tokenize(path, "/");
    // An empty path and "/json" alone are rejected, since the document itself cannot take a value.
    if (parts.length == 0 || parts.length == 1 && parts[0].equals("json")) {
      throw new CatalogException("JsonPath", "The path '" + path + "' names no member of the document.");
    }
    Object container = root;
    // A leading "json" is skipped; any other first part becomes a top-level member.
    for (int i = parts[0].equals("json") ? 1 : 0; i < parts.length; i++) {
      boolean last = i == parts.length - 1;
      String part = parts[i];
      int bracket = part.indexOf('[');
      // This takes parts with no bracket; a bracket at the start, as in "[2]", or one not closed
      // at the end, as in "a[2", is rejected.
      if (bracket <= 0 || !part.endsWith("]")) {
        if (bracket >= 0) {
          throw new CatalogException("JsonPath", "The path '" + path + "' has a part this writer cannot place: " + part);
        }
        Map<String, Object> object = (Map<String, Object>) container;
        if (last) {
          object.put(part, leaf(value, format));
        } else {
          Object child = object.get(part);
          // A value already at this member that is not an object is replaced by a new object and
          // lost; the same holds for arrays and array items below.
          if (!(child instanceof Map)) {
            child = new LinkedHashMap<String, Object>();
            object.put(part, child);
          }
          container = child;
        }
        continue;
      }
      String name = part.substring(0, bracket);
      int index = PlatformUtils.parseInt(part.substring(bracket + 1, part.length() - 1), -1);
      // A negative index is rejected.
      if (index < 0) {
        throw new CatalogException("JsonPath", "The path '" + path + "' has a bad index: " + part);
      }
      Map<String, Object> object = (Map<String, Object>) container;
      Object array = object.get(name);
      if (!(array instanceof List)) {
        array = new ArrayList<Object>();
        object.put(name, array);
      }
      List<Object> items = (List<Object>) array;
      // Indexes count from 0, and the array is padded with nulls: a[2] on an empty array gives
      // [null,null,value].
      while (items.size() <= index) {
        items.add(null);
      }
      if (last) {
        items.set(index, leaf(value, format));
      } else {
        if (!(items.get(index) instanceof Map)) {
          items.set(index, new LinkedHashMap<String, Object>());
        }
        container = items.get(index);
      }
    }
  }

  private static Raw leaf(String value, int format) {
    if (value == null || format == ValueFormat.NULL) {
      return new Raw("null");
    }
    switch (format) {
      case ValueFormat.PLAIN:
        // Written unchanged and unchecked; blank text gives null.
        return new Raw(value.trim().isEmpty() ? "null" : value);
      case ValueFormat.NUMBER:
        if (value.trim().isEmpty()) {
          return new Raw("null");
        }
        // Only text matching NUMBER is written unquoted, after trimming: "1.5e3" stays a number,
        // while ".5", "+1" and "0x1F" become strings.
        return NUMBER.matcher(value.trim()).matches() ? new Raw(value.trim()) : new Raw(quote(value));
      case ValueFormat.BOOLEAN:
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
          // "TRUE" is written as true; anything else becomes a string.
          return new Raw(value.toLowerCase());
        }
        return new Raw(quote(value));
      default:
        return new Raw(quote(value));
    }
  }

  private static String quote(String s) {
    return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(s)) + "\"";
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    write(root, sb);
    return sb.toString();
  }

  private static void write(Object node, StringBuilder sb) {
    if (node instanceof Map) {
      sb.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
        if (!first) {
          sb.append(',');
        }
        first = false;
        sb.append(quote((String) e.getKey())).append(':');
        write(e.getValue(), sb);
      }
      sb.append('}');
    } else if (node instanceof List) {
      sb.append('[');
      boolean first = true;
      for (Object item : (List<?>) node) {
        if (!first) {
          sb.append(',');
        }
        first = false;
        write(item, sb);
      }
      sb.append(']');
    } else if (node == null) {
      sb.append("null");
    } else {
      // Every leaf is a Raw, so its text goes out as it is.
      sb.append(((Raw) node).json);
    }
  }
}
