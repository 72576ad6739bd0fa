package CyvoVel;

import java.util.Arrays;

/**
 * Carries DNS messages over a TCP connection (RFC 1035 4.2.2): each message goes with a two-byte
 * length before it, and each whole reply is handed to the resolver's dataReceived.
 */
class DnsTransport {

  private final DnsResolver resolver;
  private final TcpConnection socket;
  private final ByteBuffer input = new ByteBuffer();

  DnsTransport(DnsResolver resolver, TcpConnection socket) {
    this.resolver = resolver;
    this.socket = socket;
  }

  void send(byte[] message) {
    byte[] framed = new byte[message.length + 2];
    // Two-byte big-endian length, e.g. a 300-byte message is sent after 0x01 0x2C.
    framed[0] = (byte) (message.length >> 8);
    framed[1] = (byte) message.length;
    System.arraycopy(message, 0, framed, 2, message.length);
    socket.write(framed);
  }

  /** Called with each chunk read from the connection, holding the resolver's syncObject. */
  void onDataIn(byte[] data) {
    input.append(data);
    byte[] bytes = input.toByteArray();
    int at = 0;
    // A chunk can hold several replies or part of one; each whole reply is handed on in order.
    while (bytes.length - at >= 2) {
      int length = ((bytes[at] & 0xff) << 8) | (bytes[at + 1] & 0xff);
      if (bytes.length - at - 2 < length) break;
      byte[] message = Arrays.copyOfRange(bytes, at + 2, at + 2 + length);
      at += 2 + length;
      try {
        resolver.dataReceived(message, socket.getRemoteHost(), socket.getRemotePort());
      } catch (RuntimeException e) {
        resolver.setError(e);
      }
    }
    // Keeps the unread tail, a reply in part, for the next chunk.
    input.setData(Arrays.copyOfRange(bytes, at, bytes.length), bytes.length - at);
  }

  /** Drops a reply received in part. */
  void clearInput() {
    input.clear();
  }
}
