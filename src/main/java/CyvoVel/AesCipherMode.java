/*
 * Configures an authenticated cipher fixed at 256-bit keys, 128-bit blocks and 128-bit tags, and
 * creates encrypting and decrypting transforms that wrap an AuthenticatedCipher. setDataLength and
 * setLegacyMode only store values. Those values are copied into a transform when createEncryptor
 * or createDecryptor builds it, so they must be set before that call. Each transform passes its
 * blocks to the inner cipher and leaves the last bytes and the tag to the cipher's finish.
 */
package CyvoVel;

/**
 * Authenticated AES cipher mode.
 */
public class AesCipherMode extends AeadCipherBase {

	/**
	 * Total payload length given to each new transform's AuthenticatedCipher.init. It stays 0
	 * unless setDataLength is called first.
	 */
	private long dataLength = 0;
	private Boolean legacyMode = false;

	public AesCipherMode() throws CryptoException {
		legalBlockSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
		legalKeySizes = new KeySizeRange[] { new KeySizeRange(256, 256, 0) };
		legalTagSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 64) };
		keySize = 256;
		blockSize = 128;
		feedbackSize = 128;
		legacyMode = false;

		// getTagSize reads this value, so createEncryptor passes 128 / 8 = 16 tag bytes.
		setTagSize(128);
	}

	/**
	 * Accepts only 64-bit or 96-bit IVs; generateIv produces the 96-bit form (12 bytes).
	 */
	protected boolean isValidIvSize(int bits) {
		return (bits == 64) || (bits == 96);
	}

	public void generateKey() throws CryptoException {
		// keySize / 8 gives 32 random bytes for the fixed 256-bit key.
		byte[] key = CryptoUtil.randomBytes(keySize / 8);
		setKey(key);
	}

	public void generateIv() throws CryptoException {
		byte[] value = CryptoUtil.randomBytes(12);
		setIv(value);
	}

	/**
	 * Read only when a transform is created, so a later change does not reach transforms that
	 * already exist.
	 */
	public void setDataLength(long value) {
		dataLength = value;
	}

	public void setLegacyMode(boolean value) {
		legacyMode = value;
	}

	public AeadTransform createEncryptor(byte[] aesKey, byte[] iv0, byte[] encryptedAad) throws CryptoException {
		// The encryptor takes its tag length from getTagSize. The decryptor fixes it at 16 bytes
		// and takes the expected tag instead.
		return new EncryptingCipher(aesKey, iv0, encryptedAad, getTagSize() / 8, dataLength, legacyMode);
	}

	public AeadTransform createDecryptor(byte[] aesKey, byte[] iv0, byte[] encryptedAad, byte[] encryptedTag) throws CryptoException {
		return new DecryptingCipher(aesKey, iv0, encryptedAad, encryptedTag, dataLength, legacyMode);
	}

	class EncryptingCipher extends BlockEncryptor implements AeadTransform {
		private AuthenticatedCipher cipher = new AuthenticatedCipher();
		private byte[] aad;

		EncryptingCipher(byte[] key, byte[] iv0, byte[] encryptedAad, int aTLen, long totalPayloadLength,
				boolean legacyMode) throws CryptoException {
			super(iv0, 16, 16, CBC, NO_PADDING, 16);

			canTransformMultipleBlocks = true;
			canReuseTransform = true;
			fullBlocksOnly = true;
			// Kept so that reset can restart the cipher with the same AAD it was built with.
			this.aad = encryptedAad;
			// A null tag and true select encryption. The cipher produces the tag, which is read
			// back through getTag.
			cipher.init(key, iv0, encryptedAad, null, aTLen, totalPayloadLength, true);
			cipher.setLegacyMode(legacyMode);
		}

		public void reset(byte[] key, byte[] iv0, int aTLen) throws CryptoException {
			cipher.reset(key, iv0, aad, aTLen);
		}

		protected void transformBlock() throws Exception {
			block = cipher.encryptBlock(block);
		}

		public byte[] transformFinalBlock(byte[] ciphertextChunk, int contentOffset, int size) throws Exception {
			return cipher.finish(ciphertextChunk, contentOffset, size);
		}

		public byte[] getTag() {
			return cipher.getTag();
		}

		/**
		 * An encryptor only produces a tag, so supplying one always throws a ComponentException.
		 */
		public void setTag(byte messageAuthenticationCode[]) {
			throw new ComponentException("Encrypt cannot set tag.");
		}
	}

	class DecryptingCipher extends BlockDecryptor implements AeadTransform {
		private AuthenticatedCipher cipher = new AuthenticatedCipher();

		DecryptingCipher(byte[] key, byte[] iv0, byte[] encryptedAad, byte[] encryptedTag, long totalPayloadLength,
				boolean legacyMode) throws CryptoException {
			super(iv0, 16, 16, CBC, NO_PADDING, 16);

			canTransformMultipleBlocks = true;
			canReuseTransform = true;
			fullBlocksOnly = true;
			// The expected tag and false select decryption, with the tag length fixed at 16 bytes.
			cipher.init(key, iv0, encryptedAad, encryptedTag, 16, totalPayloadLength, false);
			cipher.setLegacyMode(legacyMode);
		}

		/**
		 * Unlike the encryptor's reset, this one accepts fresh AAD.
		 */
		public void reset(byte[] key, byte[] iv0, byte[] encryptedAad, int aTLen) throws CryptoException {
			cipher.reset(key, iv0, encryptedAad, aTLen);
		}

		protected void transformBlock() throws Exception {
			block = cipher.decryptBlock(block);
		}

		public byte[] transformFinalBlock(byte[] recordBytes, int recordOffset, int recordSize) throws Exception {
			return cipher.finish(recordBytes, recordOffset, recordSize);
		}

		public byte[] getTag() {
			return cipher.getTag();
		}

		/**
		 * Lets the caller hand the expected tag to the inner cipher after construction.
		 */
		public void setTag(byte messageAuthenticationCode[]) {
			cipher.setTag(messageAuthenticationCode);
		}
	}
}
