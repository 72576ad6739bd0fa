package CyvoVel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/**
 * The log of a connection: lines appended to the file its Logfile property names.
 */
public class ConnectionLogger {
  private final Path file;

  public ConnectionLogger(Path file) {
    this.file = file;
  }

  /**
   * Synchronized so that lines written through one logger do not interleave. Other loggers on the
   * same file are not covered.
   */
  public synchronized void write(String line) {
    try {
      // The file is created on the first write and never truncated. Each line starts with the
      // local date-time.
      Files.writeString(file, LocalDateTime.now() + " " + line + System.lineSeparator(), StandardCharsets.UTF_8,
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new java.io.UncheckedIOException("The log file " + file + " cannot be written.", e);
    }
  }
}
