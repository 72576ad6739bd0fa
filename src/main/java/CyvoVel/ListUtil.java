package CyvoVel;

/**
 * Helpers for items of lists in text.
 */
class ListUtil {

	/** The text without the double quotes around it, if it has them. */
	static String unquote(String text) {
		return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
	}
}
