package CyvoVel;

import java.util.HexFormat;
import java.util.Vector;

/**
 * Decrypts each EncryptedData and puts its plaintext in place of the element in the owner's
 * input, which becomes the owner's output. The content key is the one given, or else the
 * decrypted EncryptedKey that belongs to the data: one inside it, one whose ReferenceList or Id
 * (through RetrievalMethod) points at it, one whose CarriedKeyName is the data's KeyName or the
 * owner's key name, or else the first. Keys are decrypted with RSA (OAEP or PKCS#1 v1.5) and the
 * private key of the key holder; the owner gives the hash, MGF1 hash and OAEP parameters that
 * the EncryptedKey does not name, and the content algorithm for data without EncryptionMethod.
 */
class EncryptedDataDecryptor {

	private Object context;
	private ProgressSource progress;
	private String keyAlgorithm = "";

	void setContext(Object context) {
		this.context = context;
	}

	void setProgressSource(ProgressSource progress) {
		this.progress = progress;
	}

	void setKeyAlgorithm(String algorithm) {
		keyAlgorithm = algorithm;
	}

	void decrypt(XmlDecryptor owner, Vector dataList, Vector keyList, SymmetricKey key, PublicKeyHolder keyHolder) {
		StringBuilder xml = new StringBuilder(owner.getInputXml());
		// Backwards, so replacing a later element's text leaves the offsets of earlier elements in
		// document order valid.
		for (int i = dataList.size() - 1; i >= 0; i--) {
			EncryptedElement data = (EncryptedElement) dataList.get(i);
			SymmetricKey contentKey = key;
			// A key of length 0 means no key was given: each EncryptedData then gets its own
			// decrypted EncryptedKey.
			if (key.getLength() == 0) {
				contentKey = new SymmetricKey();
				contentKey.setKeyBytes(decryptKey(owner, findKey(owner, data, keyList), keyHolder));
			}
			SignatureAlgorithmResolver cipher = new SignatureAlgorithmResolver();
			// Data without EncryptionMethod has "" as algorithm and takes the owner's content
			// algorithm.
			String algorithm = data.algorithm.length() > 0 ? data.algorithm : keyAlgorithm;
			cipher.init(null, contentKey, cipher.algorithmId(algorithm));
			cipher.setInput(data.cipherValue);
			cipher.decrypt();
			// The whole element, tags included, gives way to the plaintext.
			xml.replace(data.node.startOffset, data.node.endOffset, cipher.getOutput());
			// Progress runs up to 35 with integer division. Example: 4 items give 8, 17, 26, 35.
			progress.updateProgress(35 * (dataList.size() - i) / dataList.size(), 0);
		}
		owner.setOutput(xml.toString());
	}

	private EncryptedElement findKey(XmlDecryptor owner, EncryptedElement data, Vector keyList) {
		EncryptedElement byName = null;
		for (Object item : keyList) {
			EncryptedElement k = (EncryptedElement) item;
			// A direct link ends the search at once and wins over any name match, even one found
			// earlier.
			if (k.isInside(data) || (data.id.length() > 0 && k.references.contains("#" + data.id))
					|| (k.id.length() > 0 && data.retrievalUri.equals("#" + k.id))) {
				return k;
			}
			String name = data.keyName.length() > 0 ? data.keyName : owner.getKeyName();
			// Only the first key whose CarriedKeyName matches is remembered.
			if (byName == null && name.length() > 0 && name.equals(k.carriedKeyName)) {
				byName = k;
			}
		}
		// With at least one EncryptedKey and no match, the first key is used rather than failing.
		if (byName == null && keyList.isEmpty()) {
			throw new ComponentException(608, "No key was given and the input holds no EncryptedKey.");
		}
		return byName != null ? byName : (EncryptedElement) keyList.get(0);
	}

	private byte[] decryptKey(XmlDecryptor owner, EncryptedElement k, PublicKeyHolder keyHolder) {
		if (keyHolder == null) {
			throw new ComponentException(608, "No key holder was given to decrypt the EncryptedKey.");
		}
		RsaSigner rsa = new RsaSigner(null, context);
		rsa.setKey(keyHolder);
		// The EncryptedKey's DigestMethod wins; otherwise the owner's RSA hash is used.
		rsa.setHashAlgorithm(RsaSigner.hashId(k.digestMethod.length() > 0 ? k.digestMethod : owner.getRsaHashAlgorithm()));
		if (DigestAlgorithmResolver.isRsaOaep(k.algorithm)) {
			rsa.setUseOaep(true);
			TextBuffer mgf = new TextBuffer();
			new XmlCanonicalizer().resolveMgfAlgorithm(k.mgf, mgf);
			// rsa-oaep-mgf1p always takes MGF1 with SHA-1
			rsa.setMgfHashAlgorithm(k.algorithm.endsWith("#rsa-oaep-mgf1p") ? "SHA1"
					: mgf.length() > 0 ? mgf.getText() : owner.getMgf1HashAlgorithm());
			// OAEPparams from the element are passed as hex text; when there are none, the owner's
			// are used.
			rsa.setOaepParams(k.oaepParams.length > 0 ? HexFormat.of().formatHex(k.oaepParams) : owner.getOaepParams());
		} else if (!k.algorithm.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5")) {
			throw new ComponentException(601, "Unsupported key transport algorithm: " + k.algorithm);
		}
		rsa.setInput(k.cipherValue);
		try {
			rsa.decrypt();
		} catch (CryptoException e) {
			// The cause is kept, under code 607.
			throw new ComponentException(607, "Cannot decrypt the EncryptedKey: " + e.getMessage(), e);
		}
		return rsa.getOutput();
	}
}
