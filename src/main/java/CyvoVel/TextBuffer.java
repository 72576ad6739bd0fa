package CyvoVel;

/* Simple holder for a piece of text.
 */
public class TextBuffer {

	/**
	 * Text is never null: the constructor, clear and setText(null) all store an empty string.
	 */
	private String text;
	public TextBuffer() {
		text = "";
	}
	
	/**
	 * get text length
	 * 
	 * @return int
	 */
	public int length() {
		return text.length();
	}

	/** 
	 * clear the buffer
	 */
	public int clear() {
		// The int results of the mutators are always 0.
		text = "";
		return 0;
	}

	/**
	 * get text in buffer
	 * 
	 * @return String
	 */
	public String asString() {
		return text;
	}

	/**
	 * get text in buffer
	 * 
	 * @return String
	 */
	public String value() {
		return text;
	}

	/**
	 * get text in buffer
	 * 
	 * @return String
	 */
	public String getText() {
		return text;
	}

	/**
	 * assign text to buffer; null clears it
	 * 
	 * @param value String
	 * @return int
	 */
	public int setText(String value) {
		if (value == null) {
			this.text = "";
		} else {
			this.text = value;
		}
		return 0;
	}

	/**
	 * assign text to buffer
	 * 
	 * @param t TextBuffer
	 * @return int
	 */
	public int setText(TextBuffer t) {
		// Takes the other buffer's text as it is. A null argument is not handled.
		this.text = t.getText();
		return 0;
	}

	/**
	 * append text to buffer
	 * 
	 * @param value String
	 * @return int
	 */
	public int append(String value) {
		// Appending builds a new string each time, so the cost grows with the length of the text.
		this.text = this.text + value;
		return 0;
	}

	// ---- SSH server ----

	public int append(char c) {
		return append(String.valueOf(c));
	}

	/** True when the text equals the string. */
	public boolean equals(String value) {
		// An overload taking a String, not an override of Object.equals; a null argument gives
		// false.
		return text.equals(value);
	}

	public int trimStart() {
		// In a Java regex \s matches only ASCII white space, so this can leave characters that
		// trim() would remove.
		return setText(text.replaceAll("^\\s+", ""));
	}

	public int trimEnd() {
		return setText(text.replaceAll("\\s+$", ""));
	}

	// ---- Box client ----

	public int append(long value) {
		return append(String.valueOf(value));
	}

	public boolean equalsIgnoreCase(String value) {
		return text.equalsIgnoreCase(value);
	}

	/** Sets the text to the String.format result. */
	public int format(String pattern, Object... args) {
		return setText(String.format(pattern, args));
	}

	public int appendFormat(String pattern, Object... args) {
		return append(String.format(pattern, args));
	}

	/** Appends the value URL-encoded (UTF-8; a space becomes %20). */
	public int appendEncoded(String value) {
		// URLEncoder first turns '+' into %2B and a space into '+', so only the spaces become %20:
		// "a b+c" gives "a%20b%2Bc".
		return append(java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20"));
	}

	public boolean endsWith(String suffix) {
		return text.endsWith(suffix);
	}

	public boolean contains(String part) {
		return text.contains(part);
	}

	/** Replaces every occurrence of target (taken literally). */
	public int replace(String target, String replacement) {
		return setText(text.replace(target, replacement));
	}

	/** Drops the first count characters. */
	public int removeFirst(int count) {
		return setText(StringUtil.substringFrom(text, count));
	}

	/** Keeps the characters from start up to, not including, end. */
	public int keepRange(int start, int end) {
		return setText(StringUtil.substring(text, start, end));
	}

	public String substringFrom(int start) {
		return StringUtil.substringFrom(text, start);
	}

	public char charAt(int index) {
		// Throws when index is outside 0 to length() - 1.
		return text.charAt(index);
	}

	public int indexOf(char c) {
		return text.indexOf(c);
	}

	public int lastIndexOf(char c) {
		return text.lastIndexOf(c);
	}

	/** Removes white space at both ends. */
	public int trim() {
		return setText(text.trim());
	}

	public int toLowerCase() {
		// Uses the default locale's case rules.
		return setText(text.toLowerCase());
	}

	// ---- XML security ----

	/** Keeps the first length characters. */
	public int setLength(int length) {
		// length must be from 0 to length(); substring throws otherwise, and the text is never
		// padded.
		text = text.substring(0, length);
		return 0;
	}

	public int appendBuffer(TextBuffer t) {
		return append(t.getText());
	}

	/** Holds the bytes, one character each (ISO-8859-1), so getBytes gives them back. */
	public int setBytes(byte[] data) {
		// ISO-8859-1 maps every byte 0 to 255 to exactly one character, so the bytes come back
		// unchanged.
		return setText(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	/** The text as bytes, one for each character (ISO-8859-1). */
	public byte[] getBytes() {
		// A character above 255 becomes '?', so only text made from bytes is sure to round-trip.
		return text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** Sets the text to the base64 form of the first length bytes of data. */
	public int encode(byte[] data, int length) {
		// copyOf pads with zero bytes when length exceeds data.length and throws on a negative
		// length.
		return setText(java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(data, length)));
	}

	// ---- WS-Security ----

	public boolean startsWith(String prefix) {
		return text.startsWith(prefix);
	}

	/** Appends the bytes, one character each (ISO-8859-1), as setBytes holds them. */
	public int appendBytes(byte[] data) {
		return append(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	/** Replaces the base64 text by the bytes it encodes, held as setBytes holds them. */
	public int decode() {
		return setBytes(StringUtil.decodeBase64(text));
	}
}
