package CyvoVel;

/**
 * The events of the AS4 components: log lines, the raw messages sent and received, the keys a
 * message read asks for (the certificate may be set in the event), and the errors of a receipt.
 */
interface ComponentEventListener {

	/** A log line; level is "ERROR", "INFO" or "DEBUG". */
	void onLog(String level, String message);

	/** A message sent ("out") or received ("in"). */
	void onPacket(String direction, byte[] message);

	/**
	 * An EncryptedKey of a message read: the issuer, serial number and key identifier of the key it
	 * was made for, and the data encryption algorithm.
	 */
	void onDecryptionCertificate(String issuer, String serialNumber, String keyIdentifier, String algorithm);

	/**
	 * A signature of a message read: issuer, serial number and key identifier of the signer, and the
	 * signer's DER certificate when the message carries it.
	 */
	void onVerificationCertificate(String issuer, String serialNumber, String keyIdentifier, byte[] certificate);

	/** The errors (and which of them are warnings) reported back for a message. */
	void onReceiptErrors(String messageId, String[] errors, String receiptId, boolean[] warnings);
}
