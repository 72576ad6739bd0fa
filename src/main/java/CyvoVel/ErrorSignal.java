package CyvoVel;

/**
 * An eb:Error of a signal message. An error is pending from when it is made until it has been
 * written into a message or was read from one.
 */
public class ErrorSignal {

	private String errorCode = "";
	/** 0 warning, 1 failure. */
	private int severity = 1;
	private String description = "";
	private String shortDescription = "";
	private String origin = "";
	private String category = "";
	private String refToMessageInError = "";
	private String errorDetail = "";
	/**
	 * Pending from construction until setPending(false).
	 */
	private boolean pending = true;

	public ErrorSignal() {
	}

	public ErrorSignal(String errorCode, int severity, String description, String shortDescription) {
		this.errorCode = errorCode;
		this.severity = severity;
		// Through the setters, so a null description becomes "".
		setDescription(description);
		setShortDescription(shortDescription);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		// Null is stored as "", so toString never prints "null" for this field.
		this.description = description == null ? "" : description;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription == null ? "" : shortDescription;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getRefToMessageInError() {
		return refToMessageInError;
	}

	public void setRefToMessageInError(String refToMessageInError) {
		// Null becomes "", so no empty brackets are written.
		this.refToMessageInError = refToMessageInError == null ? "" : refToMessageInError;
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	/** "EBMS:0101 FailedAuthentication: description [message in error]". */
	@Override
	public String toString() {
		String text = errorCode + " " + shortDescription;
		// Example: code "EBMS:0004", short "Other", no description and no reference give
		// "EBMS:0004 Other".
		if (description.length() > 0) text += ": " + description;
		if (refToMessageInError.length() > 0) text += " [" + refToMessageInError + "]";
		return text;
	}
}
