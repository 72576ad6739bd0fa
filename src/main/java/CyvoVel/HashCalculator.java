package CyvoVel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Computes the digest of bytes, a file or a stream (the input set last). Algorithm 0 is SHA-1.
 * With EncodeHex the hash is upper-case hex; without it, the digest bytes one char each
 * (ISO-8859-1, StringUtil.decodeBytes gives them back). Setting CloseInputStreamAfterProcessing
 * (default true) closes an input stream once it is read.
 */
public class HashCalculator extends ComponentBase {

	/**
	 * The index is the algorithm number; setAlgorithm accepts only indices of this array.
	 */
	private static final String[] ALGORITHMS = { "SHA-1" };

	private int algorithm;
	private boolean encodeHex;
	private boolean closeInputStream;
	private byte[] inputBytes;
	private String inputFile;
	private InputStream inputStream;
	private String hash;

	public HashCalculator(Object source, Object pool) {
		super(source);
		reset();
	}

	public void reset() {
		algorithm = 0;
		encodeHex = true;
		closeInputStream = true;
		inputBytes = null;
		inputFile = null;
		inputStream = null;
		// "" until calculate has run.
		hash = "";
	}

	public void setAlgorithm(int algorithm) {
		// Rejected before storing, so algorithm is always a valid index.
		if (algorithm < 0 || algorithm >= ALGORITHMS.length) throw new ComponentException(202, "Unsupported hash algorithm " + algorithm + ".");
		this.algorithm = algorithm;
	}

	public void setEncodeHex(boolean encodeHex) {
		this.encodeHex = encodeHex;
	}

	public void setInputBytes(byte[] data) {
		inputBytes = data;
		inputFile = null;
		inputStream = null;
	}

	public void setInputFile(String path) {
		inputBytes = null;
		inputFile = path;
		inputStream = null;
	}

	public void setInputStream(InputStream in) {
		inputBytes = null;
		inputFile = null;
		inputStream = in;
	}

	/** Reads the input to its end and computes the hash. */
	public void calculate() {
		try {
			MessageDigest md = MessageDigest.getInstance(ALGORITHMS[algorithm]);
			if (inputBytes != null) {
				md.update(inputBytes);
			} else if (inputFile != null) {
				// The file is closed even when reading fails.
				try (InputStream in = new FileInputStream(inputFile)) {
					digest(md, in);
				}
			} else if (inputStream != null) {
				digest(md, inputStream);
				// A caller's stream is closed only after a full read; if reading fails it stays
				// open.
				if (closeInputStream) inputStream.close();
			}
			// With no input set, this is the digest of no bytes.
			byte[] digest = md.digest();
			// ISO-8859-1 maps each byte 0 to 255 to one char, so 20 digest bytes become 20 chars
			// with none lost.
			hash = encodeHex ? StringUtil.toHex(digest) : new String(digest, java.nio.charset.StandardCharsets.ISO_8859_1);
		} catch (IOException | java.security.NoSuchAlgorithmException e) {
			throw new ComponentException(e);
		}
	}

	public String getHash() {
		return hash;
	}

	@Override
	protected String handleConfig(ConfigProperty config) throws ComponentException {
		if (config.hasName("CloseInputStreamAfterProcessing")) {
			// Answers with the text "True" or "False"; a set returns "".
			if (config.isGet()) return closeInputStream ? "True" : "False";
			closeInputStream = config.getBoolean();
			return "";
		}
		return super.handleConfig(config);
	}

	private static void digest(MessageDigest md, InputStream in) throws IOException {
		byte[] buf = new byte[8192];
		// read with a non-empty buffer returns at least 1 or -1, so > 0 stops only at the end of
		// the stream.
		for (int n; (n = in.read(buf)) > 0;) {
			md.update(buf, 0, n);
		}
	}
}
