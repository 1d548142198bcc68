package com.elberen.vcf.trust.certstore.util;

/**
 * Constants used across the certificate management library.
 * Centralizes all magic values and configuration strings.
 */
public final class CertificateConstants {

    /**
     * Throwing, rather than only keeping the constructor private, also blocks instantiation
     * through reflection.
     */
    private CertificateConstants() {
        throw new UnsupportedOperationException("Utility class - do not instantiate");
    }

    /**
     *  Certificate PEM format markers
     */
    public static final String CERT_BEGIN = "-----BEGIN CERTIFICATE-----";
    /**
     * CertificateUtil finds PEM blocks by exact substring match on these two markers, so they must
     * match the PEM text character for character.
     */
    public static final String CERT_END = "-----END CERTIFICATE-----";

    /**
     *  Cryptographic provider names
     */
    public static final String FIPS_PROVIDER = "BCFIPS";
    public static final String FIPS_JSSE_PROVIDER = "BCJSSE";

    /**
     *  Keystore types
     */
    public static final String KEYSTORE_TYPE_BCFKS = "BCFKS";
    public static final String KEYSTORE_TYPE_JKS = "JKS";

    /**
     *  Certificate factory types
     */
    public static final String CERTIFICATE_TYPE_X509 = "X.509";

    /**
     * TrustManagerFactory algorithms
     */
    public static final String TRUST_MANAGER_ALGORITHM = "PKIX";

    /**
     * SSL Context protocols
     */
    public static final String SSL_CONTEXT_PROTOCOL = "TLS";

    /**
     * Default passwords (change in production!)
     */
    public static final String DEFAULT_JKS_PASSWORD = "changeit";

    /**
     * Default ConfigMap name
     */
    public static final String DEFAULT_CONFIGMAP_NAME = "certificate-store";
}
