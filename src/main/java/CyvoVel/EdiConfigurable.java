package CyvoVel;

/**
 * A component whose log settings a ConfigStore keeps: it fills in the macros of the log path
 * ("%MessageId%", ...) and holds the log level.
 */
interface EdiConfigurable {

	/**
	 * Appends the value of the macro (its name without the percent signs) to buf.
	 * @return false when the component has no value for it.
	 */
	boolean appendTo(StringBuffer buf, String prop);

	int getLogLevel();

	/**
	 * Holds the level the ConfigStore keeps for this component.
	 */
	void setLogLevel(int value);
}
