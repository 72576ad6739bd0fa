package CyvoVel;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The block ciphers of XML Encryption over the JDK. The cipher data is the IV followed by the
 * ciphertext (for GCM a 96-bit IV, and the ciphertext ends with the 128-bit tag). CBC plaintext is
 * padded to whole blocks, the last byte giving the number of padding bytes.
 */
abstract class XmlContentCipher {

	/** By algorithm id: the URI and the short name each stands for. */
	private static final String[][] ALGORITHMS = {
		{"http://www.w3.org/2001/04/xmlenc#aes128-cbc", "AES128"},
		{"http://www.w3.org/2001/04/xmlenc#aes192-cbc", "AES192"},
		{"http://www.w3.org/2001/04/xmlenc#aes256-cbc", "AES256"},
		{"http://www.w3.org/2009/xmlenc11#aes128-gcm", "AES128GCM"},
		{"http://www.w3.org/2009/xmlenc11#aes192-gcm", "AES192GCM"},
		{"http://www.w3.org/2009/xmlenc11#aes256-gcm", "AES256GCM"},
		{"http://www.w3.org/2001/04/xmlenc#tripledes-cbc", "3DES"},
		{"http://www.w3.org/2001/04/xmlenc#des-cbc", "DES"}};

	protected byte[] iv;
	protected SymmetricKey key;
	protected int algorithm;

	/** The id of an algorithm given by URI or short name (AES128, AES256GCM, 3DES, ...). */
	public int algorithmId(String algorithm) {
		for (int i = 0; i < ALGORITHMS.length; i++) {
			if (ALGORITHMS[i][0].equals(algorithm) || ALGORITHMS[i][1].equalsIgnoreCase(algorithm)) {
				return i;
			}
		}
		throw new ComponentException(601, "Unsupported encryption algorithm: " + algorithm);
	}

	/**
	 * @param iv the IV to encrypt with; null draws a random one.
	 */
	public void init(byte[] iv, SymmetricKey key, int algorithm) {
		this.iv = iv;
		this.key = key;
		this.algorithm = algorithm;
	}

	/**
	 * Ids are row indexes of ALGORITHMS. Rows 3 to 5 are GCM and rows 6 and 7 are 3DES and DES.
	 * Reordering that table changes what isGcm, blockSize and run select.
	 */
	private boolean isGcm() {
		return algorithm >= 3 && algorithm <= 5;
	}

	private int blockSize() {
		return algorithm >= 6 ? 8 : 16;
	}

	protected byte[] encryptBytes(byte[] plain) {
		// The GCM IV is 12 bytes, and a CBC IV is one block (16 bytes for AES, 8 for DES).
		byte[] useIv = iv != null ? iv : CryptoUtil.randomBytes(isGcm() ? 12 : blockSize());
		byte[] data = plain;
		if (!isGcm()) {
			// Always 1 to blockSize bytes, so a whole-block plaintext gains a full block. With
			// AES, 13 bytes get 3 bytes of value 3, and 16 bytes get 16 bytes of value 16.
			int pad = blockSize() - plain.length % blockSize();
			data = java.util.Arrays.copyOf(plain, plain.length + pad);
			java.util.Arrays.fill(data, plain.length, data.length, (byte) pad);
		}
		byte[] cipherText = run(Cipher.ENCRYPT_MODE, useIv, data, 0, data.length);
		byte[] out = java.util.Arrays.copyOf(useIv, useIv.length + cipherText.length);
		System.arraycopy(cipherText, 0, out, useIv.length, cipherText.length);
		return out;
	}

	protected byte[] decryptBytes(byte[] data) {
		int ivLength = isGcm() ? 12 : blockSize();
		// Data exactly as long as the IV decrypts to nothing, which then fails the padding check.
		if (data.length < ivLength) {
			throw new ComponentException(607, "The cipher data is shorter than the IV.");
		}
		byte[] plain = run(Cipher.DECRYPT_MODE, StringUtil.subArray(data, 0, ivLength), data, ivLength, data.length - ivLength);
		if (isGcm()) {
			return plain;
		}
		// Only the last byte is read. An empty plaintext gives 0 and is refused.
		int pad = plain.length == 0 ? 0 : plain[plain.length - 1] & 0xff;
		if (pad < 1 || pad > blockSize()) {
			throw new ComponentException(607, "Decryption failed: bad padding (wrong key?).");
		}
		return StringUtil.subArray(plain, 0, plain.length - pad);
	}

	private byte[] run(int mode, byte[] useIv, byte[] data, int offset, int length) {
		// For AES the key size follows the length of the key bytes.
		String name = algorithm == 6 ? "DESede" : algorithm == 7 ? "DES" : "AES";
		try {
			// NoPadding, because encryptBytes and decryptBytes add and remove the padding
			// themselves.
			Cipher cipher = Cipher.getInstance(name + (isGcm() ? "/GCM/NoPadding" : "/CBC/NoPadding"));
			cipher.init(mode, new SecretKeySpec(key.getKeyBytes(), name),
					isGcm() ? new GCMParameterSpec(128, useIv) : new IvParameterSpec(useIv));
			return cipher.doFinal(data, offset, length);
		} catch (GeneralSecurityException e) {
			// A GCM tag mismatch on decryption also ends up here as 607.
			throw new ComponentException(607, (mode == Cipher.ENCRYPT_MODE ? "Encryption" : "Decryption") + " failed: "
					+ ComponentException.describe(e), e);
		}
	}
}
