package CyvoVel;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads a JSON document and selects nodes in it by path. The document is the node "json"; a path
 * steps down by member name or by an array item's position counted from 1 in brackets:
 * "/json/entries/[1]/id" is the id of the first item of the entries array.
 */
public class JsonReader {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private String input = "";
	private boolean buildDom = true;
	private JsonNode root;
	private JsonNode current;

	public void setInput(String text) {
		input = text;
	}

	/** Whether parse builds the node tree; without it parse only checks the text. */
	public void setBuildDom(boolean buildDom) {
		this.buildDom = buildDom;
	}

	/** Reads the input; the current node is the document. */
	public void parse() {
		com.fasterxml.jackson.databind.JsonNode tree;
		try {
			tree = MAPPER.readTree(input);
		} catch (Exception e) {
			throw new DnsException(600, "The JSON text cannot be read: " + DnsException.describe(e), e);
		}
		root = buildDom && tree != null ? new JsonNode("json", tree) : null;
		current = root;
	}

	/** Makes the node at the path the current node; false, with nothing changed, when there is none. */
	public boolean tryXPath(String path) {
		JsonNode node = root;
		String[] steps = StringUtil.split(path, "/");
		if (node == null || steps.length < 2 || steps[0].length() > 0 || !steps[1].equals(node.getName())) {
			return false;
		}
		for (int i = 2; i < steps.length && node != null; i++) {
			String step = steps[i];
			JsonNode child = node.getFirstChild();
			if (step.startsWith("[") && step.endsWith("]")) {
				for (int n = Integer.parseInt(step.substring(1, step.length() - 1)); n > 1 && child != null; n--) {
					child = child.getNext();
				}
			} else {
				while (child != null && !step.equals(child.getName())) {
					child = child.getNext();
				}
			}
			node = child;
		}
		if (node == null) {
			return false;
		}
		current = node;
		return true;
	}

	/** Makes the node at the path the current node. */
	public void setXPath(String path) {
		if (!tryXPath(path)) {
			throw new DnsException(600, "The JSON document has no node at " + path + ".");
		}
	}

	public JsonNode getCurrentNode() {
		return current;
	}
}
