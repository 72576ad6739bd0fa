package CyvoVel;

import java.io.InputStream;

/**
 * Reads deflate data wrapped in the zlib format (RFC 1950: a 2-byte header, the deflate data and an
 * Adler-32 check) from the stream it wraps.
 */
class SecondaryDecoder extends PrimaryDecoder {

  SecondaryDecoder(InputStream in) {
    super(in, false);
  }
}
