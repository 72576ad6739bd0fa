package CyvoVel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the XML-security components: input XML (text, or a stream read by readInput), output
 * XML, log and progress events. Progress is given in a range (setProgressMin/Max) that the
 * component moves along as it works; a listener that sets cancel in onProgress stops the work.
 * The state reported with progress is 2 when ready and 3 while processing.
 */
public abstract class XmlSecurityComponent extends XmlComponentBase implements ProgressSource, ComponentEvents {

	/** When set, the input is read from it. */
	protected InputStream inputStream;
	/** When set, the input is read from a file (no file is named here yet, so it stays false). */
	protected boolean useInputFile;

	private String inputXml = "";
	private String output = "";
	private int progressMin = 0;
	private int progressMax = 100;

	/** The owner is the subclass's to use (as a listener, say). */
	public XmlSecurityComponent(Object owner, Object context) {
		super(context);
	}

	public abstract void setKeyAlgorithm(String algorithm);

	public abstract void setKeyName(String name);

	public abstract String getKeyName();

	/** Clears the input, the output and the progress range. */
	public void reset() throws ComponentException {
		inputXml = "";
		output = "";
		inputStream = null;
		useInputFile = false;
		progressMin = 0;
		progressMax = 100;
	}

	public Object getContext() {
		return context;
	}

	protected void logInfo(String message) {
		onLog(message, 1, "Info");
	}

	/**
	 * Makes ready to work: clears the output.
	 * @throws ComponentException (603) when there is no input.
	 */
	protected void prepare() {
		// Any one of the three sources counts as input; an empty string does not.
		if (inputXml.length() == 0 && inputStream == null && !useInputFile) {
			throw new ComponentException(603, "No input XML was given.");
		}
		// The input is not read here; readInput reads a stream.
		output = "";
	}

	/** Reads the whole input stream as UTF-8 into the buffer. */
	protected void readInput(TextBuffer input) {
		try {
			// Reads to the end, so the whole input is held in memory. inputStream must be set,
			// else NullPointerException.
			input.setText(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ComponentException(1224, "An I/O exception has occurred: " + ComponentException.describe(e), e);
		}
	}

	public void setInputXml(String xml) {
		// null is kept as "", which prepare takes as no input.
		inputXml = xml == null ? "" : xml;
	}

	@Override
	public String getInputXml() {
		return inputXml;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String xml) {
		output = xml;
	}

	/** Hands the output to the listener as a message. */
	protected void fireOutput(String xml) {
		onMessage(xml);
	}

	public void setProgressMin(int min) {
		progressMin = min;
	}

	public void setProgressMax(int max) {
		progressMax = max;
	}

	/** Sets the range from min to max and reports percent. */
	protected void reportProgress(int min, int max, int percent, int bytesProcessed) {
		setProgressMin(min);
		setProgressMax(max);
		// percent is absolute, and taking off min gives the offset that updateProgress adds back.
		// Min 20 and percent 35 give offset 15, reported as 35.
		updateProgress(percent - min, bytesProcessed);
	}

	@Override
	public void updateProgress(int offset, long bytesProcessed) {
		// An array, so the listener can set the flag and this method can read it back after the
		// call.
		boolean[] cancel = {false};
		// The reported value is progressMin plus offset, capped at progressMax but not raised to
		// progressMin. Min 20, max 60 and offset 50 report 60.
		onProgress(bytesProcessed, Math.min(progressMin + offset, progressMax), state, cancel);
		if (cancel[0]) {
			throw new ComponentException(610, "The operation was cancelled.");
		}
	}

	protected void setProcessing(boolean processing) {
		setState(processing ? 3 : 2);
	}
}
