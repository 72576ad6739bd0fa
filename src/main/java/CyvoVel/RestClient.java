package CyvoVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the REST components: one HTTP request at a time through java.net.http. A request takes
 * the query parameters added since the last one, the custom headers ("Name: value" lines), the
 * content type and a body of bytes or of a file. With request mode 1 a response is read as JSON,
 * and its nodes are then read by path ("/json/a/[1]/b", array items counted from 1); a request
 * body is written with the JSON writer. Error responses (status 400 and above) go to
 * handleErrorResponse. Uploads read their data from the upload stream, the local file or the
 * bytes given, whole or in fragments of partSize bytes starting at uploadOffset.
 * <p>
 * Settings (config): Authorization (the Authorization header's value, such as "Bearer token"),
 * LocalFile (the file an upload reads), ChunkedUploads (upload in fragments), CacheResults
 * (listed pages add to the results kept), ResponseHeaders (read: the last response's headers).
 */
public abstract class RestClient extends ComponentBase {

	/** The fragment size of a chunked upload; -1 while unknown. */
	protected int partSize = -1;
	/** The number of bytes of the data already transferred. */
	protected long uploadOffset;
	protected JsonStreamWriter jsonWriter = new JsonStreamWriter();
	protected JsonReader jsonParser;
	/** The QueryParam items of the next request. */
	protected Vector queryParams = new Vector();
	/** Scratch text for subclasses. */
	protected TextBuffer pathBuilder = new TextBuffer();
	/** The stream an upload reads, or null. */
	protected InputStream sourceFile;
	/** The local file an upload reads when no stream is given. */
	protected TextBuffer sourcePath = new TextBuffer();
	protected String fileName = "";
	protected boolean cached;
	protected boolean chunkedUploads;
	/** Set while an upload runs, so that its body file stays between fragment requests. */
	protected boolean uploading;

	/**
	 * When a shared client is given, it is used for every request as it is configured.
	 * followRedirects then has no effect.
	 */
	private final HttpClient pool;
	/**
	 * Made on first use. The client below follows redirects; this one does not. Both use HTTP/1.1.
	 */
	private HttpClient client;
	private HttpClient redirectingClient;
	private String authorization = "";
	private String headers = "";
	private String contentType = "";
	/**
	 * -1 lets a body file be sent with the file's own length.
	 */
	private long contentLength = -1L;
	private int requestMode;
	private String url = "";
	private byte[] postData = new byte[0];
	private String requestBodyFile = "";
	private boolean downloadMode;
	private boolean followRedirects;
	private boolean rawResponse;
	/**
	 * Only sizes the buffer a response is read into; it is not checked against the body received.
	 */
	private long expectedSize = -1L;
	private boolean closeInputStream = true;
	private int responseCode;
	private HttpHeaders responseHeaders;
	private byte[] responseBody = new byte[0];
	private final TextBuffer lastResponseHeaders = new TextBuffer();

	/** pool: an HttpClient to send the requests through, or anything else for a client of its own. */
	public RestClient(Object source, Object pool) {
		super(source);
		// Anything that is not an HttpClient, null included, leaves pool null, so the component
		// makes its own clients.
		this.pool = pool instanceof HttpClient ? (HttpClient) pool : null;
		// The reader must exist before the first request, as execute hands it JSON responses.
		resetJsonParser();
	}

	/** Sets every setting back to its default and forgets the last request and response. */
	public void reset() {
		// The shared or own clients stay; only the settings and the last request and response are
		// dropped.
		queryParams.clear();
		partSize = -1;
		uploadOffset = 0L;
		sourceFile = null;
		sourcePath.clear();
		fileName = "";
		cached = false;
		chunkedUploads = false;
		uploading = false;
		authorization = "";
		headers = "";
		contentType = "";
		contentLength = -1L;
		requestMode = 0;
		postData = new byte[0];
		requestBodyFile = "";
		downloadMode = false;
		followRedirects = false;
		expectedSize = -1L;
		closeInputStream = true;
		responseCode = 0;
		responseHeaders = null;
		responseBody = new byte[0];
		lastResponseHeaders.clear();
		jsonWriter.reset();
		resetJsonParser();
	}

	@Override
	protected String handleConfig(ConfigProperty prop) throws ComponentException {
		// A get returns the setting's value; a set falls through to return "".
		if (prop.hasName("Authorization")) {
			if (prop.isGet()) return authorization;
			authorization = prop.getValue();
		} else if (prop.hasName("LocalFile")) {
			if (prop.isGet()) return getSourcePath();
			sourcePath.setText(prop.getValue());
			// LocalFile also names the file that downloaded content is written to
			// (readResponseBody).
			fileName = prop.getValue();
		} else if (prop.hasName("ChunkedUploads")) {
			if (prop.isGet()) return chunkedUploads ? "True" : "False";
			chunkedUploads = prop.getBoolean();
		} else if (prop.hasName("CacheResults")) {
			if (prop.isGet()) return cached ? "True" : "False";
			cached = prop.getBoolean();
		} else if (prop.hasName("ResponseHeaders") && prop.isGet()) {
			return lastResponseHeaders.getText();
		} else {
			return super.handleConfig(prop);
		}
		return "";
	}

	/** The custom header lines sent with every request, "Name: value" each, CRLF-separated. */
	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		// Null becomes "", so execute can test lengths without a null check.
		this.headers = headers == null ? "" : headers;
	}

	protected String getContentType() {
		return contentType;
	}

	/** The Content-Type of the requests' bodies; empty sends none. */
	protected void setContentType(String contentType) {
		this.contentType = contentType == null ? "" : contentType;
	}

	/** The length of a body read from a file; -1 takes the file's length. */
	protected void setContentLength(long length) {
		contentLength = length;
	}

	/** 1: responses are read as JSON; 0: responses are kept as they come. */
	protected void setRequestMode(int mode) {
		requestMode = mode;
	}

	protected void setUrl(String url) {
		this.url = url;
	}

	protected void setPostData(byte[] data, int offset, int length) {
		// A null array gives an empty body, which sends none. Otherwise length bytes from offset
		// are taken.
		postData = data == null ? new byte[0] : StringUtil.subArray(data, offset, length);
	}

	/** The next requests send the named file as their body (instead of the post data). */
	protected void setRequestBodyFile(String path) {
		// Stays set across requests, since cleanupRequest does not clear it, until
		// clearRequestBodyFile is called.
		requestBodyFile = path;
	}

	protected void clearRequestBodyFile() {
		requestBodyFile = "";
	}

	protected String getSourcePath() {
		return sourcePath.getText();
	}

	protected boolean isCloseInputStream() {
		return closeInputStream;
	}

	/** Whether the upload stream is closed once an upload has read it. */
	protected void setCloseInputStream(boolean close) {
		closeInputStream = close;
	}

	// ---- requests ----

	/** Sends a request with a text body (UTF-8) and reads its response (as JSON in request mode 1). */
	protected void doRequest(String url, int verb, String body) {
		// A dataSize of -1 sends the whole text.
		sendRequest(url, verb, StringUtil.toBytes(body), -1, false);
	}

	/** Sends a request whose response is kept as it comes, for readResponseBody. */
	protected void sendRawRequest(String url, int verb, String body, boolean dynamicHeaders) {
		// Set for this request only. The finally clears it even when the request throws, so later
		// requests read JSON again.
		rawResponse = true;
		try {
			sendRequest(url, verb, StringUtil.toBytes(body), -1, dynamicHeaders);
		} finally {
			rawResponse = false;
		}
	}

	/**
	 * Sends dataSize bytes of data (all of them when negative) to the url with the query parameters.
	 * dynamicHeaders: the custom headers were set for this request alone and are cleared after it.
	 */
	protected void sendRequest(String url, int verb, byte[] data, int dataSize, boolean dynamicHeaders) {
		TextBuffer target = new TextBuffer();
		target.setText(url);
		// "?" goes before the first parameter unless the url already has one, "&" otherwise, and
		// names and values are encoded. For example, "files?fields=id" with limit 10 gives
		// "files?fields=id&limit=10".
		for (int i = 0; i < queryParams.size(); i++) {
			QueryParam qp = (QueryParam) queryParams.get(i);
			target.append(i > 0 || url.indexOf('?') >= 0 ? '&' : '?');
			target.appendEncoded(qp.getName());
			target.append('=');
			target.appendEncoded(qp.getValue());
		}
		try {
			setUrl(target.getText());
			// A negative dataSize sends the whole array.
			setPostData(data, 0, dataSize < 0 ? data.length : dataSize);
			execute(verb, dynamicHeaders);
		} finally {
			// In the base class both run even when the request throws, so the body and the query
			// parameters never carry over to the next request.
			cleanupRequest();
			finishRequest();
		}
	}

	/**
	 * Sends the request made ready by setUrl and setPostData (or the request body file) with the
	 * method of the verb (1 GET, 2 POST, 3 HEAD, 5 PUT, 6 DELETE) and keeps the response.
	 */
	protected void execute(int verb, boolean dynamicHeaders) {
		// Indexed by verb code. Slot 4 is empty, so 4 is refused along with 0, negatives and
		// anything from 7 up.
		String[] methods = { "", "GET", "POST", "HEAD", "", "PUT", "DELETE" };
		if (verb < 1 || verb >= methods.length || methods[verb].length() == 0) throw new ComponentException(202, "Unsupported HTTP method " + verb + ".");
		HttpRequest.BodyPublisher body;
		try {
			// A body file takes precedence over post data.
			if (requestBodyFile.length() > 0) {
				// With a known contentLength, that many bytes are declared as the body's length.
				// With -1, the publisher takes the file's size.
				body = contentLength < 0 ? HttpRequest.BodyPublishers.ofFile(Path.of(requestBodyFile))
						: HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofFile(Path.of(requestBodyFile)), contentLength);
			} else {
				// Empty post data uses noBody().
				body = postData.length > 0 ? HttpRequest.BodyPublishers.ofByteArray(postData) : HttpRequest.BodyPublishers.noBody();
			}
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(methods[verb], body);
			if (authorization.length() > 0) request.header("Authorization", authorization);
			if (contentType.length() > 0) request.header("Content-Type", contentType);
			// Custom lines are split on LF, and trim drops the CR of CRLF lines. Lines without a
			// colon, or starting with one, are skipped.
			for (String line : StringUtil.split(headers, "\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) request.header(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			// The whole body is read into memory before anything else looks at it, downloads
			// included.
			HttpResponse<InputStream> response = client().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
			responseCode = response.statusCode();
			responseHeaders = response.headers();
			// expectedSize sizes the buffer only when it is positive and below 64 MiB (1 << 26 =
			// 67,108,864 bytes). Otherwise the buffer starts at 8 KiB and grows.
			ByteArrayOutputStream out = new ByteArrayOutputStream(expectedSize > 0 && expectedSize < (1 << 26) ? (int) expectedSize : 8192);
			try (InputStream in = response.body()) {
				in.transferTo(out);
			}
			responseBody = out.toByteArray();
		} catch (IOException e) {
			throw new ComponentException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			throw new ComponentException(e);
		} finally {
			// One-request headers are dropped even when sending fails.
			if (dynamicHeaders) headers = "";
		}
		// Checked after the body is read. The base handler throws, so an error body is not parsed
		// as JSON; a subclass handler that returns lets it be parsed.
		if (responseCode >= 400) {
			TextBuffer text = new TextBuffer();
			text.setText(new String(responseBody, StandardCharsets.UTF_8));
			handleErrorResponse(text);
		}
		// A response is parsed only in request mode 1, outside downloads and raw requests, and
		// only for a non-empty body.
		if (requestMode == 1 && !downloadMode && !rawResponse && responseBody.length > 0) {
			jsonParser.setInput(new String(responseBody, StandardCharsets.UTF_8));
			jsonParser.parse();
		}
	}

	private HttpClient client() {
		// A shared client takes precedence over the component's own clients.
		if (pool != null) return pool;
		if (followRedirects) {
			if (redirectingClient == null) redirectingClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NORMAL).build();
			return redirectingClient;
		}
		if (client == null) client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		return client;
	}

	/** Handles a response of status 400 or above, given its body; the base throws the status as the error code. */
	protected void handleErrorResponse(TextBuffer body) {
		// The status becomes the error code. For example, 404 gives code 404 with "HTTP error 404:
		// " followed by the body.
		throw new ComponentException(responseCode, "HTTP error " + responseCode + ": " + body.getText());
	}

	/** Drops the request's body. */
	protected void cleanupRequest() {
		// requestBodyFile is not cleared here; it stays for the next request.
		postData = new byte[0];
		contentLength = -1L;
	}

	/** Ends a request: its query parameters are dropped. */
	protected void finishRequest() {
		queryParams.clear();
	}

	// ---- downloads ----

	/**
	 * The next requests fetch content: the response is kept as bytes, not read as JSON. With
	 * content (a file's content rather than, say, a thumbnail) redirects are followed.
	 */
	protected void setDownloadMode(boolean content) {
		// Stays on until finishDownload.
		downloadMode = true;
		followRedirects = content;
	}

	protected void prepareDownload(boolean content, long expectedSize) {
		prepareTransfer(content, expectedSize, true);
	}

	/** Makes ready for a transfer of expectedSize bytes (-1 unknown). */
	protected void prepareTransfer(boolean followRedirects, long expectedSize, boolean download) {
		this.followRedirects = followRedirects;
		this.expectedSize = expectedSize;
		downloadMode = download;
		// Emptied so that a transfer failing before a response leaves no earlier response's bytes
		// to be read.
		responseBody = new byte[0];
	}

	/**
	 * responseBody is kept, so it can still be read after this call.
	 */
	protected void finishDownload() {
		downloadMode = false;
		followRedirects = false;
		expectedSize = -1L;
	}

	/** Puts the last response's body into out; content also goes to the local file when one is named. */
	protected void readResponseBody(ByteBuffer out, boolean content) {
		// The body is given to out even when no file is named. Files.write creates the file or
		// replaces its content.
		out.setData(responseBody);
		if (content && fileName.length() > 0) {
			try {
				Files.write(Path.of(fileName), responseBody);
			} catch (IOException e) {
				throw new ComponentException(e);
			}
		}
	}

	/** The value of the last response's header, "" when it has none. */
	protected String getResponseHeader(String name) {
		// HttpHeaders compares header names ignoring case.
		return responseHeaders == null ? "" : responseHeaders.firstValue(name).orElse("");
	}

	protected boolean hasResponseHeaders() {
		return responseHeaders != null && !responseHeaders.map().isEmpty();
	}

	/** The last response's headers as "Name: value" lines. */
	protected void getResponseHeaders(TextBuffer result) {
		result.clear();
		// Each value of a repeated header gets its own line, ending in CRLF.
		for (Map.Entry<String, List<String>> header : responseHeaders.map().entrySet()) {
			for (String value : header.getValue()) {
				result.append(header.getKey() + ": " + value + "\r\n");
			}
		}
	}

	/** Makes the headers readable through the ResponseHeaders setting. */
	protected void fireResponseHeaders(TextBuffer headers) {
		lastResponseHeaders.setText(headers);
	}

	// ---- query parameters ----

	protected void addQueryParam(String name, String value) {
		queryParams.add(new QueryParam(name, value));
	}

	protected void addIntQueryParam(String name, int value) {
		addQueryParam(name, String.valueOf(value));
	}

	/** Adds the parameter only when the value is not empty. */
	protected void addOptionalQueryParam(String name, String value) {
		// readId is the text's length, so both null and "" leave the parameter out.
		if (readId(value) > 0) addQueryParam(name, value);
	}

	/** Adds a parameter to the list; with replace, one of the same name takes the value instead. */
	protected void addParam(Vector params, String name, String value, boolean replace) {
		int index = indexOfParam(params, name);
		// Without replace, a second parameter of the same name is added beside the first.
		if (replace && index >= 0) {
			((QueryParam) params.get(index)).setValue(value);
		} else {
			params.add(new QueryParam(name, value));
		}
	}

	protected boolean containsParam(Vector params, String name) {
		return indexOfParam(params, name) >= 0;
	}

	protected int indexOfParam(Vector params, String name) {
		for (int i = 0; i < params.size(); i++) {
			// Names compare exactly, with case, and the first match is returned.
			if (((QueryParam) params.get(i)).getName().equals(name)) return i;
		}
		return -1;
	}

	// ---- JSON response ----

	/** A new JSON reader, which keeps the document it reads as nodes. */
	protected void resetJsonParser() {
		jsonParser = new JsonReader(this, this);
		// The reader keeps the nodes so that paths can be selected after parsing.
		jsonParser.setBuildDom(true);
	}

	/** Makes the node at the path the current node; an error when there is none. */
	protected void selectPath(String path) {
		jsonParser.setXPath(path);
	}

	protected boolean trySelectPath(String path) {
		return jsonParser.tryXPath(path);
	}

	protected void selectSubPath(String path, String subPath) {
		selectPath(path + subPath);
	}

	protected boolean trySelectSubPath(String path, String subPath) {
		return trySelectPath(path + subPath);
	}

	/** Whether the node is there; if so, it becomes the current node. */
	protected boolean hasPath(String path) {
		return trySelectPath(path);
	}

	/** The current node's value. */
	protected String readString() {
		return jsonParser.getNode().getValue();
	}

	protected int readInt() {
		// Integer.parseInt throws NumberFormatException for a value that is not an int.
		return Integer.parseInt(readString());
	}

	protected long readLong() {
		return Long.parseLong(readString());
	}

	protected boolean readBoolean() {
		// Only the exact text "true" reads as true.
		return "true".equals(readString());
	}

	protected boolean isNullValue() {
		// 5 is the code writeJsonNull writes with.
		return jsonParser.getNode().getType() == 5;
	}

	/** The number of members or items of the current node. */
	protected int readCount() {
		int count = 0;
		for (JsonNode n = jsonParser.getNode().getFirstChild(); n != null; n = n.getNext()) {
			count++;
		}
		return count;
	}

	/** The values of the current node's items. */
	protected void readStringArray(StringList result) {
		result.clear();
		for (JsonNode n = jsonParser.getNode().getFirstChild(); n != null; n = n.getNext()) {
			result.add(n.getValue());
		}
	}

	/** The node at the path as JSON text; false when there is none. */
	protected boolean tryReadJson(String path, TextBuffer result) {
		if (!trySelectPath(path)) return false;
		result.setText(jsonParser.getNode().toJson());
		return true;
	}

	// ---- JSON request body ----

	/** Starts a new JSON text. */
	protected void startObject() {
		// Resetting both starts a new text and drops what was written before.
		jsonWriter.reset();
	}

	protected void writeJsonString(String name, String value) {
		jsonWriter.writeName(name);
		jsonWriter.writeValue(value, 2);
	}

	/** Writes the member only when the value is not empty. */
	protected void writeJsonValue(String name, String value, int type) {
		// Members with a null or empty value are left out.
		if (readId(value) > 0) {
			jsonWriter.writeName(name);
			jsonWriter.writeValue(value, type);
		}
	}

	protected void writeJsonLong(String name, long value) {
		jsonWriter.writeName(name);
		// The type codes used here are 2 for strings, 3 for numbers, 4 for booleans and 5 for
		// null.
		jsonWriter.writeValue(String.valueOf(value), 3);
	}

	protected void writeJsonBoolean(String name, boolean value) {
		jsonWriter.writeName(name);
		jsonWriter.writeValue(value ? "true" : "false", 4);
	}

	protected void writeJsonNull(String name) {
		jsonWriter.writeName(name);
		jsonWriter.writeValue(null, 5);
	}

	/** Writes the values as an array; an empty name writes it in the place of a value. */
	protected void writeJsonList(String name, StringList values, int type) {
		// With an empty name, the array stands where a value goes, such as an array item.
		if (readId(name) > 0) jsonWriter.writeName(name);
		jsonWriter.beginArray();
		for (String value : values) {
			jsonWriter.writeValue(value, type);
		}
		jsonWriter.endArray();
	}

	// ---- uploads ----

	/** Sends one fragment of an upload of totalSize bytes, at uploadOffset, and moves the offset on. */
	protected abstract void uploadFragment(ByteBuffer portion, long totalSize);

	/**
	 * Sends the data from uploadOffset to totalSize in fragments of partSize bytes through
	 * uploadFragment. The data is the file at path if named, else the upload stream (read from where
	 * it stands), the local file, or the bytes in body.
	 */
	protected void uploadFragments(long totalSize, ByteBuffer body, String path) {
		// partSize must be known (positive) before any fragment is sent.
		if (partSize <= 0) throw new ComponentException(202, "The fragment size is not known.");
		try {
			InputStream in = openUploadData(body, path);
			try {
				// Skips the bytes already sent, so an upload resumes at uploadOffset. The upload
				// stream is skipped from where it stands, and skipNBytes throws EOFException when
				// there are fewer bytes.
				in.skipNBytes(uploadOffset);
				while (uploadOffset < totalSize) {
					// Each fragment is partSize bytes or the remainder. For example, 10,000,000
					// bytes in parts of 4,194,304 give 4,194,304, 4,194,304 and 1,611,392.
					byte[] part = in.readNBytes((int) Math.min(partSize, totalSize - uploadOffset));
					// Without this check, data ending early would loop forever.
					if (part.length == 0) throw new ComponentException(202, "The upload data ended before " + totalSize + " bytes.");
					ByteBuffer portion = new ByteBuffer();
					portion.append(part);
					// uploadFragment must move uploadOffset on, or this loop never ends.
					uploadFragment(portion, totalSize);
				}
			} finally {
				// Streams opened here are always closed; the caller's upload stream is closed only
				// when closeInputStream is set.
				if (in != sourceFile || closeInputStream) in.close();
			}
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}

	private InputStream openUploadData(ByteBuffer body, String path) throws IOException {
		// The order of precedence: the named path, then the upload stream, then LocalFile, then
		// the body bytes.
		if (readId(path) > 0) return new FileInputStream(path);
		if (sourceFile != null) return sourceFile;
		if (sourcePath.length() > 0) return new FileInputStream(getSourcePath());
		return new ByteArrayInputStream(body.toByteArray());
	}

	/** Checks the upload's source: a local file that is named must be there. */
	protected void checkUploadSettings() {
		// When a stream is set, the local file is not checked.
		if (sourceFile == null && sourcePath.length() > 0 && !new File(getSourcePath()).isFile())
			throw new ComponentException(202, "The local file " + getSourcePath() + " does not exist.");
	}

	/** The number of bytes to upload: -1 for a stream (not known ahead), else the local file's or body's size. */
	protected long getDataLength(ByteBuffer body) {
		// Callers must handle -1, as a stream's length is not known ahead.
		if (sourceFile != null) return -1L;
		if (sourcePath.length() > 0) return getFileSize(getSourcePath());
		return body.length();
	}

	/** A chunked upload of a stream needs the data in a file first, for its length and its hash. */
	protected boolean needsTempFile() {
		return chunkedUploads && sourceFile != null;
	}

	protected void createTempFileName(TextBuffer result) {
		try {
			// createTempFile creates the empty file at once, so the name is taken. deleteFile
			// removes it.
			result.setText(File.createTempFile("upload", ".tmp").getPath());
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}

	/** Writes the stream (or, if null, the body) into the file; closeStream closes the stream after, if the settings allow. */
	protected void writeTempFile(String path, boolean closeStream, ByteBuffer body, InputStream in) {
		try (OutputStream out = new FileOutputStream(path)) {
			if (in == null) {
				out.write(body.toByteArray());
			} else {
				in.transferTo(out);
				// The stream is closed only when the caller asks and closeInputStream allows. The
				// file is always closed by the try block.
				if (closeStream && closeInputStream) in.close();
			}
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}

	protected long getFileSize(String path) {
		try {
			return Files.size(Path.of(path));
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}

	protected void deleteFile(String path) {
		try {
			// A file that is already gone is not an error.
			Files.deleteIfExists(Path.of(path));
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}

	/**
	 * Marks where the upload stream stands, for restoreStreamPosition: its position in a file, or 0
	 * with a mark set; -1 when it cannot go back (or there is no stream).
	 */
	protected long getStreamPosition() {
		try {
			// A FileInputStream goes back through its channel's position; other streams only
			// through mark and reset.
			if (sourceFile instanceof FileInputStream) return ((FileInputStream) sourceFile).getChannel().position();
			if (sourceFile != null && sourceFile.markSupported()) {
				// The mark stays valid for up to Integer.MAX_VALUE bytes read.
				sourceFile.mark(Integer.MAX_VALUE);
				return 0L;
			}
			return -1L;
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}

	/** Takes the upload stream back to a position from getStreamPosition; -1 does nothing. */
	protected void restoreStreamPosition(long position) {
		// Does nothing for -1, and does nothing when no stream is set.
		if (position < 0 || sourceFile == null) return;
		try {
			if (sourceFile instanceof FileInputStream) {
				((FileInputStream) sourceFile).getChannel().position(position);
			} else {
				sourceFile.reset();
			}
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}

	// ---- text helpers ----

	/** The length of a text that may be null. */
	protected static int readId(String value) {
		// Used throughout as the emptiness test: null and "" both give 0.
		return value == null ? 0 : value.length();
	}

	protected static int compareStrings(String a, String b) {
		// String.valueOf turns null into the text "null", so null compares as that text.
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	protected static int compareStringsIgnoreCase(String a, String b) {
		return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
	}

	/** 0 when the first length characters of value are those of prefix. */
	protected static int comparePrefix(String prefix, String value, int length) {
		// Gives only 0 or 1, never a negative. A null value, or one shorter than length, gives 1.
		return value != null && value.length() >= length && value.regionMatches(0, prefix, 0, length) ? 0 : 1;
	}

	/** The parts of the text between the separators, trimmed; none for an empty text. */
	protected static void splitString(String text, String separator, StringList result) {
		result.clear();
		for (String part : StringUtil.split(text, separator)) {
			result.add(part.trim());
		}
	}

	protected static void joinList(StringList items, String separator, TextBuffer result) {
		result.setText(String.join(separator, items));
	}

	/** An error (604) with the message when the value is empty. */
	protected static void requireValue(String value, String message) {
		// Both null and "" fail with code 604.
		if (readId(value) == 0) throw new ComponentException(604, message);
	}

	/** The verb's code (1 GET, 2 POST, 3 HEAD, 5 PUT, 6 DELETE), the default for an empty verb, 0 for another. */
	protected static int parseHttpMethod(String verb, int defaultMethod) {
		// Null or "" gives the default. Other text is trimmed and upper-cased, so " put " gives 5;
		// an unknown verb gives 0, which execute refuses.
		if (readId(verb) == 0) return defaultMethod;
		switch (verb.trim().toUpperCase()) {
		case "GET":
			return 1;
		case "POST":
			return 2;
		case "HEAD":
			return 3;
		case "PUT":
			return 5;
		case "DELETE":
			return 6;
		default:
			return 0;
		}
	}
}
