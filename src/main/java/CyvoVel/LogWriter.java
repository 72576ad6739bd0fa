package CyvoVel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes debug output to files: each kind of output to the file named by the base path and the
 * kind's suffix (".log", ".in", ".out", ...), appended.
 */
public class LogWriter {

	private final String basePath;

	public LogWriter(String basePath) {
		this.basePath = basePath;
	}

	public void writeBytes(String suffix, byte[] data) {
		// Opened to append and closed after each call, so every write adds to the end of the file.
		try (FileOutputStream out = new FileOutputStream(basePath + suffix, true)) {
			out.write(data);
		} catch (IOException e) {
			// Becomes unchecked ComponentException 1224, so the callers need not declare
			// IOException.
			throw new ComponentException(1224, "Cannot write the log file: " + ComponentException.describe(e));
		}
	}

	public void writeText(String suffix, String text) {
		// Always UTF-8, whatever the platform charset.
		writeBytes(suffix, text.getBytes(StandardCharsets.UTF_8));
	}
}
