package CyvoVel;

/**
 * Base of the library's components. Settings come in through config: "Name" reads a setting and
 * "Name=value" changes it. Each request reaches handleConfig as one ConfigProperty; a subclass
 * answers the names it knows and hands the rest on to super, where an unknown name is an error.
 * Errors met while a component works are reported as events through fireError.
 */
public class ComponentBase {

	/** The caller's context object, handed on to the documents and writers a component makes. */
	protected Object context;

	/** The character encoding of the text the component writes. */
	private String encoding = "utf-8";

	public ComponentBase() {
		// A component made without a context has a null context.
		this(null);
	}

	public ComponentBase(Object context) {
		this.context = context;
	}

	/**
	 * Reads or changes a setting.
	 * @param setting "Name" to read the setting, "Name=value" to change it.
	 * @return the value read, or "" after a change.
	 * @throws ComponentException when the name is unknown or the value is not accepted.
	 */
	public String config(String setting) {
		// Reads and changes both reach handleConfig; ConfigProperty separates the name from any
		// "=value".
		return handleConfig(new ConfigProperty(setting));
	}

	/**
	 * Answers one configuration request. Subclasses override it for their own names and call
	 * super for the others.
	 */
	protected String handleConfig(ConfigProperty config) throws ComponentException {
		// Reached only when no subclass answered the name; the code is 201.
		throw new ComponentException(201, "Unknown configuration setting: \"" + config.getName() + "\".");
	}

	/**
	 * Reports an error event. The base has no one to tell; components that take a listener
	 * override it to hand the error on.
	 */
	public void fireError(int code, String message) {
	}

	protected String getEncoding() {
		return encoding;
	}

	protected void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	// ---- AS4 ----

	/** The listener is the subclass's to use. */
	public ComponentBase(Object listener, Object context) {
		// The listener is not stored here; a subclass that wants it keeps it itself.
		this(context);
	}

	/**
	 * version and about start as "" and not null.
	 */
	private String version = "";
	private String about = "";

	public Object getContext() {
		return context;
	}

	/** The version of the component. */
	protected void setVersion(String version) {
		this.version = version;
	}

	/** A line that says what the component is. */
	protected void setAbout(String about) {
		this.about = about;
	}

	// ---- WS-Security ----

	protected static final byte[] EMPTY_BYTES = new byte[0];
}
