package com.elberen.vcf.trust.certstore.service.spi;

import com.elberen.vcf.trust.certstore.exception.CertificateConfigMapException;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Service interface for handling certificate re-trust operations when SSL/TLS handshakes fail.
 * This service performs the following workflow:
 * 1. Reload truststore from local ConfigMap mount
 * 2. Normalize URL and connect to perform handshake
 * 3. If handshake succeeds  Print success message, return true
 * 4. If handshake fails  Fetch peer certificates
 * 5. Validate certificates  All must validate before storing
 * 6. For each valid certificate  Store in ConfigMap data section and local truststore
 * 7. Reload truststore
 * 8. Print success message and return true
 */
public interface CertificateRetrustService {

    /**
     * Re-trust with the certificate from the given server URL.
     *
     * @param serverUrl The URL of the server to re-trust (will be normalized internally)
     * @return true if re-trust was successful, false otherwise
     */
    boolean retrustWithTheServer(String serverUrl);

    /**
     * Adds trusted certificates to ConfigMap and local truststore.
     *
     * Workflow:
     * 1. Check if ConfigMap is empty
     * 1.1 If config map is empty, create config map
     * 2. Download all the certificates from ConfigMap
     * 3. Check if provided certificate already exists
     * 3.1 If yes then skip adding and validating
     * 3.2 If no then
     *     3.2.1 validate
     *     3.2.2 if valid then add to config map
     * 4. Compare certificates received from server with existing certificates
     * 4.1 If changed copy to ConfigMap
     * 4.2 else skip
     * 5. Merge and reload trust store
     * 6. Print successfully added certificates
     *
     * @param trustedCertificatesFromTls List of X509Certificates to add to trusted store
     * @throws CertificateConfigMapException If trusted certificates are not valid or operation fails
     */
    void addTrustedCertificates(List<X509Certificate> trustedCertificatesFromTls) throws CertificateConfigMapException;
}
