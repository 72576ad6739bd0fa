package CyvoVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encrypts content for an XML Encryption CipherValue (see XmlContentCipher for the form).
 */
class XmlEncryptor extends XmlContentCipher {

	private byte[] input = new byte[0];
	/**
	 * Until encrypt runs, getOutput gives an empty array.
	 */
	private byte[] output = new byte[0];

	/** The text to encrypt, as UTF-8. */
	public void setInput(String contents) {
		input = contents.getBytes(StandardCharsets.UTF_8);
	}

	public void encrypt() {
		output = encryptBytes(input);
	}

	/** The IV and ciphertext. */
	public byte[] getOutput() {
		return output;
	}

	/** Encrypts all the stream holds and writes the IV and ciphertext. */
	public void encrypt(InputStream input, OutputStream output) throws IOException {
		// readAllBytes holds the whole stream in memory. Neither stream is closed here.
		output.write(encryptBytes(input.readAllBytes()));
	}
}
