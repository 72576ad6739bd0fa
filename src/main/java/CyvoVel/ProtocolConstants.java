package CyvoVel;

/**
 * The component base of the protocol components, which also holds their shared byte constants
 * (line and header delimiters); those come in with the components that use them.
 */
public class ProtocolConstants extends ComponentBase {

	/**
	 * Passes the context to ComponentBase unchanged; the byte constants are static and shared by
	 * all instances.
	 */
	public ProtocolConstants(Object context) {
		super(context);
	}

	// ---- SFTP client ----

	/** A line feed, the line end of Unix servers. */
	static final byte[] LF = {10};

	/** The line end of this system. */
	static final byte[] SYSTEM_EOL = System.lineSeparator().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

	// ---- WS-Security ----

	/** A line end. */
	protected static final byte[] CRLF = {13, 10};
	/** What ends a line of a MIME message. */
	protected static final byte[] LINE_DELIMITER = CRLF;
	/** What ends the header block of a MIME part: an empty line. */
	protected static final byte[] HEADER_DELIMITER = {13, 10, 13, 10};
}
