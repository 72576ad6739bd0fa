package CyvoVel;

public class CipherSpec extends CipherSpecBase{
	
	/**
	 * Creates a new cipher specification.
	 */
	public CipherSpec()
	{
		super();

		// Sizes are in bits. Encryption takes a 128-bit size, decryption a 64-bit one.
		this.encryptParams = new SizeRange[] { new SizeRange(128, 128, 0) } ;

		this.decryptParams = new SizeRange[] { new SizeRange(64, 64, 0) } ;

		this.ivSize = 64;
		this.macSize = 64;
		this.keySize = 128;
		encryptionMode = 1;

		this.paddingMode = 1;
	}

	/**
	 * Returns the encryption algorithm for this cipher specification
	 * that will use the specified key and initialization vector.
	 */
	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv)
			throws CryptoException
	{
		return new BlockEncryptor(key,iv, encryptionMode, paddingMode, macSize);
	}

	/**
	 * Returns the decryption algorithm for this cipher specification
	 * that will use the specified key and initialization vector.
	 */
	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv)
			throws CryptoException
	{
		return new BlockDecryptor(key,iv, encryptionMode, paddingMode, macSize);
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
		setIv(CryptoUtil.randomBytes(ivSize / 8));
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
