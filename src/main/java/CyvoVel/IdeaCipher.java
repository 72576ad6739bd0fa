package CyvoVel;

/**
 * An implementation of the IDEA block cipher algorithm.
 *
 * IDEA parameters are:
 * Key Length : 128 bits
 * Block Size : 64  bits
 * Rounds     : 8
 * Shorts     : 52 (called subkeys internally)
 *
 */


public class IdeaCipher extends CipherSpec {


	/**
	 * Reads a big-endian 16-bit number from an array of bytes.
	 * @param b the array of bytes
	 * @param offset the offset of the first byte.
	 * @return the unsigned 16-bit number starting at offset
	 */
	private static short readShort(byte[] b, int offset) {
		// The mask 0xFF00 strips the sign extension of b[offset]. The result is a signed short, so
		// callers mask it with 0xFFFF to get the unsigned value.
		return (short) ((b[offset] << 8 & 0xFF00) |
				(b[offset + 1] & 0xFF));
	}

	/**
	 * Writes a big-endian 16-bit number to an array of bytes.
	 * @param i the number to write
	 * @param b the array of bytes
	 * @param offset the offset of the first byte.
	 */
	private static void writeShort(short i, byte[] b, int offset) {
		b[offset    ] = (byte) (i >>> 8);
		b[offset + 1] = (byte) (i);
	}

	/**
	 * Expands a 128-bit key into 52 (8*6+4) 16-bit subkeys.
	 * @param key the 128-bit key.
	 * @param expandedKey a place to put the 52 16-bit subkeys.
	 */
	static void expandKey(byte[] key, short[] expandedKey) {
		// The first key.length/2 subkeys come straight from the key; a 16-byte key gives 8. Each
		// later subkey takes 16 bits from two earlier ones, shifting left 9 and right 7, which is
		// the 25-bit key rotation. The index choices handle the wrap at each block of 8.
		for (int i = 0; i < expandedKey.length; i++) {
			if (i < key.length / 2) {
				expandedKey[i] = readShort(key, i * 2);
			} else {
				expandedKey[i] = (short) ((
						(expandedKey[(i + 1) % 8 != 0 ? i - 7 : i - 15] & 0xFFFF) << 9 |
						(expandedKey[(i + 2) % 8 < 2 ? i - 14 : i - 6] & 0xFFFF) >>> 7
				) & 0xFFFF);
			}
		}
	}

	/**
	 * Computes the IDEA decryption keys from the key.
	 * @param key the key to expand into encryption keys
	 * @param decKeys a place to put the decryption keys
	 */
	static void computeDecryptKey(byte[] key, short[] decKeys) {
		// Builds the decryption schedule in reverse round order. Multiplicative subkeys are
		// inverted mod 65537, additive ones are negated mod 65536, and the middle pair of additive
		// keys swaps places in every round except the outermost.
		short[] encKeys = new short[52];
		expandKey(key, encKeys);

		int j, i = 0;
		decKeys[j = 48] = mulInverse(encKeys[i++]);
		decKeys[++j] = (short) (-encKeys[i++] & 0xFFFF);
		decKeys[++j] = (short) (-encKeys[i++] & 0xFFFF);
		decKeys[++j] = mulInverse(encKeys[i++]);
		for (j = 42; j >= 0; j -= 6) {
			decKeys[j + 4] = encKeys[i++];
			decKeys[j + 5] = encKeys[i++];
			decKeys[j]     = mulInverse(encKeys[i++]);
			// In the outermost block, j == 0, the two additive keys keep their order, matching the
			// final output step of cipherBlock, which does not swap x2 and x3.
			if (j > 0) {
				decKeys[j + 2] = (short) (-encKeys[i++] & 0xFFFF);
				decKeys[j + 1] = (short) (-encKeys[i++] & 0xFFFF);
			} else {
				decKeys[1] = (short) (-encKeys[i++] & 0xFFFF);
				decKeys[2] = (short) (-encKeys[i++] & 0xFFFF);
			}
			decKeys[j + 3] = mulInverse(encKeys[i++]);
		}
	}

