package CyvoVel;

/**
 * Helpers for items of lists in text.
 */
class ListUtil {

	/** The text without the double quotes around it, if it has them. */
	static String unquote(String text) {
		// The length check stops a lone " from passing both tests and then failing in substring.
		return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
	}

	// ---- AS4 ----

	/** The items, comma separated. */
	static String toDelimited(java.util.Vector items) {
		StringBuilder text = new StringBuilder();
		for (Object item : items) {
			// Items are joined as they are, so an item holding a comma splits into two in
			// fromDelimited.
			text.append(text.length() > 0 ? "," : "").append(item);
		}
		return text.toString();
	}

	/** Adds the comma-separated items of the text (trimmed, empty ones left out) to the list. */
	static void fromDelimited(java.util.Vector items, String text) {
		// For example "a,, b ," gives a and b: split drops trailing empty items, and the test
		// below drops the rest.
		for (String item : text.split(",")) {
			if (item.trim().length() > 0) {
				items.add(item.trim());
			}
		}
	}
}
