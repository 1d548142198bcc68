package com.elberen.vcf.trust.certstore.service.spi;

import com.elberen.vcf.trust.certstore.exception.CertificateConfigMapException;

import java.util.Map;

/**
 * Service interface for managing certificates stored in a Kubernetes ConfigMap.
 *
 * This interface provides methods to add, update, retrieve, and delete certificates
 * stored as data entries in a Kubernetes ConfigMap. The ConfigMap serves as the
 * shared repository for certificate storage across all services.
 *
 * <p><b>Data Key Format:</b></p>
 * <p>Certificates are stored in the ConfigMap data section with keys in the format:
 * <pre>
 * &lt;CN&gt;_&lt;SHA-256 Fingerprint&gt;
 * </pre>
 * Example: {@code localhost_7a:8f:5b:00:56:32:bc:82:d4:44:96:8c:83:50:90:a4...}</p>
 */
public interface CertificateConfigMapService {

    /**
     * Adds or updates a certificate in the shared ConfigMap's data section.
     *
     * @param dataKey the key for the certificate in the format &lt;CN&gt;_&lt;SHA-256 Fingerprint&gt;
     * @param dataValue the PEM-encoded certificate to store
     * @return true if the operation was successful, false otherwise
     * @throws CertificateConfigMapException if the operation fails
     */
    boolean addOrUpdateCertificate(String dataKey, String dataValue) throws CertificateConfigMapException;

    /**
     * Retrieves the PEM-encoded certificate for a specific data key.
     *
     * @param dataKey the key of the certificate in the ConfigMap
     * @return the PEM-encoded certificate content, or null if not found
     * @throws CertificateConfigMapException if the retrieval fails
     */
    String getCertificate(String dataKey) throws CertificateConfigMapException;

    /**
     * Retrieves all certificates stored in the shared ConfigMap.
     * Returns a map of ConfigMap data keys to PEM-encoded certificates.
     *
     * @return a map of data keys to PEM-encoded certificate strings
     * @throws CertificateConfigMapException if the retrieval fails
     */
    Map<String, String> getAllCertificates() throws CertificateConfigMapException;

    /**
     * Deletes a certificate from the shared ConfigMap.
     *
     * @param dataKey the key of the certificate to delete
     * @throws CertificateConfigMapException if the deletion fails
     */
    void deleteCertificate(String dataKey) throws CertificateConfigMapException;

    /**
     * Checks if the shared ConfigMap exists.
     *
     * @return true if the ConfigMap exists, false otherwise
     * @throws CertificateConfigMapException if the check fails
     */
    boolean configMapExists() throws CertificateConfigMapException;

    /**
     * Deletes the entire shared ConfigMap.
     * Use with caution as this removes all stored certificates.
     *
     * @throws CertificateConfigMapException if the deletion fails
     */
    void deleteConfigMap() throws CertificateConfigMapException;

    /**
     * Checks if the ConfigMap has changed compared to the locally mounted version.
     *
     * @return true if the ConfigMap has changed, false otherwise
     * @throws CertificateConfigMapException if there's an error checking ConfigMap status
     */
    boolean hasConfigMapChanged() throws CertificateConfigMapException;
}
