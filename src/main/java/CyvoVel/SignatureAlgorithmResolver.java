package CyvoVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Decrypts the content of an XML Encryption CipherValue (see XmlContentCipher for the form).
 */
class SignatureAlgorithmResolver extends XmlContentCipher {

	private byte[] input = new byte[0];
	private byte[] output = new byte[0];

	/** The IV and ciphertext. */
	public void setInput(byte[] data) {
		// The caller's array is kept, not copied. Changing it before decrypt() changes what is
		// decrypted.
		input = data;
	}

	public void decrypt() {
		output = decryptBytes(input);
	}

	/** The plaintext as UTF-8 text. */
	public String getOutput() {
		// This is "" until decrypt() has run, because output starts empty.
		return new String(output, StandardCharsets.UTF_8);
	}

	/** Decrypts all the stream holds (IV and ciphertext) and writes the plaintext. */
	public void decrypt(InputStream input, OutputStream output, boolean closeOutput) throws IOException {
		// The whole stream is read into memory first. The input stream is never closed here.
		output.write(decryptBytes(input.readAllBytes()));
		if (closeOutput) {
			output.close();
		}
	}
}
