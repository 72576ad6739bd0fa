package CyvoVel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads JSON text (through Jackson) and selects its nodes by path: "/json" is the document's top
 * value, "/json/Name" a member of it, and so on.
 */
public class JsonReader {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private String input = "";
  private boolean buildDom;
  private int inputFormat;
  private JsonNode root;
  private JsonNode current;

  /**
   * @param owner the component that reads
   * @param syncObject its lock
   */
  public JsonReader(Object owner, Object syncObject) {
  }

  public void setInput(String text) {
    input = text;
  }

  /** Whether parse keeps the document as nodes for paths to select; false only checks the text. */
  public void setBuildDom(boolean value) {
    buildDom = value;
  }

  /** The form of the input; every form is read as JSON text. */
  public void setInputFormat(int format) {
    inputFormat = format;
  }

  /** @throws ComponentException when the input is not JSON */
  public void parse() {
    try {
      com.fasterxml.jackson.databind.JsonNode tree = MAPPER.readTree(input);
      // Without buildDom, or with a null tree, there is no root, and every path lookup then fails.
      root = buildDom && tree != null ? JsonNode.of("json", tree) : null;
    } catch (JsonProcessingException e) {
      throw new ComponentException(-1, "JSON parse error: " + e.getOriginalMessage(), e);
    }
    // Each parse resets the selection to the root.
    current = root;
  }

  /** @throws ComponentException when no node stands at the path */
  public void setXPath(String path) {
    if (!tryXPath(path)) throw new ComponentException(-1, "No JSON node at " + path + ".");
  }

  /** Selects the node at the path; false, keeping the selection, when there is none. */
  public boolean tryXPath(String path) {
    String[] steps = StringUtil.split(path, "/", true, false);
    JsonNode node = root;
    // The first step must be the root's name "json"; e.g. "/json/a/[2]" selects the second child
    // of member a.
    if (node == null || steps.length == 0 || !steps[0].equals(node.name)) return false;
    // The walk stops at the first step that names no member.
    for (int i = 1; i < steps.length && node != null; i++) node = node.member(steps[i]);
    if (node == null) return false;
    current = node;
    return true;
  }

  /** The text of the selected node. */
  public String getValue() {
    // "" when nothing is selected.
    return current == null ? "" : current.getValue();
  }

  public JsonNode getNode() {
    return current;
  }
}
