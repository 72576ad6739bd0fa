package CyvoVel;

/**
 * Converts key identifiers and similar binary values between bytes and their hex text.
 */
class KeyIdentifierEncoder {

	/** Sets value to the bytes the hex text stands for. */
	static void decode(String hex, TextBuffer value) {
		value.setBytes(java.util.HexFormat.of().parseHex(hex.trim()));
	}
}
