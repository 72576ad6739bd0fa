package CyvoVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Receives AS4 messages by HTTP POST (com.sun.net.httpserver) and answers each on the same
 * connection. A user message is decrypted with the decryption certificate, its signature checked
 * with the verification certificate, its payloads kept (in the temp directory when one is set),
 * and it is answered with a receipt, signed with the signing certificate. A message that fails
 * is answered with the ebMS errors it gave. This receiver holds no messages to be pulled: a pull
 * request is answered with an EmptyMessagePartitionChannel warning. Messages are taken one at a
 * time; after each, the component holds what was read from it. Log lines go to the listener given
 * (a ComponentEventListener).
 */
public class As4Server extends As4Base {

	private final ComponentEventListener listener;
	private HttpServer server;

	public As4Server(Object listener) {
		super("AS4Server", listener, null);
		this.listener = listener instanceof ComponentEventListener ? (ComponentEventListener) listener : null;
	}

	/**
	 * Starts to listen on the local address and port; port 0 takes a free one.
	 * @throws As4Exception (1224) when the port cannot be had.
	 */
	public void listen(String host, int port) {
		try {
			// A backlog of 0 leaves the system default.
			server = HttpServer.create(new InetSocketAddress(host, port), 0);
		} catch (IOException e) {
			throw new As4Exception(1224, "Cannot listen on " + host + ":" + port + ": " + As4Exception.describe(e));
		}
		// One context serves every path.
		server.createContext("/", this::handle);
		server.start();
	}

	/** The port listened on. */
	public int getLocalPort() {
		// Valid only while listening; after shutdown, server is null.
		return server.getAddress().getPort();
	}

	public void shutdown() {
		if (server != null) {
			// Stops without waiting for exchanges in progress.
			server.stop(0);
			server = null;
		}
	}

	/**
	 * synchronized so that messages are handled one at a time, because the component's fields hold
	 * one message's state.
	 */
	private synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		onPacket("in", body);
		int status = 200;
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		String answerType;
		try {
			// A missing Content-Type is read as empty.
			answerType = receive(contentType == null ? "" : contentType, body).writeMessage(answer);
		} catch (RuntimeException e) {
			// A failure that gave no ebMS errors is answered with status 500 and the error text.
			log(0, "Cannot answer the message: " + As4Exception.describe(e));
			status = 500;
			answerType = "text/plain; charset=UTF-8";
			// Anything partly written is discarded first.
			answer.reset();
			answer.write(StringUtil.toBytes(As4Exception.describe(e)));
		}
		onPacket("out", answer.toByteArray());
		exchange.getResponseHeaders().set("Content-Type", answerType);
		// The length is known in advance, so the body is sent with a fixed length.
		exchange.sendResponseHeaders(status, answer.size());
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.toByteArray());
		}
	}

	/** Reads and parses the message, and makes the answer: the receipt, or the errors. */
	private MessageBuilder receive(String contentType, byte[] body) {
		// Clears what the previous message left, so none of it reaches this answer.
		receiptState = 0;
		parseException = null;
		messageId = "";
		pullMessageId = "";
		mpc = "";
		errors.clear();
		createdReceipt.clear();
		initLogging();
		inputOwned = true;
		inputStream = new SequenceInputStream(
				new ByteArrayInputStream(StringUtil.toBytes("Content-Type: " + contentType + "\r\n\r\n")),
				new ByteArrayInputStream(body));
		try {
			readMessage();
			parseMessage();
		} catch (As4Exception e) {
			log(0, "The message failed: " + e.getMessage());
			// Without errors there is no ebMS answer to give, and handle answers 500.
			if (errors.size() == 0) {
				throw e;
			}
			return buildMessage("", "", "", false, false);
		}
		// A pull request gets the EmptyMessagePartitionChannel warning (severity 0) in its answer.
		if (getPullMessageId().length() > 0) {
			ErrorSignal empty = new ErrorSignal("EBMS:0006", 0, "", "EmptyMessagePartitionChannel");
			empty.setCategory("Communication");
			empty.setRefToMessageInError(getPullMessageId());
			errors.add(empty);
		}
		return buildMessage("", getMessageId(), createdReceipt.getContent(), false, false);
	}

	@Override
	public void onLog(String level, String message) {
		if (listener != null) {
			listener.onLog(level, message);
		}
	}
}
