package CyvoVel;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

/**
 * Carries DNS queries over HTTPS to the resolver's DoH URL (RFC 8484): DoHMethod 0 POSTs the
 * message as application/dns-message, 1 GETs it as the "dns" parameter; transport mode 3 with
 * DoHMethod 2 GETs the JSON form by "name" and "type". Each reply body is handed to the resolver's
 * dataReceived holding syncObject; the reply to a request older than the last exchange is dropped.
 */
class DohTransport {

  private final DnsListener listener;
  private final Object syncObject;
  private final DnsResolver resolver;
  private HttpClient client;
  /**
   * A reply is handed on only while the exchange it was sent in is still the last one.
   */
  private int exchange;

  DohTransport(DnsListener listener, Object syncObject, DnsResolver resolver) {
    this.listener = listener;
    this.syncObject = syncObject;
    this.resolver = resolver;
  }

  boolean isConnected() {
    return client != null;
  }

  void setConnected(boolean value) {
    HttpClient.Builder builder = HttpClient.newBuilder();
    if (resolver.getTimeout() > 0) builder.connectTimeout(Duration.ofSeconds(resolver.getTimeout()));
    // Connecting always builds a new client, with the connect timeout in seconds as it stands at
    // that moment.
    client = value ? builder.build() : null;
  }

  void close() {
    setConnected(false);
  }

  /** Begins a new exchange: replies to earlier requests are dropped. */
  void clearInput() {
    exchange++;
    resolver.clearInput();
  }

  void waitForEvents() {
    resolver.waitForEvents();
  }

  void send(byte[] buffer, int length) {
    byte[] query = Arrays.copyOf(buffer, length);
    String url = resolver.getDohUrl();
    String join = url.contains("?") ? "&" : "?";
    HttpRequest.Builder request;
    if (resolver.getTransportMode() == 3 && resolver.getDohMethod() == 2) {
      // The question name starts after the 12-byte DNS header, and its labels are joined with
      // dots.
      int end = 12;
      StringBuilder name = new StringBuilder();
      while (end < query.length && query[end] != 0) {
        if (name.length() > 0) name.append('.');
        name.append(new String(query, end + 1, query[end], StandardCharsets.ISO_8859_1));
        end += 1 + query[end];
      }
      // The two bytes after the name's zero byte are the query type, e.g. 0x00 0x1C gives type 28.
      int type = ((query[end + 1] & 0xff) << 8) | (query[end + 2] & 0xff);
      request = HttpRequest.newBuilder(URI.create(url + join + "name=" + URLEncoder.encode(name.toString(), StandardCharsets.UTF_8) + "&type=" + type))
          .header("Accept", "application/dns-json");
    } else if (resolver.getDohMethod() == 1) {
      // The message goes as base64url without padding.
      request = HttpRequest.newBuilder(URI.create(url + join + "dns=" + Base64.getUrlEncoder().withoutPadding().encodeToString(query)))
          .header("Accept", "application/dns-message");
    } else {
      request = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/dns-message")
          .header("Content-Type", "application/dns-message").POST(HttpRequest.BodyPublishers.ofByteArray(query));
    }
    if (resolver.getTimeout() > 0) request.timeout(Duration.ofSeconds(resolver.getTimeout()));
    HttpRequest built = request.build();
    if (listener != null) listener.onLog(2, built.method() + " " + built.uri());
    // Taken now, so the reply can be checked against the exchange it was sent in.
    int sent = exchange;
    client.sendAsync(built, HttpResponse.BodyHandlers.ofByteArray()).whenComplete((response, failure) -> {
      synchronized (syncObject) {
        // A later clearInput has begun a new exchange, so this reply is dropped and no waiter is
        // woken.
        if (sent != exchange) return;
        try {
          // Reports the cause when the failure wraps one.
          if (failure != null) throw new ComponentException(failure.getCause() != null ? failure.getCause() : failure);
          if (response.statusCode() != 200) throw new ComponentException(response.statusCode(), "HTTP status " + response.statusCode() + ".");
          URI uri = built.uri();
          // With no port in the URL, 443 is given as the reply's port.
          resolver.dataReceived(response.body(), uri.getHost(), uri.getPort() < 0 ? 443 : uri.getPort());
        } catch (RuntimeException e) {
          resolver.setError(e);
        }
        // Wakes threads waiting on syncObject, after a reply and after an error alike.
        syncObject.notifyAll();
      }
    });
  }
}
