package CyvoVel;

/**
 * The events a component fires: errors, log lines, messages (the output) and progress. Setting
 * cancel[0] in onProgress stops the work.
 */
public interface ComponentEvents {

	void onError(int code, String message);

	void onLog(String message, int level, String detail);

	void onMessage(String message);

	/**
	 * cancel is a one-element array so the listener can answer back; setting cancel[0] to true
	 * stops the work.
	 */
	void onProgress(long bytesProcessed, int percent, int state, boolean[] cancel);
}
