package CyvoVel;

import java.util.Vector;

/**
 * A header field of a MIME part, or a parameter of one.
 */
class MimeHeader {

	private final String name;
	private final String value;

	MimeHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * The header lines of a header block ("Name: value", CRLF between lines; folded lines are
	 * joined): for each line a MimeHeader with its whole value, followed by one for each of its
	 * parameters ("; name=value", the value without its quotes).
	 */
	static Vector parse(String text) {
		Vector headers = new Vector();
		// Folded lines (a line end followed by a space or tab) are joined with one space before
		// the split into lines.
		for (String line : text.replaceAll("\r?\n[ \t]+", " ").split("\r?\n")) {
			int colon = line.indexOf(':');
			// A line with no colon, or one that starts with a colon, is skipped.
			if (colon <= 0) {
				continue;
			}
			String value = line.substring(colon + 1).trim();
			headers.add(new MimeHeader(line.substring(0, colon).trim(), value));
			// parameters: ';' outside quotes starts one
			boolean quoted = false;
			int start = -1;
			for (int i = 0; i <= value.length(); i++) {
				// A ';' is taken to stand past the end, so the last parameter is flushed like the
				// others.
				char c = i < value.length() ? value.charAt(i) : ';';
				if (c == '"') {
					quoted = !quoted;
				} else if (c == ';' && !quoted) {
					if (start >= 0) {
						String parameter = value.substring(start, i);
						int eq = parameter.indexOf('=');
						if (eq > 0) {
							headers.add(new MimeHeader(parameter.substring(0, eq).trim(),
									ListUtil.unquote(parameter.substring(eq + 1).trim())));
						}
					}
					// The text before the first ';' is the header's main value, so it is never
					// taken as a parameter.
					start = i + 1;
				}
			}
		}
		return headers;
	}

	/** Whether the name is this one, ignoring case. */
	boolean hasName(String headerName) {
		return name.equalsIgnoreCase(headerName);
	}

	String getValue() {
		return value;
	}
}
