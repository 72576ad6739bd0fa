/*
 * Tweaked block cipher over 16-byte blocks, with ciphertext stealing for a trailing partial block.
 * One key half drives the data cipher and the other encrypts a counter into a tweak held in state,
 * which is XORed onto each block before and after ciphering and doubled after each block.
 * processBlocks takes whole blocks only, doFinal also takes a partial tail, and setCounter
 * restarts the tweak.
 */
package CyvoVel;

@SuppressWarnings( { "deprecation" } )
class TweakedBlockCipher implements BlockProcessor {
	private int rounds = 10;
	private int[] keySchedule = new int[64], keyScheduleDec = null;
	private byte[] state = null;
	protected byte[] block = null;
	public int rekeyInterval = 512;
	long counter;
	private long blockPos;
	private boolean encrypting;

	TweakedBlockCipher(byte key[], boolean encrypting) {
		this.encrypting = encrypting;
		// With a 32-byte key, bytes 0-15 key the data cipher and bytes 16-31 key the tweak. When
		// decrypting, the data schedule comes from expandKey's other output slot, matching
		// cipherBlock's use of decryptBlock.
		int keyLen = key.length / 2;

		keyScheduleDec = new int[64];
		int[] tmp = new int[64];
		block = new byte[16];

		if (encrypting)
			rounds = BlockOps.expandKey(key, 0, keyLen, keySchedule, tmp);
		else
			rounds = BlockOps.expandKey(key, 0, keyLen, tmp, keySchedule);
		BlockOps.expandKey(key, keyLen, keyLen, keyScheduleDec, tmp);
	}

	@Override
	public boolean isFullBlock() {
		return true;
	}

	@Override
	public int getBlockSize() {
		return 16;
	}

	@Override
	public int getUpdateSize() {
		return 16;
	}

	@Override
	public int processBlocks(byte[] in, int off, int nBytes, byte[] out,
			int outOff) throws Exception {
		int remainder = nBytes % 16;
		// Only whole blocks are processed: with nBytes 40, 32 bytes are handled and 32 returned,
		// leaving 8 for a later call.
		int valid = nBytes / 16 * 16;

		processData(in, off, (nBytes - remainder), out, outOff, false);
		return valid;
	}

	@Override
	public byte[] doFinal(byte[] in, int off, int len) throws Exception {
		byte[] ret = new byte[len];

		processData(in, off, len, ret, 0, true);
		return ret;
	}

	public void setCounter(long counter) {
		this.counter = counter;
		// Dropping state makes the next processData call rebuild the tweak from the new counter,
		// and resetting blockPos restarts the rekey count.
		state = null;
		blockPos = 0;
	}

	public void setRekeyInterval(int interval) {
		rekeyInterval = interval;
	}

	private void updateState() {
		StringUtil.toBytes(counter, state, 0, 16);
		BlockOps.encryptBlock(state, keyScheduleDec, rounds);
	}

	private void doubleBlock() {
		byte carry = 0;
		byte newCarry = 0;

		// Shifts the 16-byte tweak left by one bit, carrying each byte's top bit into the next
		// higher index; a bit carried out of byte 15 is folded back into byte 0 with a fixed
		// constant.
		for (int i = 0; i < 16; i++) {
			newCarry = (byte) ((state[i] >> 7) & 0x1);
			state[i] = (byte) (carry + (state[i] << 1) & 0xFF);
			carry = newCarry;
		}
		if (newCarry != 0)
			state[0] ^= (byte) 135;
	}

	private void cipherBlock() {
		if (encrypting)
			BlockOps.encryptBlock(block, keySchedule, rounds);
		else
			BlockOps.decryptBlock(block, keySchedule, rounds);
	}

	private void processData(byte[] in, int inOff, int inLen, byte[] out,
			int outOff, boolean finalFlag) throws CryptoException {
		if (inLen == 0)
			return;
		if (inLen < 16) {
			throw new CryptoException("Invalid Input.");
		}
		int fullBlocks = inLen / 16;
		int remainder = inLen % 16;

		if (!finalFlag && remainder > 0)
			throw new CryptoException("Invalid Input.");
		// With a partial tail, the last full block is left for the stealing step: inLen 40 gives 2
		// full blocks and max 1, and bytes 16-39 go through the tail path.
		int max = (remainder == 0) ? fullBlocks : fullBlocks - 1;

		if (state == null) {
			state = new byte[16];
			updateState();
		}
		int i = 0;
		int bytesLeft = inLen;

		for (; (i < max) && (bytesLeft > 0); i++) {
			System.arraycopy(in, inOff, block, 0, 16);
			inOff += 16;
			// Every rekeyInterval/16 blocks (32 at the default 512), the counter is bumped and the
			// tweak recomputed before the block. An interval below 16 makes the divisor 0, and %
			// then throws ArithmeticException.
			if ((blockPos % (rekeyInterval / 16) == 0) && (blockPos != 0)) {
				counter += 1L;
				updateState();
			}
			for (int j = 0; j < 16; j++)
				block[j] = (byte) (block[j] ^ state[j]);
			cipherBlock();
			for (int j = 0; j < 16; j++)
				block[j] = (byte) (block[j] ^ state[j]);
			doubleBlock();
			System.arraycopy(block, 0, out, outOff, 16);
			outOff += 16;
			bytesLeft -= 16;
			blockPos++;
		}
		if ((remainder > 0) && (blockPos % (rekeyInterval / 16) == 0) && (blockPos != 0)) {
			counter += 1L;
			updateState();
		}
		if (remainder > 0) {
			byte[] stateTmp = new byte[16];

			// Decryption needs the last full block under the next tweak and the partial under the
			// current one, so the current tweak is saved and doubled here and then restored for
			// the second pass; encryption uses them the other way round.
			if (!encrypting) {
				System.arraycopy(state, 0, stateTmp, 0, 16);
				doubleBlock();
			}
			System.arraycopy(in, inOff, block, 0, 16);
			inOff += 16;
			for (int j = 0; j < 16; j++)
				block[j] = (byte) (block[j] ^ state[j]);
			cipherBlock();
			for (int j = 0; j < 16; j++)
				block[j] = (byte) (block[j] ^ state[j]);
			if (encrypting) {
				doubleBlock();
			}
			// The first remainder bytes of the ciphered block become the final partial output. The
			// partial input overwrites them and borrows the rest of the block, and that block is
			// ciphered again and written first.
			byte[] saveBlock = new byte[remainder];

			System.arraycopy(block, 0, saveBlock, 0, remainder);
			System.arraycopy(in, inOff, block, 0, remainder);
			if (!encrypting)
				System.arraycopy(stateTmp, 0, state, 0, 16);
			for (int j = 0; j < 16; j++)
				block[j] = (byte) (block[j] ^ state[j]);
			cipherBlock();
			for (int j = 0; j < 16; j++)
				block[j] = (byte) (block[j] ^ state[j]);
			System.arraycopy(block, 0, out, outOff, 16);
			outOff += 16;
			System.arraycopy(saveBlock, 0, out, outOff, remainder);
		}
	}
}
