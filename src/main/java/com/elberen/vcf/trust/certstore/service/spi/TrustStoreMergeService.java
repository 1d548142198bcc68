package com.elberen.vcf.trust.certstore.service.spi;

import com.elberen.vcf.trust.certstore.exception.TrustStoreException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Service interface for merging multiple truststores.
 * Merges:
 * 1. System truststore (OS default, mounted by user)
 * 2. FIPS truststore (BouncyCastle default, from BCJSSE provider)
 * 3. Sidecar truststore (secrets mounted by certificate consumer)
 * <p>
 * Security Note:
 * - The truststores have different path due to book keeping. We should avoid having common path for first 2 cases
 * - system truststore is system managed
 */
public interface TrustStoreMergeService {

    /**
     * Merges system truststore, FIPS truststore, and mounted ConfigMap into a single KeyStore.
     *
     * @param systemTruststorePath Path to system truststore (OS default) - can be null
     * @param trustStorePassword   Password for the truststore (same password used by all sources - can be null)
     * @param fileStoreType        Type of each store
     * @return Merged KeyStore with all trusted certificates
     */
    KeyStore mergeAllSources(String systemTruststorePath, String trustStorePassword, String fileStoreType)
        throws TrustStoreException;

    /**
     * Merges the local ConfigMap mounted truststore with the provided KeyStore.
     * Loads certificates from the mounted ConfigMap and adds them to the supplied keystore.
     *
     * @param configMapMountPath Path to the mounted ConfigMap (e.g, /var/certs/ConfigMap))
     * @param keyStore           The KeyStore to merge certificates into
     */
    void mergeMountedConfigMapWithKeystore(String configMapMountPath, KeyStore keyStore) throws TrustStoreException, KeyStoreException,
                                                                                                IOException, CertificateException, NoSuchAlgorithmException;

    /**
     * Merges system/OS truststore (mounted by the user) and mounted ConfigMap using BCFIPS provider,
     * then loads the merged truststore into the SSL context.
     * If system/OS truststore is not found, returns an empty FIPS truststore without failing.
     *
     * @param systemTruststorePath Path to the system/OS truststore
     */
    void mergeTruststoresAndLoadInContext(String systemTruststorePath, String configMapMountPath, String trustStorePassword) throws TrustStoreException;


    /**
     * Returns the SSLContext backed by the merged truststore.
     */
    SSLContext getSSLContext() throws TrustStoreException;

    /**
     * Returns the X509TrustManager for HTTP clients.
     */
    X509TrustManager getX509TrustManager() throws TrustStoreException;
}
