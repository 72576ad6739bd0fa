package CyvoVel;

import java.math.BigInteger;

/**
 * Conversions of hex numbers.
 */
class HexUtil {

	/** The unsigned hex number in decimal digits. */
	static String hexToDecimal(String hex) {
		// "ff" gives "255"; a character that is not a hex digit throws NumberFormatException.
		return new BigInteger(hex, 16).toString();
	}
}
