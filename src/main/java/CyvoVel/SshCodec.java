package CyvoVel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Packet and text helpers of the SSH layer. Text without a named charset is UTF-8.
 */
class SshCodec {

  /** An outgoing packet: 5 header bytes (length and padding length, filled when sent), then the type. */
  static SshPacket createPacket(byte type) {
    SshPacket packet = new SshPacket();
    // Five zero bytes reserve the uint32 length and the padding-length byte, so the type lands at
    // index 5.
    packet.writeRaw(new byte[5]);
    packet.writeByte(type);
    return packet;
  }

  /** UTF-8 bytes re-encoded in the charset. */
  static byte[] encode(byte[] data, String charset) {
    // The input must be UTF-8. It is decoded and re-encoded, so characters the target charset
    // cannot hold become its replacement bytes.
    return convert(data, "UTF-8", charset);
  }

  static String decode(byte[] data, String charset) {
    return new String(data, Charset.forName(charset));
  }

  static byte[] convert(byte[] data, String fromCharset, String toCharset) {
    return decode(data, fromCharset).getBytes(Charset.forName(toCharset));
  }

  static String toText(byte[] data) {
    return new String(data, StandardCharsets.UTF_8);
  }

  static byte[] toBytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
