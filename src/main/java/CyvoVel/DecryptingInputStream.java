package CyvoVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream wrapper that automatically decrypts input
 */
public class DecryptingInputStream extends InputStream {

	byte[] header = null;
	byte[] passwordCheck = new byte[2];
	byte[] key = null;
	byte[] macKey = null;
	InputStream input;
	CtrCipher blockCipher = null;
	KeyParameters keyParams = null;
	byte[] buffer = new byte[16000];
	int bufferStart = 0;
	int bufferEnd = 0;
	boolean finished = false;
	long dataLength = 0;
	long bytesRead = 0;
	byte[] footer = null;
	HmacTransform hmac = null;

	/**
	 * Reads the salt header and the 2-byte password check from the stream, derives the keys, and
	 * rejects the stream before any data is read if the check does not match.
	 */
	public DecryptingInputStream(InputStream inputStream, byte[] salt, int keySize, long dataLength,
			AesKeyDeriver keyGenerator) throws IOException, ComponentException {
		try {
			input = inputStream;
			footer = new byte[10];
			keyParams = new KeyParameters(keySize);
			header = new byte[keyParams.getSaltLength()];

			input.readNBytes(header, 0, keyParams.getSaltLength());
			input.readNBytes(passwordCheck, 0, 2);

			keyGenerator.derive(salt, header, keyParams);
			key = keyGenerator.getKey();
			macKey = keyGenerator.getMacKey();
			if (StringUtil.bytesEqual(keyGenerator.getPasswordCheck(), passwordCheck)) {
				blockCipher = new CtrCipher(key);
				hmac = CryptoUtil.createHmac("hmacsha1");
				CryptoUtil.setHmacKey(hmac, macKey);
				hmac.initialize();
			}
			else {
				throw new ComponentException(105, "The password is missing or incorrect.");
			}
		}
		catch (CryptoException ex) {
			throw new ComponentException(199, "Error creating keys.");
		}
		this.dataLength = dataLength;
		// The salt and password-check bytes count toward dataLength, which covers the whole record
		// including the 10-byte footer.
		bytesRead = header.length + 2;
	}

	private int roundUp(int x, int blockSize) {
		return ((x + blockSize - 1) / blockSize) * blockSize;
	}

	/**
	 * Returns how many bytes are now available from bufferStart, up to bytesRequested, or -1 once
	 * the stream is finished and nothing is cached. It reads at least 1024 bytes at a time when
	 * there is room, and otherwise a number of bytes rounded up to the cipher block size. For
	 * example, a request for 1500 bytes with 100 already cached reads 1408 bytes with 16-byte
	 * blocks.
	 */
	private int fillBuffer(int bytesRequested) throws IOException {

		// Start over once the whole buffer has been consumed
		if (bufferStart == buffer.length) {
			bufferStart = 0;
			bufferEnd = 0;
		}

		int originalBufferEnd = bufferEnd;
		int cachedBytes = bufferEnd - bufferStart;
		if (cachedBytes >= bytesRequested) { return bytesRequested; }

		// We must have read through the end of the stream
		if (finished) {
			if (cachedBytes > 0) {
				return cachedBytes;
			}
			return -1;
		}

		boolean fillingFinalBlock = false;
		int bytesRemaining = 0;
		if (bufferEnd < buffer.length) {
			bytesRemaining = 1024; // start with 1024 bytes
			if (bytesRequested > (cachedBytes + bytesRemaining)) {
				// but read a bit more if necessary
				bytesRemaining = roundUp(bytesRequested - cachedBytes, blockCipher.getBlockSize());
			}
			if (bytesRemaining > (buffer.length - bufferEnd)) {
				// but don't bite off more than
				// exists in the buffer
				bytesRemaining = (buffer.length - bufferEnd);
			}
			// The footer is the first 10 bytes of the HMAC-SHA1 over the ciphertext. It is kept
			// out of the buffer, and the MAC check runs only when the last chunk is read.
			if (bytesRead + cachedBytes + 10 + bytesRemaining >= dataLength) {
				// Don't read into the Authentication Code at the end
				bytesRemaining = (int)(dataLength - cachedBytes - 10 - bytesRead);
				// now we'll decrypt the final block
				fillingFinalBlock = true;
			}
		}

		// We have to do MAC and decryption on blocks that are a
		// multiple of the block size (except for the final block. The
		// following code reads in enough bytes to make that possible.
		while (bytesRemaining > 0) {
			int amontRead = input.read(buffer, bufferEnd, bytesRemaining);
			if (amontRead == -1) { throw new IOException("Unexpected EOF; AES footer not found."); }
			bytesRemaining -= amontRead;
			bufferEnd += amontRead;
		}
		int blockSize = bufferEnd - originalBufferEnd;

		// It's possible that the last block of data is not a
		// multiple of the block size. If so, round up.
		if (fillingFinalBlock) {
			finished = true;
			// The last chunk may be a partial block. It is rounded up so that CTR decryption
			// covers it; the extra bytes past bufferEnd are never returned.
			blockSize = roundUp(blockSize, blockCipher.getBlockSize());
			for (int i = 0; i < 10; i++) {
				int b = input.read();
				if (b == -1) { throw new IOException("Unexpected end of AES data: could not read footer."); }
				footer[i] = (byte)b;
			}
		}

		// Apply the MAC to the data, then decrypt it.
		try {
			// The MAC is computed over the ciphertext, so it must run before decryption overwrites
			// the buffer in place.
			hmac.transformBlock(buffer, originalBufferEnd, bufferEnd - originalBufferEnd, buffer, originalBufferEnd);
			if (fillingFinalBlock) {
				hmac.transformFinalBlock(TcpConnection.DEFAULT_BYTES, 0, 0);
				// compare the first 10 bytes of the resulting hash
				byte[] hash = CryptoUtil.getHash(hmac);
				for (int i = 0; i < footer.length; i++) {
					if (footer[i] != hash[i]) { throw new IOException("Authentication code mismatch in AES block."); }
				}
			}
		}
		catch (Exception e) {
			throw new IOException(ComponentException.describe(e));
		}
		blockCipher.decrypt(buffer, originalBufferEnd, blockSize);
		cachedBytes = bufferEnd - bufferStart;
		if (cachedBytes >= bytesRequested) { return bytesRequested; }
		return cachedBytes;
	}

	public int read() throws IOException {
		int bytesRead = fillBuffer(1);
		if (bytesRead == -1) { return -1; }
		// Stops one byte before the footer, so the MAC bytes are never returned as data.
		if (this.bytesRead + 10 == dataLength) { return -1; }
		this.bytesRead++;
		return buffer[bufferStart++] & 0xFF;
	}

	public int read(byte[] output, int offset, int count) throws IOException {
		if (count == 0) { return 0; }
		int bytesRead = fillBuffer(count);
		if (bytesRead == -1) { return -1; }
		System.arraycopy(buffer, bufferStart, output, offset, bytesRead);
		bufferStart += bytesRead;
		this.bytesRead += bytesRead;
		return bytesRead;
	}
}
