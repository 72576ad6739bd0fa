package CyvoVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Vector;

/**
 * Sends AS4 user messages by HTTP POST (java.net.http) and reads what the receiver answers on
 * the same connection: a receipt, which is checked against the message sent, or ebMS errors,
 * which are thrown. The message is signed with the signing certificate and encrypted for the
 * receiver's encryption certificate, when these are set; the receipt's signature is checked with
 * the verification certificate. Log lines go to the listener given (a ComponentEventListener).
 */
public class As4Client extends As4Base {

	private final ComponentEventListener listener;
	private String url = "";
	private PublicKeyHolder encryptionCertificate;

	public As4Client(Object listener) {
		super("AS4Client", listener, null);
		// A listener of any other type leaves the log and receipt-error events unforwarded.
		this.listener = listener instanceof ComponentEventListener ? (ComponentEventListener) listener : null;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEncryptionCertificate(PublicKeyHolder encryptionCertificate) {
		this.encryptionCertificate = encryptionCertificate;
	}

	/**
	 * Sends the user message made of the payload parts, parties, collaboration info and message
	 * properties, and reads the answer.
	 * @throws As4Exception (1224) when the receiver cannot be reached, (1213) for the errors it
	 * answers with, (1214) when the receipt does not match the message sent.
	 */
	public void sendFiles() {
		initLogging();
		MessageBuilder builder = buildMessage(getRefToMessageId(), "", "", false, true);
		// The list stays empty when no encryption certificate is set; encryption needs that
		// certificate.
		Vector recipients = new Vector();
		if (encryptionCertificate != null) {
			recipients.add(encryptionCertificate);
		}
		builder.setRecipientCertificates(recipients);
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		String contentType = builder.writeMessage(message);
		String soap = builder.getSoapMessage();
		// The sent SOAP message is kept before sending, because the receipt is checked against it.
		setOriginalMessage(soap);
		saveAsyncReceipt(soap);
		onPacket("out", message.toByteArray());
		log(1, "Sending message " + getMessageId() + " to " + url + ".");

		HttpResponse<byte[]> response;
		try {
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType)
					.POST(HttpRequest.BodyPublishers.ofByteArray(message.toByteArray())).build();
			// A new client is made per message, and the whole answer is read into memory.
			response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException e) {
			log(0, "Cannot send the message: " + As4Exception.describe(e));
			throw new As4Exception(1224, "Cannot send the message to " + url + ": " + As4Exception.describe(e));
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers can still see the interruption.
			Thread.currentThread().interrupt();
			throw new As4Exception(1224, "Sending the message was interrupted.");
		}
		onPacket("in", response.body());
		// A missing Content-Type header is read as empty.
		readResponse(response.statusCode(), response.headers().firstValue("Content-Type").orElse(""), response.body());
	}

	/** Reads the receiver's answer: its errors are thrown, its receipt is checked. */
	private void readResponse(int status, String contentType, byte[] body) {
		// A non-2xx status fails at once when the body is empty or only status codes count;
		// otherwise the body may still hold ebMS errors to report.
		if (status / 100 != 2 && (body.length == 0 || useStatusCodeOnly)) {
			throw new As4Exception(1213, "The receiver answered with HTTP status " + status + ".");
		}
		if (useStatusCodeOnly) {
			return;
		}
		// Taken before the answer is parsed, so errors and the receipt are matched to the message
		// sent.
		String sentMessageId = getMessageId();
		mode = 1;
		receiptState = 0;
		inputOwned = true;
		// The body is prefixed with its Content-Type as a header block, so the reader sees a whole
		// MIME message.
		inputStream = new SequenceInputStream(
				new ByteArrayInputStream(StringUtil.toBytes("Content-Type: " + contentType + "\r\n\r\n")),
				new ByteArrayInputStream(body));
		readMessage();
		parseMessage();
		if (errors.size() > 0) {
			String[] texts = new String[errors.size()];
			boolean[] warnings = new boolean[errors.size()];
			for (int i = 0; i < texts.length; i++) {
				ErrorSignal error = (ErrorSignal) errors.get(i);
				texts[i] = error.toString();
				warnings[i] = error.getSeverity() == 0;
			}
			onReceiptErrors(sentMessageId, texts, receiptMessageId, warnings);
		}
		raiseErrors(sentMessageId);
		// A non-2xx status without a receipt fails even when no errors were read.
		if (parsedReceipt.isEmpty() && status / 100 != 2) {
			throw new As4Exception(1213, "The receiver answered with HTTP status " + status + ".");
		}
		try {
			validateReceipt(parsedReceipt);
		} catch (As4Exception e) {
			// With warnOnReceiptFailure the failed check is only logged, and the send counts as
			// done.
			if (!warnOnReceiptFailure) {
				throw e;
			}
			log(0, "The receipt is not valid: " + e.getMessage());
		}
	}

	@Override
	public void onLog(String level, String message) {
		if (listener != null) {
			listener.onLog(level, message);
		}
	}

	@Override
	public void onReceiptErrors(String messageId, String[] errors, String receiptId, boolean[] warnings) {
		if (listener != null) {
			listener.onReceiptErrors(messageId, errors, receiptId, warnings);
		}
	}
}
