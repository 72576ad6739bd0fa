package CyvoVel;

/**
 * A property of a user message (eb:MessageProperties) or of a payload (eb:PartProperties): a
 * name, a value and an optional type.
 */
public class MessageProperty {

	private final String name;
	private final String value;
	private final String type;

	public MessageProperty(String name, String value) {
		this(name, value, "");
	}

	public MessageProperty(String name, String value, String type) {
		this.name = name;
		this.value = value;
		// A null type is stored as "", so getType never returns null; name and value are kept
		// exactly as given.
		this.type = type == null ? "" : type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}
}
