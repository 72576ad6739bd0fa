package CyvoVel;

/**
 * Writes JSON text front to back: objects and arrays are opened and closed, members named before
 * their values, and the commas between members and items are put in by the writer.
 * Value types: 2 string, 3 number, 4 boolean (written as given), 5 null.
 */
public class JsonStreamWriter {

	private final StringBuilder text = new StringBuilder();
	/**
	 * Whether a value has been written at the current level, so the next one needs a comma. After
	 * an object or array closes, its level holds a value: itself.
	 */
	private boolean hasValue;
	/** A name was written and its value comes next. */
	private boolean afterName;

	/** Drops the text written so far. */
	public void reset() {
		text.setLength(0);
		hasValue = false;
		afterName = false;
	}

	public void beginObject() {
		open('{');
	}

	public void endObject() {
		close('}');
	}

	public void beginArray() {
		open('[');
	}

	public void endArray() {
		close(']');
	}

	public void writeName(String name) {
		separate();
		quote(name);
		text.append(':');
		afterName = true;
	}

	public void writeValue(String value, int type) {
		separate();
		if (type == 5 || value == null) {
			text.append("null");
		} else if (type == 3 || type == 4) {
			// Numbers and booleans are written as given, unquoted and unchecked.
			text.append(value);
		} else {
			quote(value);
		}
		hasValue = true;
	}

	/** Writes JSON text as it is, in the place of a value. */
	public void writeRaw(String json) {
		separate();
		text.append(json);
		// Empty raw text leaves hasValue as it was, so no comma is added on its account.
		hasValue = json.length() > 0 || hasValue;
	}

	public String toJson() {
		return text.toString();
	}

	private void open(char c) {
		separate();
		text.append(c);
		// An opened object or array starts a level with no value, so its first item gets no comma.
		hasValue = false;
	}

	private void close(char c) {
		// Nesting is not checked; each begin must be matched by the caller.
		text.append(c);
		hasValue = true;
	}

	private void separate() {
		// A value right after its name takes no comma; the name took it. E.g. names a, b give
		// {"a":1,"b":[2,3]}.
		if (afterName) {
			afterName = false;
		} else if (hasValue) {
			text.append(',');
		}
	}

	private void quote(String s) {
		text.append('"').append(com.fasterxml.jackson.core.io.JsonStringEncoder.getInstance().quoteAsString(s)).append('"');
	}
}
