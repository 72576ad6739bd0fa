package CyvoVel;

/**
 * One configuration request made through ComponentBase.config: "Name" asks for the value of a
 * setting, "Name=value" sets it. Names compare without regard to case; the value is kept as given.
 */
public class ConfigProperty {

	private final String name;
	/** null for a read. */
	private final String value;

	public ConfigProperty(String setting) {
		// The split is at the first '=', so the value may hold more: "A=b=c" gives name "A" and
		// value "b=c". The value is not trimmed.
		int eq = setting.indexOf('=');
		if (eq < 0) {
			name = setting.trim();
			value = null;
		} else {
			name = setting.substring(0, eq).trim();
			value = setting.substring(eq + 1);
		}
	}

	public String getName() {
		return name;
	}

	/** Whether the request is for the setting with this name. */
	public boolean hasName(String settingName) {
		// A trailing bracket index is dropped before comparing, so "AcceptData[1.0]" matches
		// "AcceptData".
		return name.replaceFirst("\\[.*\\]$", "").equalsIgnoreCase(settingName);
	}

	/** Whether the request reads the setting rather than changing it. */
	public boolean isGet() {
		return value == null;
	}

	/** The value to set, "" for a read. */
	public String getValue() {
		return value == null ? "" : value;
	}

	/** The value to set as a boolean: "true" (in any case) or "1" is true, anything else false. */
	public boolean getBoolean() {
		String v = getValue().trim();
		return v.equalsIgnoreCase("true") || v.equals("1");
	}

	// ---- indexed and numeric settings ----

	/** The text in brackets after the name: "AcceptData[1.0]" gives "1.0"; "" when there is none. */
	public String getIndexText() {
		int at = name.indexOf('[');
		return at < 0 || !name.endsWith("]") ? "" : name.substring(at + 1, name.length() - 1).trim();
	}

	/** The index as a number; 0 when there is none. */
	public int getIndex() {
		String index = getIndexText();
		// A non-integer index such as "1.0" throws NumberFormatException here.
		return index.length() == 0 ? 0 : Integer.parseInt(index);
	}

	public int getInt() {
		// For a read the value is "", so getInt and getLong throw NumberFormatException.
		return Integer.parseInt(getValue().trim());
	}

	public long getLong() {
		return Long.parseLong(getValue().trim());
	}
}
