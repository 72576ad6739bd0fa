package CyvoVel;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.Collections;

/**
 * Certificates in the PkiPath form of the X.509 token profile (X509PKIPathv1): a DER sequence of
 * certificates from the issuer down to the end certificate.
 */
class CertificateUtil {

	/** The PkiPath of the holder's certificate alone. */
	static byte[] toPkiPath(PublicKeyHolder holder) {
		try {
			CertPath path = CertificateFactory.getInstance("X.509")
					.generateCertPath(Collections.singletonList(holder.toCertificate()));
			return path.getEncoded("PkiPath");
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot encode the PkiPath: " + ComponentException.describe(e), e);
		}
	}

	/** The DER of the end certificate of a PkiPath. */
	static byte[] fromPkiPath(byte[] pkiPath) {
		try {
			CertPath path = CertificateFactory.getInstance("X.509")
					.generateCertPath(new ByteArrayInputStream(pkiPath), "PkiPath");
			// CertPath lists the end certificate first, so index 0 is the end certificate even
			// though PkiPath encodes it last.
			return path.getCertificates().get(0).getEncoded();
		} catch (GeneralSecurityException | IndexOutOfBoundsException e) {
			// An empty path fails at get(0) and is reported like a decoding error.
			throw new CryptoException("Cannot read the PkiPath: " + ComponentException.describe(e), e);
		}
	}
}
