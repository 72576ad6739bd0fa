package CyvoVel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where an AS4 component keeps its logs. The log file path is a template ("logs/%AS4From%/%MessageId%"):
 * its folder part is the config path, its last segment the log file template, and the macros are
 * filled in by the component (EdiConfigurable.appendTo) each time the store is refreshed. Each kind
 * of log goes to the log file name plus its extension (".log", ".out", ...).
 */
class ConfigStore {

	private final EdiConfigurable owner;
	private String logFilePath = "";
	private String logDirectory = "";
	private String logFileName = "";
	private boolean opened;
	private boolean loggingEnabled;

	ConfigStore(EdiConfigurable owner) {
		this.owner = owner;
	}

	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath == null ? "" : logFilePath;
		// A new path clears the opened state, so openLog must run again to make the new folder.
		opened = false;
		refresh();
	}

	/** The folder part of the log file path, macros unexpanded. */
	public String getConfigPath() {
		// Either separator counts, whichever comes last: "a\b/c" gives "a\b".
		int at = Math.max(logFilePath.lastIndexOf('/'), logFilePath.lastIndexOf('\\'));
		return at < 0 ? "" : logFilePath.substring(0, at);
	}

	/** The last segment of the log file path, macros unexpanded. */
	public String getLogFileTemplate() {
		int at = Math.max(logFilePath.lastIndexOf('/'), logFilePath.lastIndexOf('\\'));
		// When there is no separator, at is -1 and the whole path is the template.
		return logFilePath.substring(at + 1);
	}

	/** Fills in the macros of the log file path with the component's current values. */
	public void refresh() {
		if (logFilePath.length() == 0) {
			logDirectory = "";
			logFileName = "";
			return;
		}
		logDirectory = expand(getConfigPath());
		// A path with no folder gets a null parent, so the file is relative to the working
		// directory. Otherwise it is joined to the expanded folder: "logs/%MessageId%" with
		// MessageId m1 gives logs/m1.
		logFileName = new File(logFilePath.equals(getLogFileTemplate()) ? null : logDirectory, expand(getLogFileTemplate())).getPath();
	}

	/** Whether the log has been opened (openLog) since the log file path was set. */
	public boolean isConfigLoaded() {
		return opened;
	}

	/** Makes the log folder. */
	public void openLog() {
		if (logDirectory.length() > 0) {
			new File(logDirectory).mkdirs();
		}
		opened = true;
	}

	public void setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}

	public String getLogDirectory() {
		return logDirectory;
	}

	/** The path of the log files without their extension; "" when no log file path is set. */
	public String getLogFileName() {
		return logFileName;
	}

	/** Appends text to the log file with the extension, when logging is on and a path is set. */
	public void appendLog(String extension, String text) {
		if (!loggingEnabled || logFileName.length() == 0) {
			return;
		}
		// Append mode. The file is opened and closed on every call, and a missing folder makes the
		// write fail.
		try (FileOutputStream out = new FileOutputStream(logFileName + extension, true)) {
			out.write(StringUtil.toBytes(text));
		} catch (IOException e) {
			throw new As4Exception(1224, "Cannot write the log file: " + As4Exception.describe(e));
		}
	}

	/** The text with each %name% replaced by the component's value; names it has no value for stay. */
	private String expand(String template) {
		StringBuffer out = new StringBuffer();
		int at = 0;
		while (true) {
			int start = template.indexOf('%', at);
			// A lone '%' with no closing one is copied as it stands, together with the rest of the
			// text.
			int end = start < 0 ? -1 : template.indexOf('%', start + 1);
			if (end < 0) {
				out.append(template.substring(at));
				return out.toString();
			}
			out.append(template, at, start);
			if (!owner.appendTo(out, template.substring(start + 1, end))) {
				// An unknown macro is kept with its percent signs, so "%x%" stays "%x%".
				out.append(template, start, end + 1);
			}
			// Scanning resumes after the closing '%'. With a known, "%a%b%" gives a's value
			// followed by "b%".
			at = end + 1;
		}
	}
}
