package CyvoVel;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA signing and verifying (PKCS#1 v1.5) and RSA encryption of short data such as keys (PKCS#1
 * v1.5, or OAEP with an MGF1 hash and optional parameters), over the JDK. The hash is given by id:
 * 0 SHA-1, 1 SHA-224, 2 SHA-256, 3 SHA-384, 4 SHA-512, 7 MD5; it is also OAEP's digest. sign and
 * decrypt use the private key of setKey; verify uses the signer's certificate, encrypt the
 * recipient's.
 */
class RsaSigner {

	/**
	 * Indexed by hash id; ids 5 and 6 have no algorithm, and hashId never returns them.
	 */
	private static final String[] HASHES = {"SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", null, null, "MD5"};

	private int hash = 0;
	private PublicKeyHolder key;
	private PublicKeyHolder signerCertificate;
	private PublicKeyHolder recipientCertificate;
	private boolean useOaep;
	/**
	 * MGF1 uses SHA-1 unless it is set.
	 */
	private String mgfHash = "SHA1";
	/**
	 * An empty OAEP label unless parameters are set.
	 */
	private byte[] oaepParams = new byte[0];
	private byte[] input = new byte[0];
	private byte[] signature = new byte[0];
	private byte[] output = new byte[0];

	/** The owner and context are not used. */
	RsaSigner(Object owner, Object context) {
	}

	/** The hash id of a name such as SHA1, sha-256 or a URI ending in #sha512; no name is SHA-1. */
	static int hashId(String name) {
		// Keeps the text after the first #, upper-cased, with hyphens dropped: sha-256 becomes
		// SHA256. The table names are compared with their hyphens dropped too.
		String hash = name.substring(name.indexOf('#') + 1).toUpperCase().replace("-", "");
		for (int i = 0; i < HASHES.length; i++) {
			if (HASHES[i] != null && HASHES[i].replace("-", "").equals(hash)) return i;
		}
		// An empty name, or one ending in #, is SHA-1.
		if (hash.length() == 0) return 0;
		throw new CryptoException("Unsupported RSA hash algorithm: " + name);
	}

	void setHashAlgorithm(int id) {
		hash = id;
	}

	void setKey(PublicKeyHolder key) {
		this.key = key;
	}

	void setSignerCertificate(PublicKeyHolder certificate) {
		signerCertificate = certificate;
	}

	void setRecipientCertificate(PublicKeyHolder certificate) {
		recipientCertificate = certificate;
	}

	void setInput(byte[] data) {
		input = data;
	}

	void setSignature(byte[] signature) {
		this.signature = signature;
	}

	byte[] getSignature() {
		return signature;
	}

	void setUseOaep(boolean useOaep) {
		this.useOaep = useOaep;
	}

	/** The MGF1 hash by name (SHA1, SHA256, ...). */
	void setMgfHashAlgorithm(String name) {
		mgfHash = name;
	}

	/** The OAEP parameters as hex text. */
	void setOaepParams(String hex) {
		oaepParams = java.util.HexFormat.of().parseHex(hex.trim());
	}

	/** The result of encrypt or decrypt. */
	byte[] getOutput() {
		return output;
	}

	void sign() {
		try {
			// The JDK name drops the hyphen: id 2 gives SHA256withRSA.
			Signature signer = Signature.getInstance(HASHES[hash].replace("-", "") + "withRSA");
			signer.initSign(key == null ? null : key.getPrivateKey());
			signer.update(input);
			signature = signer.sign();
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot sign: " + ComponentException.describe(e), e);
		}
	}

	boolean verify() {
		try {
			Signature verifier = Signature.getInstance(HASHES[hash].replace("-", "") + "withRSA");
			verifier.initVerify(signerCertificate == null ? null : signerCertificate.getPublicKey());
			verifier.update(input);
			return verifier.verify(signature);
		} catch (java.security.SignatureException e) {
			// A malformed signature counts as not verifying, not as an error.
			return false;
		} catch (GeneralSecurityException e) {
			// An unknown algorithm or an unusable key is still an error.
			throw new CryptoException("Cannot verify: " + ComponentException.describe(e), e);
		}
	}

	void encrypt() {
		output = crypt(Cipher.ENCRYPT_MODE, recipientCertificate == null ? null : recipientCertificate.getPublicKey());
	}

	void decrypt() {
		output = crypt(Cipher.DECRYPT_MODE, key == null ? null : key.getPrivateKey());
	}

	private byte[] crypt(int mode, Key rsaKey) {
		try {
			Cipher cipher;
			if (useOaep) {
				cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
				// MGF1ParameterSpec wants hyphenated names: SHA1 becomes SHA-1 and sha256 becomes
				// SHA-256, while SHA-256 stays as it is.
				String mgf = mgfHash.toUpperCase().replaceFirst("^SHA-?(\\d)", "SHA-$1");
				// The OAEP digest is the same hash id used for signing.
				cipher.init(mode, rsaKey, new OAEPParameterSpec(HASHES[hash], "MGF1", new MGF1ParameterSpec(mgf),
						new PSource.PSpecified(oaepParams)));
			} else {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(mode, rsaKey);
			}
			// Input over the padding's limit fails here; for example, PKCS#1 v1.5 with a 2048-bit
			// key takes at most 256 - 11 = 245 bytes.
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("RSA " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption")
					+ " failed: " + ComponentException.describe(e), e);
		}
	}
}