	/**
	 * Encrypts or decrypts a byte array block using the expanded keys.
	 * @param block the array of bytes to cipher
	 * @param expandedKey the array of either encryption or decryption keys.
	 */
	static void cipherBlock(byte[] block, short[] expandedKey) {
		// Works in place on the first 8 bytes of block and consumes all 52 subkeys: 6 per round
		// over 8 rounds, plus 4 for the output step.
		short x1 = readShort(block, 0);
		short x2 = readShort(block, 2);
		short x3 = readShort(block, 4);
		short x4 = readShort(block, 6);
		int k = 0;

		for (int round = 8; round > 0; round--) {
			x1 = mulMod(x1, expandedKey[k++]);
			x2 = (short) (x2 + expandedKey[k++] & 0xFFFF);
			x3 = (short) (x3 + expandedKey[k++] & 0xFFFF);
			x4 = mulMod(x4, expandedKey[k++]);
			short t1 = mulMod((short) (x1 ^ x3), expandedKey[k++]);
			short t5 = mulMod((short) (t1 + (x2 ^ x4) & 0xffff), expandedKey[k++]);
			short t6 = (short) (t5 + t1 & 0xFFFF);
			x1 ^= t5;
			x4 ^= t6;
			short t3 = (short) (t6 ^ x2);
			x2 = (short) (x3 ^ t5);
			x3 = t3;
		}

		writeShort(mulMod(x1, expandedKey[k++]), block, 0);
		// x3 and x2 appear swapped here to undo the swap done in the last round.
		writeShort((short) (x3 + expandedKey[k++] & 0xffff), block, 2);
		writeShort((short) (x2 + expandedKey[k++] & 0xffff), block, 4);
		writeShort(mulMod(x4, expandedKey[k]),  block, 6);
	}

	/**
	 * Multiplies two unsigned 16-bit numbers modulo 65537,
	 * with 0 standing for 65536.
	 * @param a the first 16-bit number.
	 * @param b the second 16-bit number.
	 * @return a * b modulo 65537.
	 */
	private static short mulMod(short a, short b) {
		// Subtracting 1 maps 0 to 65535, so the value 0 stands for 65536. The sum s is (x+1)(y+1)
		// with x and y being the shifted values, and it fits in 32 bits.
		int xl = (a & 0xFFFF) - 1 & 0xFFFF;
		int yl = (b & 0xFFFF) - 1 & 0xFFFF;

		int s = xl * yl + xl + yl + 1;
		xl = s       & 0xFFFF;
		yl = s >>> 16 & 0xFFFF;

		// Uses 2^16 ≡ -1 (mod 65537): low minus high, plus 1 when the result would drop to 0 or
		// below. For example 2*3: s = 6, xl = 6, yl = 0, so the result is 6.
		return (short) ((xl - yl + (xl <= yl ? 1 : 0)) & 0xFFFF);
	}

	/**
	 * Inverts an unsigned 16-bit number modulo 65537. Values 0 and 1
	 * are returned unchanged. This uses the extended Euclidean GCD
	 * algorithm.
	 * @param toInvert the number to invert modulo 65537.
	 * @return the inverse of toInvert modulo 65537.
	 */
	private static short mulInverse(short toInvert) {
		int t0 = 0;
		int t1 = 1;
		int r0 = 65537;
		int r1 = toInvert & 0xFFFF;

		// 0 and 1 are their own inverses here; 0 stands for 65536, which is -1 mod 65537.
		if (r1 <= 1) {
			return toInvert;
		}
		for (;;) {
			int k = r0 % r1;
			int q = r0 / r1;
			if (k == 0) {
				// The Bezout coefficient can come out negative; adding 65537 brings it into the
				// range 0 to 65536 before it is cut to 16 bits.
				if (t1 < 0) {
					t1 += 65537;
				}
				return (short) (t1 & 0xFFFF);
			}
			r0 = r1;
			r1 = k;
			k = t1;
			t1 = t0 - q * t1;
			t0 = k;
		}
	}
}
