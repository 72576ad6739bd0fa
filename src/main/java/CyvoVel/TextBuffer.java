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

	// ---- SSH server (issue 20) ----

	public int append(char c) {
		return append(String.valueOf(c));
	}

	/** True when the text equals the string. */
	public boolean equals(String value) {
		return text.equals(value);
	}

	public int trimStart() {
		return setText(text.replaceAll("^\\s+", ""));
	}

	public int trimEnd() {
		return setText(text.replaceAll("\\s+$", ""));
	}
}
