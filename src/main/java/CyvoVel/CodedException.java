package CyvoVel;

/**
 * An Exception carrying an integer error code. The code is mutable after construction and its
 * meaning is left to subclasses and callers.
 */
public class CodedException extends Exception {

	private int errorCode;

	/**
	 * Constructs a new CodedException with the specified error code.
	 * @param _error_code descriptive integer for subclasses.
	 */
	public CodedException(int _error_code) {
		super();
		this.errorCode = _error_code;
	}

	/**
	 * Constructs a new CodedException with the specified error code and detail message.
	 * @param _error_code descriptive integer for subclasses.
	 * @param _message the detail message. The detail message is saved for later retrieval by
	 * the Throwable.getMessage() method.
	 */
	public CodedException(int _error_code, String _message) {
		super(_message);
		this.errorCode = _error_code;
	}

	/**
	 * Constructs a new CodedException with the specified error code and detail message.
	 * @param _error_code descriptive integer for subclasses.
	 * @param _message the detail message. The detail message is saved for later retrieval by
	 * the Throwable.getMessage() method.
	 * @param _cause the cause (which is saved for later retrieval by the Throwable.getCause() method).
	 * (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public CodedException(int _error_code, String _message, Throwable _cause) {
		super(_message, _cause);
		this.errorCode = _error_code;
	}

	/**
	 * Gets the exception error code.
	 * @return error code
	 */
	public int getErrorCode() {

		return this.errorCode;

	}

	/**
	 * Sets the exception error code.
	 * @param _error_code exception error code.
	 */
	public void setErrorCode(int _error_code) {

		// Changes only the code; the message and cause stay as they were when the exception was
		// constructed.
		this.errorCode = _error_code;
	}
}
