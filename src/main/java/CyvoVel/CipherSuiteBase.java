/*
 * Tells from the algorithm name held in buffer whether the cipher is AES. isAesCipher accepts the
 * 128-, 192- and 256-bit names and, through isAesGcmCipher, their GCM forms, each checked with the
 * inherited matchesAlgorithm.
 */
package CyvoVel;

class CipherSuiteBase extends DigestAlgorithmResolver
{
	protected ByteBuffer buffer = new ByteBuffer();

	public CipherSuiteBase(Object defaultEncoding, Object defaultDecoding)
	{
		super(defaultEncoding, defaultDecoding);
	}

	protected boolean isAesCipher()
	{
		return (this.matchesAlgorithm(buffer.content(), "AES128") ||
				this.matchesAlgorithm(buffer.content(), "AES192") ||
				this.matchesAlgorithm(buffer.content(), "AES256") ||
				isAesGcmCipher());
	}

	protected boolean isAesGcmCipher()
	{
		return (this.matchesAlgorithm(buffer.content(), "AES128GCM") ||
				this.matchesAlgorithm(buffer.content(), "AES192GCM") ||
				this.matchesAlgorithm(buffer.content(), "AES256GCM"));
	}
}
