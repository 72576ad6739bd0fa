package CyvoVel;

/**
 * What the helpers of an XML-security component use of it: the input XML and a place to report
 * progress within the component's current range.
 */
interface ProgressSource {

	/**
	 * The whole input XML as text.
	 */
	String getInputXml();

	/** Reports progress at offset points past the start of the current range. */
	void updateProgress(int offset, long bytesProcessed);
}
