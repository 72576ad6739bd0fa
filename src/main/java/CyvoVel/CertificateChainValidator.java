package CyvoVel;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Checks that a certificate is issued by one of the trusted certificates (PKIX, without revocation
 * checks), or is one of them.
 */
class CertificateChainValidator {

	private final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
	private final Vector<X509Certificate> trusted = new Vector<X509Certificate>();

	/** The trusted certificates (X509Certificate). */
	void setTrustedCertificates(Vector certificates) {
		anchors.clear();
		trusted.clear();
		for (Object certificate : certificates) {
			trusted.add((X509Certificate) certificate);
			// null means the anchor has no name constraints.
			anchors.add(new TrustAnchor((X509Certificate) certificate, null));
		}
	}

	/**
	 * @return 0 when the certificate is trusted; 1 when it leads to no trusted certificate, 2 when
	 * it is expired or not yet valid, 3 when the check fails otherwise (a bad signature, ...).
	 */
	int validate(PublicKeyHolder holder) {
		X509Certificate certificate = holder.toCertificate();
		try {
			// Validity against the current time is checked first, so an expired certificate
			// returns 2 even when it is trusted.
			certificate.checkValidity();
			// A certificate that is itself trusted passes without path validation.
			if (trusted.contains(certificate)) {
				return 0;
			}
			// PKIXParameters rejects an empty anchor set, so no anchors means untrusted.
			if (anchors.isEmpty()) {
				return 1;
			}
			PKIXParameters parameters = new PKIXParameters(anchors);
			parameters.setRevocationEnabled(false);
			// The path holds only this certificate, so an anchor must have signed it directly.
			CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509")
					.generateCertPath(Collections.singletonList(certificate)), parameters);
			return 0;
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			return 2;
		} catch (CertPathValidatorException e) {
			// Only a missing trust anchor counts as untrusted; any other path failure is 3.
			return e.getReason() == PKIXReason.NO_TRUST_ANCHOR ? 1 : 3;
		} catch (GeneralSecurityException e) {
			return 3;
		}
	}
}
