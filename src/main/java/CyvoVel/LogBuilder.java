package CyvoVel;

/** Builds one log entry: text, formatted text and hex dumps. */
class LogBuilder {

  private final StringBuilder text = new StringBuilder();

  LogBuilder append(String s) {
    text.append(s);
    return this;
  }

  LogBuilder appendFormat(String format, Object... args) {
    text.append(String.format(format, args));
    return this;
  }

  /** 16 bytes a line: offset, hex, printable characters. */
  LogBuilder appendHexDump(byte[] data, int offset, int length) {
    // Offsets count from offset, not from the start of data, so the second line starts 00000010.
    for (int line = 0; line < length; line += 16) {
      text.append(String.format("%08X  ", line));
      StringBuilder chars = new StringBuilder();
      for (int i = line; i < line + 16; i++) {
        if (i < length) {
          // Masked to 0-255 so bytes above 127 do not print as negative hex.
          int b = data[offset + i] & 0xff;
          text.append(String.format("%02X ", b));
          // Only printable ASCII (32-126) is shown; every other byte is a dot.
          chars.append(b >= 32 && b < 127 ? (char) b : '.');
        } else {
          // Pads a short last line so its character column lines up with the full lines.
          text.append("   ");
        }
      }
      text.append(' ').append(chars).append("\r\n");
    }
    return this;
  }

  String build() {
    return text.toString();
  }
}
