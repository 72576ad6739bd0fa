package CyvoVel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * One resource record of a DNS answer: owner name, type, TTL and the fields its data decodes to
 * (RFC 1035, 3596, 2782, 3403, 6672). The data of other types is one field, "data", in hex.
 * A record from the JSON form of DNS over HTTPS takes the data text as given, split into the
 * type's fields at white space (the last field keeps the rest).
 */
public class DnsRecord {

  /** Field layouts by type: name and kind (n name, a IPv4, 6 IPv6, s 16-bit, l 32-bit, c character-string, t all strings). */
  private static final Map<Integer, String[]> LAYOUTS = new HashMap<Integer, String[]>();

  static {
    LAYOUTS.put(1, new String[] {"address:a"});
    LAYOUTS.put(2, new String[] {"nsdname:n"});
    LAYOUTS.put(5, new String[] {"cname:n"});
    LAYOUTS.put(6, new String[] {"mname:n", "rname:n", "serial:l", "refresh:l", "retry:l", "expire:l", "minimum:l"});
    LAYOUTS.put(12, new String[] {"ptrdname:n"});
    LAYOUTS.put(13, new String[] {"cpu:c", "os:c"});
    LAYOUTS.put(14, new String[] {"rmailbx:n", "emailbx:n"});
    LAYOUTS.put(15, new String[] {"preference:s", "exchange:n"});
    LAYOUTS.put(16, new String[] {"text:t"});
    LAYOUTS.put(28, new String[] {"address:6"});
    LAYOUTS.put(33, new String[] {"priority:s", "weight:s", "port:s", "target:n"});
    LAYOUTS.put(35, new String[] {"order:s", "preference:s", "flags:c", "services:c", "regexp:c", "replacement:n"});
    LAYOUTS.put(39, new String[] {"target:n"});
  }

  private final String name;
  private final int type;
  private final int ttl;
  private final String[] fieldNames;
  private final String[] fieldValues;
  private int fieldIndex;

  /**
   * Decodes the record data at offset (length bytes) of a whole DNS message, which names in the
   * data may point into.
   */
  public DnsRecord(byte[] message, int offset, int length, String name, int ttl, int type) {
    this.name = name;
    this.ttl = ttl;
    this.type = type;
    // Types without a layout get one field, data, holding the whole record data in hex.
    String[] layout = LAYOUTS.getOrDefault(type, new String[] {"data:x"});
    fieldNames = new String[layout.length];
    fieldValues = new String[layout.length];
    int end = offset + length;
    int at = offset;
    for (int i = 0; i < layout.length; i++) {
      // Drops the two-character kind suffix, e.g. "serial:l" gives the name "serial".
      fieldNames[i] = layout[i].substring(0, layout[i].length() - 2);
      char kind = layout[i].charAt(layout[i].length() - 1);
      String value;
      switch (kind) {
        case 'n':
          StringBuilder text = new StringBuilder();
          // Names can be compressed, so the next offset comes from readName and not from the
          // length of the text.
          at = readName(message, at, end, text);
          value = text.toString();
          break;
        case 'a':
        case '6':
          value = address(message, at, kind == 'a' ? 4 : 16, end);
          at += kind == 'a' ? 4 : 16;
          break;
        case 's':
          value = "" + number(message, at, 2, end);
          at += 2;
          break;
        case 'l':
          // Big-endian and unsigned; a long keeps 0xFFFFFFFF as 4294967295.
          value = "" + number(message, at, 4, end);
          at += 4;
          break;
        case 'c':
          // A length byte past end counts as 0. A string running past end gives "", yet at still
          // moves past it, so the fields after it come out empty or short.
          int n = at < end ? message[at] & 0xff : 0;
          value = at + 1 + n <= end ? new String(message, at + 1, n, java.nio.charset.StandardCharsets.UTF_8) : "";
          at += 1 + n;
          break;
        case 't':
          StringBuilder strings = new StringBuilder();
          // Joins all character-strings with nothing between them, and stops at the first that
          // would run past end.
          while (at < end && at + 1 + (message[at] & 0xff) <= end) {
            strings.append(new String(message, at + 1, message[at] & 0xff, java.nio.charset.StandardCharsets.UTF_8));
            at += 1 + (message[at] & 0xff);
          }
          value = strings.toString();
          break;
        default:
          value = StringUtil.toHex(java.util.Arrays.copyOfRange(message, offset, end));
      }
      fieldValues[i] = value;
    }
  }

