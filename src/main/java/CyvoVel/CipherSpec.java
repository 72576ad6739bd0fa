package CyvoVel;

public class CipherSpec extends CipherEngineBase{
	
	/**
	 * Creates a new cipher specification.
	 */
	public CipherSpec()
	{
		super();

		// Sizes are in bits. Keys are 128 bits long, blocks 64.
		this.legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) } ;

		this.legalBlockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) } ;

		this.blockSize = 64;
		this.feedbackSize = 64;
		this.keySize = 128;
		cipherMode = BlockEncryptor.CBC;

		this.paddingMode = BlockEncryptor.NO_PADDING;
	}

	/**
	 * Returns the encryption algorithm for this cipher specification
	 * that will use the specified key and initialization vector.
	 */
	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv)
			throws CryptoException
	{
		return new IdeaEncryptTransform(key,iv, cipherMode, paddingMode, feedbackSize);
	}

	/**
	 * Returns the decryption algorithm for this cipher specification
	 * that will use the specified key and initialization vector.
	 */
	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv)
			throws CryptoException
	{
		return new IdeaDecryptTransform(key,iv, cipherMode, paddingMode, feedbackSize);
	}

	/**
	 * Generates the primary key for this cipher specification.
	 */
	@Override
	public void generateKey()
			throws CryptoException
	{
		// Bits become bytes for the random key: 128 / 8 = 16 bytes. The IV works the same way: 64
		// / 8 = 8 bytes.
		setKey(CryptoUtil.randomBytes(keySize / 8));
	}

	/**
	 * Generates the initialization vector for this cipher specification.
	 */
	@Override
	public void generateIv()
			throws CryptoException
	{
		setIv(CryptoUtil.randomBytes(blockSize / 8));
	}

	/**
	 * Sets the primary key for this cipher specification.
	 */
	@Override
	public void setKey(byte[] key)
			throws CryptoException
	{
		super.setKey(key);
	}
	

}
