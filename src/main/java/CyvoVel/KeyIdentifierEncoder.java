package CyvoVel;

/**
 * Converts key identifiers and similar binary values between bytes and their hex text.
 */
class KeyIdentifierEncoder {

	/** Sets value to the bytes the hex text stands for. */
	static void decode(String hex, TextBuffer value) {
		// Surrounding whitespace is trimmed first. An odd length or a non-hex character makes
		// parseHex throw IllegalArgumentException.
		value.setBytes(java.util.HexFormat.of().parseHex(hex.trim()));
	}

	// ---- WS-Security ----

	/** Sets value to the hex text of the first length bytes of data. */
	static void encode(byte[] data, int length, TextBuffer value) {
		// Only data[0..length) is written, two lowercase hex digits per byte.
		value.setText(java.util.HexFormat.of().formatHex(data, 0, length));
	}
}
