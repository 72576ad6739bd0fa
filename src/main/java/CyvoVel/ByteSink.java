package CyvoVel;

import java.io.IOException;

/**
 * Where an encoder's output goes. With sync enabled, flush() also flushes what lies beyond the sink.
 */
interface ByteSink {

  void write(byte[] b, int off, int len) throws IOException;

  void setSyncEnabled(boolean enabled);

  void flush() throws IOException;

  void close() throws IOException;
}
