package CyvoVel;

/**
 * The events of WsseComponent. A callback object given to its constructor that implements this
 * interface receives them.
 */
public interface SecurityCallback {

	/** A log line; level is "INFO", "DEBUG" or "ERROR". */
	void onLog(String level, String message);

	/**
	 * The key an EncryptedKey of a message read was made for: its issuer, serial number and key
	 * identifier (hex), and the data encryption algorithm. The decryption certificate may be set now.
	 */
	void onRecipientKeyInfo(String issuer, String serialNumber, String keyIdentifier, String algorithm);

	/**
	 * The key a Signature of a message read names: issuer, serial number, key identifier (hex) and
	 * the DER certificate when the message carries it. The verification certificate may be set now.
	 */
	void onSignerKeyInfo(String issuer, String serialNumber, String keyIdentifier, byte[] certificate);

	/**
	 * A UsernameToken of a message read. password[0] holds the password as sent; for a
	 * PasswordDigest token set it to the user's password, and the component checks the digest. For
	 * another type, set accept[0] to true to accept the token.
	 */
	void onUsernameToken(String user, String[] password, String passwordType, boolean[] accept);
}
