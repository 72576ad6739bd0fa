package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HexFormat;
import java.util.Random;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The encrypted and encoded streams, on data made by 7-Zip, openssl and gzip. */
class StreamCodecTest {

  @TempDir
  Path dir;

  private static byte[] random(int n) {
    byte[] b = new byte[n];
    // Seeding with the length gives the same bytes for a given size on every run, so a failure can
    // be repeated.
    new Random(n).nextBytes(b);
    return b;
  }

  private void run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
  }

  private static int le(byte[] b, int off, int n) {
    int v = 0;
    // Little-endian: the byte at off + n - 1 is the highest, so bytes 0x34 0x12 with n = 2 give
    // 0x1234.
    for (int i = n - 1; i >= 0; i--) v = v << 8 | b[off + i] & 0xFF;
    return v;
  }

  /** Reads in 1000-byte pieces, so the last pieces are served from what is left after the final block. */
  private static byte[] readPieces(InputStream in) throws Exception {
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    byte[] b = new byte[1000];
    for (int n; (n = in.read(b, 0, b.length)) != -1; ) got.write(b, 0, n);
    return got.toByteArray();
  }

  @Test
  void zipAes256EntryDecryptsAndWrongPasswordIsRejected() throws Exception {
    byte[] data = random(5100);
    Files.write(dir.resolve("f.bin"), data);
    // Uses 7z when it is at /usr/bin/7z, otherwise 7zz from the PATH.
    String sevenZip = Files.isExecutable(Path.of("/usr/bin/7z")) ? "7z" : "7zz";
    // -mx0 stores the file without compression, so the decrypted entry must equal the file bytes.
    run(sevenZip, "a", "-tzip", "-mem=AES256", "-mx0", "-pSecret", "t.zip", "f.bin");
    byte[] zip = Files.readAllBytes(dir.resolve("t.zip"));
    // ZIP local header: compressed size at offset 18, name and extra lengths at 26 and 28, and the
    // data right after the 30-byte header, name and extra.
    int size = le(zip, 18, 4);
    int start = 30 + le(zip, 26, 2) + le(zip, 28, 2);

    DecryptingInputStream in = new DecryptingInputStream(new ByteArrayInputStream(zip, start, size),
            "Secret".getBytes(), 256, size, new AesKeyDeriver());
    assertArrayEquals(data, readPieces(in));

    // The wrong password differs only in case and must already fail in the constructor, before any
    // read.
    ComponentException e = assertThrows(ComponentException.class, () -> new DecryptingInputStream(
            new ByteArrayInputStream(zip, start, size), "secret".getBytes(), 256, size, new AesKeyDeriver()));
    assertEquals(105, e.getCode());
  }

  @Test
  void zipAesEntryDecryptsFromAStreamGivingShortReads() throws Exception {
    byte[] data = random(100);
    Files.write(dir.resolve("f.bin"), data);
    run(Files.isExecutable(Path.of("/usr/bin/7z")) ? "7z" : "7zz", "a", "-tzip", "-mem=AES256", "-mx0", "-pSecret", "t.zip", "f.bin");
    byte[] zip = Files.readAllBytes(dir.resolve("t.zip"));
    int size = le(zip, 18, 4);
    InputStream slow = new FilterInputStream(new ByteArrayInputStream(zip, 30 + le(zip, 26, 2) + le(zip, 28, 2), size)) {
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        // At most 5 bytes per call, so the stream must keep reading rather than take one read as a
        // whole header or block.
        return super.read(b, off, Math.min(len, 5));
      }
    };
    assertArrayEquals(data, readPieces(new DecryptingInputStream(slow, "Secret".getBytes(), 256, size, new AesKeyDeriver())));
  }

  @Test
  void opensslCbcStreamWithLeadingIvDecrypts() throws Exception {
    // 8160 bytes pad to 8176; with the IV that is one whole 8192-byte chunk, and the end comes in an empty one.
    byte[] data = random(8160);
    byte[] key = random(32);
    byte[] iv = random(16);
    Files.write(dir.resolve("plain"), data);
    HexFormat hex = HexFormat.of();
    run("openssl", "enc", "-aes-256-cbc", "-K", hex.formatHex(key), "-iv", hex.formatHex(iv),
            "-in", "plain", "-out", "enc");
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(iv);
    stream.write(Files.readAllBytes(dir.resolve("enc")));

    // The IV is the first 16 bytes of the stream, as written above.
    CbcDecryptingInputStream in = new CbcDecryptingInputStream(new ByteArrayInputStream(stream.toByteArray()), key);
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    // Single-byte reads, so the end of the data is crossed one byte at a time.
    for (int b; (b = in.read()) != -1; ) got.write(b);
    assertArrayEquals(data, got.toByteArray());
  }

  @Test
  void gzipHeaderGivesNameAndTime() throws Exception {
    Path f = dir.resolve("hello.txt");
    Files.writeString(f, "hello, gzip");
    // gzip keeps the time in seconds, so 1_700_000_000_000 ms is read back as 1_700_000_000.
    Files.setLastModifiedTime(f, FileTime.fromMillis(1_700_000_000_000L));
    run("gzip", "-k", "hello.txt");
    byte[] gz = Files.readAllBytes(dir.resolve("hello.txt.gz"));

    ByteArrayOutputStream name = new ByteArrayOutputStream();
    int[] time = new int[1];
    GzipHeaderReader reader = new GzipHeaderReader() {
      @Override
      public void process(byte[] buf, int ofs, int cnt) {
        // The checks run before super.process, so they see the state the bytes are handed in.
        if (state == 120) time[0] = le(buf, ofs, 4);
        if (state == 140 && buf[ofs] != 0) name.write(buf[ofs]);
        super.process(buf, ofs, cnt);
      }
    };
    // decode returns the header length; what follows is raw deflate, hence Inflater(true).
    int header = reader.decode(gz, 0, gz.length);
    assertEquals("hello.txt", name.toString());
    assertEquals(1_700_000_000, time[0]);
    InputStream body = new InflaterInputStream(new ByteArrayInputStream(gz, header, gz.length - header), new Inflater(true));
    assertEquals("hello, gzip", new String(body.readAllBytes()));
    assertEquals("hello, gzip", new String(new GzipInputStream(new ByteArrayInputStream(gz)).readAllBytes()));
  }

  @Test
  void gzipReadsWhatGzipOutputStreamWrites() throws Exception {
    byte[] data = random(300000);
    // The first half repeats and the second stays random, so the output holds both kinds of data.
    for (int i = 0; i < 150000; i++) data[i] = (byte) (i % 251 / 7);
    // n = 0 checks that an empty input still gives a file gzip accepts.
    for (int n : new int[] {0, data.length}) {
      GzipOutputStream out = new GzipOutputStream(Files.newOutputStream(dir.resolve("o.gz")));
      out.write(data, 0, n);
      out.close();
      // Run through sh so that gzip's output can be redirected to a file.
      run("sh", "-c", "gzip -dc o.gz > o");
      assertArrayEquals(java.util.Arrays.copyOf(data, n), Files.readAllBytes(dir.resolve("o")));
    }
  }

  @Test
  void encodedStreamDecodesInBothModes() throws Exception {
    byte[] data = new byte[30000];
    // Repetitive text, so the encoding must come to less than a quarter of the input.
    for (int i = 0; i < data.length; i++) data[i] = (byte) ("stream " + i % 97).charAt(i % 7);
    for (int mode = 0; mode < 2; mode++) {
      ByteArrayOutputStream sink = new ByteArrayOutputStream();
      ProcessingOutputStream out = new ProcessingOutputStream(sink);
      out.setMode(mode);
      out.write(data, 0, 1000);
      // The flush falls mid-stream; both decoders must read on across it.
      out.flush();
      out.write(data, 1000, data.length - 1000);
      out.close();
      byte[] encoded = sink.toByteArray();
      assertTrue(encoded.length < data.length / 4);
      // Mode 0 must give raw deflate and mode 1 the zlib-wrapped form.
      assertArrayEquals(data, new InflaterInputStream(new ByteArrayInputStream(encoded), new Inflater(mode == 0)).readAllBytes());
      assertArrayEquals(data, readPieces(new DecodingInputStream(new ByteArrayInputStream(encoded), mode)));
    }
  }
}
