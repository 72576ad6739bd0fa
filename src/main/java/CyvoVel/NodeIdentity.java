package CyvoVel;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The identity of the machine the driver runs on: a short hex digest of its host name, the same on
 * every call on one machine.
 */
public class NodeIdentity {

  public static String getNodeId() {
    try {
      String host = InetAddress.getLocalHost().getHostName();
      byte[] d = MessageDigest.getInstance("SHA-256").digest(host.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      // Takes the first 8 bytes of the digest, giving 16 upper-case hex digits.
      for (int i = 0; i < 8; i++) {
        sb.append(String.format("%02X", d[i]));
      }
      return sb.toString();
    } catch (Exception e) {
      // Null when the host name or SHA-256 cannot be had.
      return null;
    }
  }
}
