package CyvoVel;

/**
 * Receives the errors an XmlWriter reports through fireError.
 */
public interface XmlErrorListener {
	/**
	 * code and message come as passed to fireError.
	 */
	void onError(int code, String message);
}
