package CyvoVel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The bytes of a secret key. Text set with setText is held one byte a character (ISO-8859-1)
 * until decode turns its base64 into the key bytes.
 */
public class SymmetricKey {

	private byte[] key = new byte[0];

	public void clear() {
		key = new byte[0];
	}

	public byte[] getKeyBytes() {
		// A copy, so the caller cannot change the held key.
		return key.clone();
	}

	public void setKeyBytes(byte[] bytes) {
		key = bytes.clone();
	}

	/** Takes the first length bytes. */
	public void setKeyBytes(byte[] bytes, int length) {
		// A length beyond the array pads the key with zeros.
		key = Arrays.copyOf(bytes, length);
	}

	/** The key length in bytes. */
	public int getLength() {
		return key.length;
	}

	public void setText(String text) {
		key = text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Replaces the bytes, read as base64 text, by the bytes they encode. */
	public void decode() {
		// Bytes that are not base64 text make the decoder throw IllegalArgumentException.
		key = StringUtil.decodeBase64(new String(key, StandardCharsets.ISO_8859_1));
	}
}
