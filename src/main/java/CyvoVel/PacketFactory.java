package CyvoVel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/** Helpers of the SFTP client: request packets, remote paths, status texts, line ends and times. */
class PacketFactory {

  /**
   * A request of the type: a 4-byte length (filled in when sent), the type, and but for INIT a
   * 4-byte request id (filled in when sent).
   */
  static SshPacket newRequest(byte type) {
    SshPacket packet = new SshPacket();
    packet.writeInt(0);
    packet.writeByte(type);
    // Type 1 is SSH_FXP_INIT, which carries a version instead of a request id.
    if (type != 1) packet.writeInt(0);
    return packet;
  }

  /** The path with backslashes made separators, unless backslashes may be part of names. */
  static String normalizePath(boolean allowBackslash, String path) {
    return allowBackslash ? path : path.replace('\\', '/');
  }

  /** The name under the directory: "/a" and "b" give "/a/b"; an empty name gives the directory. */
  static String joinPath(boolean allowBackslash, String directory, String name) {
    name = normalizePath(allowBackslash, name);
    directory = normalizePath(allowBackslash, directory);
    if (name.length() == 0) return directory;
    if (directory.length() == 0) return name;
    // No separator is doubled: "/a/" and "b" give "/a/b".
    return directory.endsWith(PathConstants.SEPARATOR) ? directory + name : directory + PathConstants.SEPARATOR + name;
  }

  /** The text of an SSH_FXP_STATUS code, for servers whose status carries none (before version 3). */
  static String statusText(int code) {
    String[] texts = {"OK", "End of file", "No such file", "Permission denied", "Failure", "Bad message",
        "No connection", "Connection lost", "Operation unsupported", "Invalid handle", "No such path",
        "File already exists", "Write protected", "No media"};
    // Codes outside 0 to 13 get a generic text, for example "Unknown status 20".
    return code >= 0 && code < texts.length ? texts[code] : "Unknown status " + code;
  }

  /**
   * The SSH_FXP_OPEN request of an action on a file (relative names are under remotePath): 3
   * download, 4 upload (from start, replacing the file or, without overwrite, only creating it), 5
   * append, 14 create; other actions open the file to read. transferMode 1 opens it as text.
   * Versions 3 and 4 send pflags, versions 5 and later the desired access and the open flags.
   */
  static SshPacket openRequest(String remotePath, String file, int action, long start, int version,
      int transferMode, boolean overwrite, boolean allowBackslash, String separator, String charset) {
    // A file that starts with the separator is absolute and taken as it is; any other file goes
    // under remotePath.
    String path = file.startsWith(normalizePath(allowBackslash, separator)) ? file
        : joinPath(allowBackslash, remotePath, file);
    boolean write = action == 4 || action == 5 || action == 14;
    boolean text = transferMode == 1;
    SshPacket packet = newRequest((byte) 3);
    packet.writeEncodedString(path, charset);
    if (version <= 4) {
      int pflags = write ? 0x2 | 0x8 : 0x1; // WRITE|CREAT or READ
      if (action == 5) {
        pflags |= 0x4; // APPEND
      } else if (write && start == 0L) {
        // Only a write from offset 0 truncates the file or fails on an existing one; a resumed
        // upload keeps the data before start.
        pflags |= overwrite ? 0x10 : 0x20; // TRUNC or EXCL
      }
      // The TEXT flag is sent only in version 4; version 3 has no text mode.
      if (text && version == 4) pflags |= 0x40;
      packet.writeInt(pflags);
    } else {
      int access = write ? 0x2 | 0x100 : 0x1 | 0x80; // WRITE_DATA|WRITE_ATTRIBUTES or READ_DATA|READ_ATTRIBUTES
      int flags = 2; // OPEN_EXISTING
      if (action == 5) {
        access |= 0x4; // APPEND_DATA
        flags = 3 | 0x8; // OPEN_OR_CREATE, APPEND_DATA
      } else if (write) {
        // A resume (start > 0) opens or creates the file so its data stays; from 0, overwrite
        // truncates, otherwise the open fails if the file exists.
        flags = start > 0L ? 3 : overwrite ? 1 : 0; // OPEN_OR_CREATE, CREATE_TRUNCATE, CREATE_NEW
      }
      // The text-mode flag of versions 5 and later.
      if (text) flags |= 0x20;
      packet.writeInt(access);
      packet.writeInt(flags);
    }
    packet.writeInt(0); // no attributes
    // From version 4 on, the attributes begin with a file type byte after the flags.
    if (version >= 4) packet.writeByte((byte) 1); // regular file
    return packet;
  }

  /**
   * The digest of length bytes of the local file from offset, by an SFTP check-file algorithm name
   * (md5, sha1, sha224, sha256, sha384, sha512).
   */
  static byte[] hashFile(String path, long offset, long length, String algorithm) throws IOException {
    String name = algorithm.toLowerCase();
    // md5 maps to MD5 and sha1 to SHA-1, and shaNNN becomes SHA-NNN, so sha256 gives SHA-256; an
    // unknown name fails in getInstance below.
    name = name.equals("md5") ? "MD5" : name.equals("sha1") ? "SHA-1" : "SHA-" + name.substring(3);
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance(name);
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("Unsupported hash algorithm: " + algorithm, e);
    }
    try (InputStream in = new FileInputStream(path)) {
      // Throws EOFException when the file is shorter than offset.
      in.skipNBytes(offset);
      byte[] buffer = new byte[8192];
      long left = length;
      int n;
      // Stops after length bytes or at end of file, whichever comes first; a short file gives the
      // digest of what was there.
      while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
        digest.update(buffer, 0, n);
        left -= n;
      }
    }
    return digest.digest();
  }

  /** Whether text needs its line ends translated. */
  static boolean eolsDiffer(byte[] localEol, byte[] serverEol) {
    return !StringUtil.bytesEqual(localEol, serverEol);
  }

  /** Writes the data with each line end from replaced by to. */
  static void writeTranslated(OutputStream out, byte[] data, byte[] from, byte[] to) throws IOException {
    out.write(translate(data, from, to, data.length));
  }

  /** The first length bytes of data with each line end from replaced by to. */
  static byte[] translate(byte[] data, byte[] from, byte[] to, int length) {
    ByteBuffer out = new ByteBuffer();
    int start = 0;
    // Only the first length bytes are searched, so a line end that crosses length is not matched.
    for (int i = 0; i + from.length <= length; i++) {
      if (java.util.Arrays.equals(data, i, i + from.length, from, 0, from.length)) {
        out.append(data, start, i);
        out.append(to);
        // Skips past the match so matches never overlap: with from CRLF and to LF, "a\r\nb"
        // becomes "a\nb".
        i += from.length - 1;
        start = i + 1;
      }
    }
    // Copies the rest up to length; bytes from length on are dropped.
    out.append(data, start, length);
    return out.toByteArray();
  }

  /**
   * A time in the format (a SimpleDateFormat pattern), or in defaultFormat when it is empty: in
   * UTC, as the server gives it, with serverTime, else in local time.
   */
  static String formatTime(long millis, String format, String defaultFormat, boolean serverTime) {
    SimpleDateFormat formatter = new SimpleDateFormat(format.length() > 0 ? format : defaultFormat);
    // Without serverTime, the JVM's default time zone applies.
    if (serverTime) formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    return formatter.format(new Date(millis));
  }

  /** Queues a received packet for the request that waits for it. */
  static void enqueue(SshPacket packet, Vector queue) {
    queue.addElement(packet);
  }
}
