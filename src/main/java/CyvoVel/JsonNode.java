package CyvoVel;

/**
 * A node of a JSON document read by JsonReader: a member of an object (named) or an item of an
 * array (no name). type: 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null. The value of
 * a string, number or boolean is its text; objects, arrays and null have the value "".
 */
public class JsonNode {

	private final String name;
	private final int type;
	private final String value;
	/** The node as JSON text. */
	private final String json;
	private JsonNode firstChild;
	private JsonNode next;

	JsonNode(String name, com.fasterxml.jackson.databind.JsonNode node) {
		this.name = name;
		this.json = node.toString();
		if (node.isObject()) {
			type = 0;
		} else if (node.isArray()) {
			type = 1;
		} else if (node.isNumber()) {
			type = 3;
		} else if (node.isBoolean()) {
			type = 4;
		} else if (node.isNull()) {
			type = 5;
		} else {
			type = 2;
		}
		value = type >= 2 && type <= 4 ? node.asText() : "";
		JsonNode last = null;
		java.util.Iterator<java.util.Map.Entry<String, com.fasterxml.jackson.databind.JsonNode>> members = node.fields();
		java.util.Iterator<com.fasterxml.jackson.databind.JsonNode> items = node.elements();
		while (type == 0 ? members.hasNext() : type == 1 && items.hasNext()) {
			JsonNode child;
			if (type == 0) {
				java.util.Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> member = members.next();
				child = new JsonNode(member.getKey(), member.getValue());
			} else {
				child = new JsonNode("", items.next());
			}
			if (last == null) {
				firstChild = child;
			} else {
				last.next = child;
			}
			last = child;
		}
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public JsonNode getFirstChild() {
		return firstChild;
	}

	public JsonNode getNext() {
		return next;
	}

	String toJson() {
		return json;
	}
}
