/*
 * Wraps an input stream and forwards each read, reset and close-flag call to whichever of two
 * decoders the mode chose at construction. Only that decoder is created, so the other field stays
 * null for the life of the stream and mode cannot change afterwards.
 */
package CyvoVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Mode 0 reads through the primary decoder, any other mode through the secondary one.
 */
public class DecodingInputStream extends InputStream
{
  private InputStream input = null;
  private int mode = 0;
  private PrimaryDecoder primary = null;
  private SecondaryDecoder secondary = null;

  private boolean closeUnderlying = false;

  public DecodingInputStream(InputStream in, int mode)
  {
    this.input = in;
    this.mode = mode;
    if (mode == 0)
      this.primary = new PrimaryDecoder(in);
    else {
      this.secondary = new SecondaryDecoder(in);
    }
  }

  @Override
  public int read()
    throws IOException
  {
    if (this.mode == 0) {
      return this.primary.read();
    }
    return this.secondary.read();
  }

  @Override
  public int read(byte[] buffer, int offset, int length)
    throws IOException
  {
    if (this.mode == 0) {
      return this.primary.read(buffer, offset, length);
    }
    return this.secondary.read(buffer, offset, length);
  }

  public void resetDecoder() throws IOException
  {
    if (this.mode == 0) {
      this.primary.resetDecoder();
    }
    else
      this.secondary.resetDecoder();
  }

  public long bytesAvailable() throws IOException
  {
    if (this.mode == 0) {
      return this.primary.bytesAvailable();
    }
    // In a mode other than 0 the count comes straight from the wrapped stream rather than from the
    // decoder.
    return this.input.available();
  }

  public void setCloseUnderlying(boolean closeUnderlying)
  {
    // The flag is also kept here because close on this wrapper reads its own copy, not the
    // decoder's.
    this.closeUnderlying = closeUnderlying;

    if (this.mode == 0)
      this.primary.setCloseUnderlying(closeUnderlying);
    else
      this.secondary.setCloseUnderlying(closeUnderlying);
  }

  /**
   * Unless setCloseUnderlying(true) was called, the wrapped stream stays open. An IOException from
   * closing it is rethrown unchecked as ComponentException.
   */
  @Override
  public void close()
  {
    if (this.closeUnderlying)
      try {
        this.input.close();
      }
      catch (IOException e) {
        throw new ComponentException(e);
      }
  }
}
