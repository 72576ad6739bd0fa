/*
 * Reads a CBC-encrypted stream and hands out the plaintext, decrypting the source in 8192-byte
 * chunks one at a time. fillInputBuffer reads until the buffer is full or the source ends.
 * decryptBuffer turns that chunk into the decrypted array, passing a flag that tells the cipher
 * whether this is the last chunk. read copies any leftover plaintext first and then pulls and
 * decrypts more chunks until the request is met or the source is exhausted.
 */
package CyvoVel;

import java.io.IOException;
import java.io.InputStream;

class CbcDecryptingInputStream extends InputStream
{
	private InputStream source;
	private SymmetricCipher cipher;

	private static final int BUFFER_SIZE = 8192;
	private byte[] inputBuffer;
	private int inputLength;
	private boolean endOfInput;
	private byte[] decrypted;
	private int decryptedPos;

	public CbcDecryptingInputStream(InputStream in, byte[] key)
	{
		this.source = in;

		this.cipher = new SymmetricCipher();
		this.cipher.setMode("CBC");
		this.cipher.setPadding("PKCS7");
		this.cipher.setKey(key);
		this.cipher.configure("IncludeIV=true");

		this.inputBuffer = new byte[BUFFER_SIZE];
	}

	private void fillInputBuffer() throws IOException
	{
		this.inputLength = 0;
		while (this.inputLength < this.inputBuffer.length)
		{
			int r = this.source.read(this.inputBuffer, this.inputLength, this.inputBuffer.length - this.inputLength);
			// A read of zero or fewer bytes counts as the end of the source, so a short final
			// chunk ends the stream.
			if (r <= 0)
			{
				this.endOfInput = true;
				break;
			}
			this.inputLength += r;
		}
	}

	private void decryptBuffer()
	{
		byte[] b = null;
		// A short final chunk is copied into an exact-length array, so the cipher sees only the
		// bytes actually read.
		if (this.inputLength < this.inputBuffer.length)
		{
			b = new byte[this.inputLength];
			System.arraycopy(this.inputBuffer, 0, b, 0, this.inputLength);
			this.decrypted = this.cipher.decrypt(b, this.endOfInput);
		}
		else
			this.decrypted = this.cipher.decrypt(this.inputBuffer, this.endOfInput);
		this.decryptedPos = 0;
	}

	@Override
	public int read(byte[] array, int offset, int len) throws IOException
	{
		if (len == 0)
			return 0;

		// endOfInput is only set inside fillInputBuffer, which is always followed by
		// decryptBuffer, so decrypted is non-null whenever this test can pass.
		if (this.endOfInput && this.decryptedPos == this.decrypted.length)
			return -1;

		int bytesCopied = 0;
		// first hand out what is left of the previous block
		if (this.decrypted != null && this.decryptedPos < this.decrypted.length)
		{
			int chunkLength = Math.min(this.decrypted.length - this.decryptedPos, len - bytesCopied);
			System.arraycopy(this.decrypted, this.decryptedPos, array, offset, chunkLength);
			this.decryptedPos += chunkLength;
			bytesCopied += chunkLength;
		}

		while (bytesCopied < len && !this.endOfInput)
		{
			this.fillInputBuffer();
			this.decryptBuffer();

			// If the new plaintext is longer than the space left, decryptedPos marks where the
			// next call resumes.
			int chunkLength = Math.min(this.decrypted.length, len - bytesCopied);

			System.arraycopy(this.decrypted, 0, array, offset + bytesCopied, chunkLength);
			this.decryptedPos = chunkLength;
			bytesCopied += chunkLength;
		}

		// Returns -1 when nothing could be copied, such as when the last chunk decrypts to no
		// bytes.
		return (bytesCopied == 0) ? -1 : bytesCopied;
	}

	@Override
	public void close() throws IOException
	{
		this.source.close();
		super.close();
	}

	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		if (this.read(b) == -1)
			return (-1);
		else
			return b[0] & 0xFF;
	}
}
