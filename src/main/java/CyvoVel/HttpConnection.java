package CyvoVel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an HTTP request is sent with: the URL, the headers, and the timeout (the request settings'
 * Timeout, in seconds; 60 when not given, 0 for none).
 */
public class HttpConnection {
  /**
   * Keeps insertion order; adding a name again replaces its value in its first position.
   */
  private final Map<String, String> headers = new LinkedHashMap<String, String>();
  private final int timeoutSeconds;
  private String url;

  public HttpConnection(ParameterRecord settings) {
    // Read once at construction; later changes to the settings do not affect it.
    timeoutSeconds = PlatformUtils.parseInt(settings.get("Timeout"), 60);
  }

  public void addHeader(String name, String value) {
    headers.put(name, value);
  }

  public void setAccept(String value) {
    addHeader("Accept", value);
  }

  public void setContentType(String value) {
    addHeader("Content-Type", value);
  }

  public void setAuthorization(String value) {
    addHeader("Authorization", value);
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public int getTimeoutSeconds() {
    return timeoutSeconds;
  }
}
