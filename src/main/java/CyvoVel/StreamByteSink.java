package CyvoVel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A sink that writes to an output stream and, when one is given, passes each block to a callback.
 * Sync is enabled at first; closing the sink closes the stream.
 */
class StreamByteSink implements ByteSink {

  private final OutputStream out;
  private final TransferCallback callback;
  private boolean syncEnabled = true;

  StreamByteSink(OutputStream out, TransferCallback callback) {
    this.out = out;
    this.callback = callback;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
    if (callback != null) {
      // The callback gets its own copy of just the written range, so it may keep it after the
      // caller reuses b.
      callback.received(java.util.Arrays.copyOfRange(b, off, off + len), null, 0);
    }
  }

  @Override
  public void setSyncEnabled(boolean enabled) {
    syncEnabled = enabled;
  }

  @Override
  public void flush() throws IOException {
    // With sync off, flush does nothing and the bytes stay wherever the stream holds them.
    if (syncEnabled) {
      out.flush();
    }
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
}