  /** A record of the JSON form, with its data as presentation text. */
  public DnsRecord(String name, int type, int ttl, String data) {
    this.name = name;
    this.type = type;
    this.ttl = ttl;
    String[] layout = LAYOUTS.getOrDefault(type, new String[] {"data:x"});
    fieldNames = new String[layout.length];
    // The split limit makes the last field keep the rest: with two fields, "10 a b" gives "10" and
    // "a b". Missing fields get "".
    String[] parts = data.trim().split("\\s+", layout.length);
    fieldValues = new String[layout.length];
    for (int i = 0; i < layout.length; i++) {
      fieldNames[i] = layout[i].substring(0, layout[i].length() - 2);
      fieldValues[i] = i < parts.length ? parts[i] : "";
    }
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public int getTtl() {
    return ttl;
  }

  public int getFieldCount() {
    return fieldNames.length;
  }

  /** Selects the field that getFieldName and getFieldValue read. */
  public void setFieldIndex(int index) {
    // fieldIndex starts at 0, and every layout has at least one field, so a field is always
    // selected.
    if (index < 0 || index >= fieldNames.length) throw new ComponentException(220, "Invalid field index (out of range).");
    fieldIndex = index;
  }

  public String getFieldName() {
    return fieldNames[fieldIndex];
  }

  public String getFieldValue() {
    return fieldValues[fieldIndex];
  }

  /** The value of the named field (any case), or null when the record has no such field. */
  public String getField(String field) {
    for (int i = 0; i < fieldNames.length; i++) {
      if (fieldNames[i].equalsIgnoreCase(field)) return fieldValues[i];
    }
    return null;
  }

  /** Reads the name at idx into text, following compression pointers backwards only; returns the index after it. */
  private static int readName(byte[] message, int idx, int end, StringBuilder text) {
    // After the first pointer the record goes on two bytes past it, not after the name it points
    // to.
    int next = -1;
    // Each pointer must go before the last one, at first before the message end, so the walk
    // always ends.
    int limit = message.length;
    while (idx >= 0 && idx < message.length && message[idx] != 0) {
      int b = message[idx] & 0xff;
      if ((b & 0xc0) != 0) {
        // A pointer is two bytes: a 14-bit offset after the flag bits, e.g. C0 0C points to offset
        // 12.
        if (idx + 1 >= message.length) break;
        if (next < 0) next = idx + 2;
        int target = ((b & 0x3f) << 8) | (message[idx + 1] & 0xff);
        if (target >= limit) break;
        limit = target;
        idx = target;
        continue;
      }
      // A label running past the message ends the name with what was read so far.
      if (idx + 1 + b > message.length) break;
      if (text.length() > 0) text.append('.');
      text.append(new String(message, idx + 1, b, java.nio.charset.StandardCharsets.ISO_8859_1));
      idx += 1 + b;
    }
    // Without a pointer, the index after the zero byte ending the name, kept within end.
    return next >= 0 ? next : Math.min(idx + 1, end);
  }

  private static long number(byte[] message, int at, int size, int end) {
    long value = 0;
    // Bytes past end are left out, so a value cut short is built from fewer bytes.
    for (int i = 0; i < size && at + i < end; i++) value = (value << 8) | (message[at + i] & 0xff);
    return value;
  }

  private static String address(byte[] message, int at, int size, int end) {
    // Data too short for the address gives an empty value.
    if (at + size > end) return "";
    try {
      return InetAddress.getByAddress(java.util.Arrays.copyOfRange(message, at, at + size)).getHostAddress();
    } catch (UnknownHostException e) {
      return "";
    }
  }
}
