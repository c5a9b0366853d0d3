/*
 * Indexes CA certificates by subject name so an issuer can be found for a certificate. The
 * constructor groups the given certificates by subject. Lookup takes the group that matches the
 * certificate's issuer name and returns the first member whose public key verifies its signature.
 */
package app.certs

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class CaCertificateIndex(
    vararg caCerts: X509Certificate
) : CertificateIndex {
    @JvmField
    val certsBySubject: LinkedHashMap<X500Principal, MutableSet<X509Certificate>> =
        linkedMapOf()

    init {
        for (cert in caCerts) {
            // Certificates that are equal collapse into one entry of the set, and insertion order
            // is kept, so earlier certificates are tried first during lookup.
            certsBySubject.getOrPut(cert.subjectX500Principal) { linkedSetOf() }.add(cert)
        }
    }

    override fun findIssuerCertificate(cert: X509Certificate): X509Certificate? {
        val candidates = certsBySubject[cert.issuerX500Principal] ?: return null
        for (issuer in candidates) {
            try {
                cert.verify(issuer.publicKey)
                return issuer
            } catch (_: Exception) {
            }
        }
        return null
    }

    override fun equals(other: Any?): Boolean =
        other === this || other is CaCertificateIndex && other.certsBySubject == certsBySubject

    override fun hashCode(): Int = certsBySubject.hashCode()
}
