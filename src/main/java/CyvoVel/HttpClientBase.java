package CyvoVel;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the components that talk plain HTTP, one request at a time, through java.net.http:
 * doGet and doPost send the post data with the content type (and charset), the Authorization
 * header and the other headers ("Name: value" lines), and keep the response's status line,
 * header lines ("Name: value\r\n" each), cookies and, in transfer mode 1, its body. A response of
 * any status is kept for the caller to read; only a request that gets no response throws.
 */
public class HttpClientBase extends ComponentBase {

	/**
	 * The shared empty array that an unread response body holds.
	 */
	protected byte[] emptyData = new byte[0];
	/** The body of the next POST; null sends none. */
	protected byte[] postData;
	/** The header lines of the last request, "Name: value\r\n" each. */
	protected TextBuffer requestHeaders = new TextBuffer();

	private final Object config;
	private boolean internal;
	private int transferMode;
	private String charset = "";
	private String contentType = "";
	private String otherHeaders = "";
	private String authorization = "";
	private String statusLine = "";
	private String responseHeaders = "";
	private byte[] responseBody = emptyData;
	private final Vector<HttpCookie> cookies = new Vector<HttpCookie>();
	private HttpClient client;

	/** config is handed on to the documents the component makes. */
	public HttpClientBase(Object context, Object config) {
		super(context);
		this.config = config;
	}

	public Object getConfig() {
		return config;
	}

	/** Marks the component as one the library uses for itself rather than one an application made. */
	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public void setPostData(byte[] data) {
		postData = data;
	}

	/** 1 keeps the response body for getResponseBody; any other mode reads it and lets it go. */
	public void setTransferMode(int mode) {
		transferMode = mode;
	}

	/** The charset named in the Content-Type of a request body; "" names none. */
	public void setCharset(String charset) {
		this.charset = charset == null ? "" : charset;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType == null ? "" : contentType;
	}

	/** Header lines sent with each request, "Name: value" separated by line breaks. */
	public void setOtherHeaders(String headers) {
		otherHeaders = headers == null ? "" : headers;
	}

	/** The value of the Authorization header; "" sends none. */
	public void setAuthorization(String authorization) {
		this.authorization = authorization == null ? "" : authorization;
	}

	public void doGet(String url) {
		send(url, "GET", HttpRequest.BodyPublishers.noBody());
	}

	public void doPost(String url) {
		send(url, "POST", postData == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(postData));
	}

	public byte[] getResponseBody() {
		return responseBody;
	}

	public String getResponseHeaders() {
		return responseHeaders;
	}

	/** "HTTP/1.1 200" for the last response (java.net.http gives no reason phrase). */
	public String getStatusLine() {
		return statusLine;
	}

	/** The number of cookies the last response set. */
	public int getCookieCount() {
		return cookies.size();
	}

	/** A cookie the last response set, as a java.net.HttpCookie ("name=value" as text). */
	public Object getCookie(int index) {
		return cookies.get(index);
	}

	private void send(String url, String method, HttpRequest.BodyPublisher body) {
		// Cleared first, so a failed request leaves none of the previous response behind.
		statusLine = "";
		responseHeaders = "";
		responseBody = emptyData;
		cookies.clear();
		requestHeaders.clear();
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, body);
			// Sent only on POST with a content type, for example "text/xml; charset=UTF-8".
			if (method.equals("POST") && contentType.length() > 0) {
				header(request, "Content-Type", charset.length() > 0 ? contentType + "; charset=" + charset : contentType);
			}
			if (authorization.length() > 0) {
				header(request, "Authorization", authorization);
			}
			// Lines may end in \n or \r\n. A line with no colon, or a colon first, is skipped, and
			// the name and value are trimmed: "X-A: 1" gives "X-A" and "1".
			for (String line : otherHeaders.split("\r?\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					header(request, line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
			// Built once and reused. HTTP/1.1 is forced, matching the status line text.
			if (client == null) {
				client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
			}
			// The body is always read whole into memory, even when it is not kept.
			HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			statusLine = "HTTP/1.1 " + response.statusCode();
			TextBuffer headers = new TextBuffer();
			for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
				for (String value : header.getValue()) {
					headers.append(header.getKey() + ": " + value + "\r\n");
					if (header.getKey().equalsIgnoreCase("Set-Cookie")) {
						// One Set-Cookie value may give several cookies. A malformed one throws
						// IllegalArgumentException, which fails the whole call below.
						cookies.addAll(HttpCookie.parse(value));
					}
				}
			}
			responseHeaders = headers.getText();
			if (transferMode == 1) {
				responseBody = response.body();
			}
		} catch (IOException | IllegalArgumentException e) {
			// A bad URL also lands here, since URI.create throws IllegalArgumentException.
			throw new ComponentException(ComponentException.describe(e));
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers up the stack still see it.
			Thread.currentThread().interrupt();
			throw new ComponentException(ComponentException.describe(e));
		}
	}

	private void header(HttpRequest.Builder request, String name, String value) {
		// java.net.http rejects restricted names such as Host or Content-Length with
		// IllegalArgumentException. The line is recorded only after the header is accepted.
		request.header(name, value);
		requestHeaders.append(name + ": " + value + "\r\n");
	}
}
