package CyvoVel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Sends one request of an HttpConnection over java.net.http and hands the listener the status,
 * the headers and the body in chunks (phase 1). A status of 400 or more, or no answer at all, is a
 * CatalogException after the body has been handed on.
 */
public class HttpTransport {
  /**
   * Each onChunk call gets at most this many bytes.
   */
  private static final int CHUNK = 8192;

  private final HttpConnection connection;
  private String postData;
  private HttpListener listener;
  private int statusCode;
  private InputStream body;

  public HttpTransport(HttpConnection connection) {
    this.connection = connection;
  }

  /** The request body; none when null. */
  public void setPostData(String postData) {
    this.postData = postData;
  }

  public void setListener(HttpListener listener) {
    this.listener = listener;
  }

  /** Sends the request with that method (GET, POST, PUT, DELETE). */
  public void send(String method) throws CatalogException {
    // NORMAL follows redirects except from HTTPS to HTTP.
    HttpClient.Builder client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
    HttpRequest.Builder request;
    try {
      // A URL that does not parse fails here, before anything is sent.
      request = HttpRequest.newBuilder(new URI(connection.getUrl()));
    } catch (Exception e) {
      throw new CatalogException("HTTP", "The URL '" + connection.getUrl() + "' is not valid: " + ExceptionUtil.getMessage(e), e);
    }
    // A timeout of 0 or less sets none; otherwise the same seconds bound both the connect and the
    // whole request.
    if (connection.getTimeoutSeconds() > 0) {
      client.connectTimeout(Duration.ofSeconds(connection.getTimeoutSeconds()));
      request.timeout(Duration.ofSeconds(connection.getTimeoutSeconds()));
    }
    for (Map.Entry<String, String> header : connection.getHeaders().entrySet()) {
      request.header(header.getKey(), header.getValue());
    }
    // Bytes from setPostData(byte[]) go before the text; with neither, the request has no body.
    request.method(method, postBytes != null ? HttpRequest.BodyPublishers.ofByteArray(postBytes)
        : postData == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(postData));
    HttpResponse<InputStream> response;
    try {
      // setListener must have been called before send.
      response = client.build().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
      // Kept before the listener runs, so getStatusCode has it even when the listener or the body
      // read throws.
      statusCode = response.statusCode();
      body = response.body();
      listener.onStatus(statusCode, "");
      for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
        for (String value : header.getValue()) {
          listener.setHeader(header.getKey(), value);
        }
      }
      // Each chunk is a copy, so the listener may keep it while the buffer is filled again.
      byte[] buffer = new byte[CHUNK];
      long seqno = 0;
      for (int n = body.read(buffer); n >= 0; n = body.read(buffer)) {
        // A read of 0 bytes gives no chunk, so the sequence numbers run 0, 1, 2 without gaps.
        if (n > 0) {
          listener.onChunk(1, seqno++, n, Arrays.copyOf(buffer, n));
        }
      }
    } catch (IOException e) {
      throw new CatalogException("HTTP", "The request to " + connection.getUrl() + " failed: " + ExceptionUtil.getMessage(e), e);
    } catch (InterruptedException e) {
      // The interrupt flag is set again so the caller's thread still sees it.
      Thread.currentThread().interrupt();
      throw new CatalogException("HTTP", "The request to " + connection.getUrl() + " was interrupted.", e);
    }
    // An error status is thrown only after the whole body has reached the listener.
    if (statusCode >= 400) {
      throw new CatalogException(String.valueOf(statusCode), "HTTP status " + statusCode + " from " + connection.getUrl());
    }
  }

  /** The HTTP status of the answer; 0 when none came. */
  public int getStatusCode() {
    return statusCode;
  }

  /**
   * A second call does nothing, as body is null then.
   */
  public void close() {
    if (body != null) {
      try {
        body.close();
      } catch (IOException ignored) {
        // the answer has been read; nothing is left to release
      }
      body = null;
    }
  }

  /**
   * When set, this body goes before the text of setPostData(String).
   */
  private byte[] postBytes;

  /** The request body as bytes (a multipart body with a file's content); it goes before setPostData's text. */
  public void setPostData(byte[] postData) {
    this.postBytes = postData;
  }
}
