package com.elberen.vcf.trust.certstore.service.impl;

import com.elberen.vcf.lcm.common.config.SecurityConfigurationService;
import com.elberen.vcf.lcm.common.util.RestrictedCipherSuiteSocketFactory;
import com.elberen.vcf.trust.certstore.exception.TrustStoreException;
import com.elberen.vcf.trust.certstore.service.spi.CertificateConfigMapService;
import com.elberen.vcf.trust.certstore.service.spi.TrustStoreMergeService;
import com.elberen.vcf.trust.certstore.util.CertificateUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Service implementation for merging certificates from multiple sources into BCFKS-Java TrustStore.
 * This implementation handles the complete workflow of combining:
 * - Java cacerts
 * - Dynamic ConfigMap certificates
 * - Mounted ConfigMap certificates
 * <p>
 * The merged TrustStore is loaded into SSL context for VCF Trustore consumers
 */
@Slf4j
public class TrustStoreMergeServiceImpl implements TrustStoreMergeService {

    private final CertificateConfigMapService certificateConfigMapService;
    private final SecurityConfigurationService securityConfigurationService;
    private SSLContext sslContext;
    private DynamicX509TrustManager dynamicTrustManager;

    /**
     * Constructs the ConfigMap truststore service with required dependencies.
     * @param certificateConfigMapService Service for managing dynamic certificate ConfigMap
     */
    public TrustStoreMergeServiceImpl(CertificateConfigMapService certificateConfigMapService) {
        this(certificateConfigMapService, null);
    }

    /**
     * Constructs the ConfigMap truststore service with all dependencies including SecurityConfigurationService.
     * @param certificateConfigMapService Service for managing dynamic certificate ConfigMap
     * @param securityConfigurationService Service for FIPS-compliant security configuration (optional)
     */
    public TrustStoreMergeServiceImpl(CertificateConfigMapService certificateConfigMapService,
                                      SecurityConfigurationService securityConfigurationService) {
        this.certificateConfigMapService = certificateConfigMapService;
        this.securityConfigurationService = securityConfigurationService;
    }

    @Override
    public KeyStore mergeAllSources(String sourceCacertsPath, String sourceCacertsPassword, String mountedConfigMapPath) throws TrustStoreException {
        log.debug("Merging certificates from all sources into BCFKS TrustStore");

        try {
            KeyStore mergedKeyStore;

            // Step 1: Load source Java cacerts as base
            // Load failures are logged and an empty BCFKS KeyStore is used instead
            if (StringUtils.isNotBlank(sourceCacertsPath)) {
                // On a load or read failure inside loadSourceCacerts the base is an empty BCFKS
                // store, or a partial one holding the entries copied before the failure, rather
                // than an error. Only failures to create the BCFKS store itself, such as the
                // BCFIPS provider not being registered, reach the outer catch.
                mergedKeyStore = loadSourceCacerts(sourceCacertsPath, sourceCacertsPassword);
                log.debug("Loaded source Java cacerts with {} certificates", mergedKeyStore.size());
            } else {
                // No source cacerts configured: start from an empty BCFKS KeyStore
                log.debug("Creating new empty BCFKS KeyStore");
                mergedKeyStore = KeyStore.getInstance("BCFKS", "BCFIPS");
                mergedKeyStore.load(null, null);
            }

            // Step 2: Add or Merge dynamic ConfigMap certificates (continue even if this fails)
            try {
                Map<String, String> dynamicCerts = certificateConfigMapService.getAllCertificates();
                // A null or empty map is treated the same as a ConfigMap with no certificates.
                if (dynamicCerts != null && !dynamicCerts.isEmpty()) {
                    log.debug("Found {} certificates in dynamic ConfigMap", dynamicCerts.size());
                    mergeDynamicConfigMapWithKeyStore(mergedKeyStore, dynamicCerts);
                } else {
                    log.debug("No certificates found in dynamic ConfigMap");
                }
            } catch (Exception e) {
                log.error("Failed to load dynamic ConfigMap certificates, continuing..: {}", e.getMessage());
            }

            // Step 3:  Merge Certificates from mounted configMap
            log.debug("Add certificates from mounted ConfigMap path {}", mountedConfigMapPath);
            if (StringUtils.isNotBlank(mountedConfigMapPath)) {
                try {
                    if (!Files.exists(Paths.get(mountedConfigMapPath))) {
                        // This exception is caught just below and only logged, so a missing
                        // mounted file never fails the merge.
                        throw new TrustStoreException("Mounted Config Path does not exist: " + mountedConfigMapPath);
                    }
                    mergeMountedConfigMapWithKeystore(mountedConfigMapPath, mergedKeyStore);
                }  catch (Exception e) {
                    log.error("Failed to load mounted ConfigMap certificates, continuing..: {}", e.getMessage());
                }
            }

            log.info("Merged truststore with {} certificates from all sources", mergedKeyStore.size());
            return mergedKeyStore;

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | NoSuchProviderException e) {
            // Failures of Steps 2 and 3 are caught inside, so only errors from creating or sizing
            // the base store surface here.
            throw new TrustStoreException("Failed to merge certificate from all sources", e);
        }
    }

    @Override
    public void mergeMountedConfigMapWithKeystore(String mountedConfigMapPath, KeyStore mergedKeyStore) throws TrustStoreException, KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        log.debug("Loading certificates from mounted ConfigMap: {}", mountedConfigMapPath);

        int addedCount = 0;
        int skippedCount = 0;

        // Load JKS format from mounted ConfigMap
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream fis = new FileInputStream(mountedConfigMapPath)) {
            // The mounted file is read as JKS with this fixed password, so a file in another
            // format or with another password fails to load here.
            ks.load(fis, "changeit".toCharArray()); // Default JKS password
        }

        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            try {
                Certificate cert = ks.getCertificate(alias);
                // getCertificate returns null for an alias with no certificate, and null fails
                // instanceof, so such aliases are also counted as skipped.
                if (cert instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) cert;
                    // setCertificateEntry replaces an existing trusted-certificate entry with the
                    // same alias. Because sources are merged in the order cacerts, then dynamic,
                    // then mounted, a mounted entry overrides a dynamic or cacerts entry that has
                    // the same alias.
                    mergedKeyStore.setCertificateEntry(alias, x509);
                    addedCount++;
                } else {
                    log.warn("Skipping non-X509 certificate: {}", alias);
                    skippedCount++;
                }
            } catch (KeyStoreException e) {
                log.warn("Failed to process certificate '{}': {}", alias, e.getMessage());
                skippedCount++;
            }
        }

        log.debug("Loaded {} certificates from mounted ConfigMap ({} skipped)", addedCount, skippedCount);
    }

    @Override
    public void mergeTruststoresAndLoadInContext(String sourceCacertsPath, String sourceCacertsPassword, String mountedConfigMapPath) throws TrustStoreException {

        KeyStore mergedKeyStore = mergeAllSources(sourceCacertsPath, sourceCacertsPassword, mountedConfigMapPath);

        loadKeyStoreIntoContext(mergedKeyStore);
    }

    /**
     * Merges certificates from the dynamic ConfigMap into the existing TrustStore.
     * This method performs the core business logic of:
     * <ul>
     *   <li>Storing certificates as individual entries in the TrustStore</li>
     * </ul>
     * <p>
     * Certificate Storage Strategy:
     * - Certificates are stored as individual entries using their ConfigMap alias
     * - X.509 certificates are imported as direct certificate entries into TrustStore
     * - All certificates from the dynamic ConfigMap are trusted by default
     *
     * @param keyStore     The BCFKS TrustStore to merge certificates into
     * @param certificates Map of certificate entries from ConfigMap (alias -> PEM data)
     * @throws KeyStoreException If a critical error occurs during TrustStore modification
     */
    private void mergeDynamicConfigMapWithKeyStore(KeyStore keyStore, Map<String, String> certificates) throws KeyStoreException {

        int addedCount = 0;
        int skippedCount = 0;
        int totalCount = certificates.size();

        for (Map.Entry<String, String> entry : certificates.entrySet()) {
            String alias = entry.getKey();
            String pemCert = entry.getValue();

            try {
                List<X509Certificate> certs = CertificateUtil.getCertificatesFromPem(pemCert);
                // A value that parses to no certificates adds nothing under this key.
                if (certs.isEmpty()) {
                    log.warn("Empty certificate entry: {}", alias);
                    skippedCount++;
                    continue;
                }

                // Store all certificates in chain (import as trusted CA certificates)
                for (int i = 0; i < certs.size(); i++) {
                    // A single certificate keeps its ConfigMap key as alias. A chain gets indexed
                    // aliases: three certificates under "root" become "root.chain[0]",
                    // "root.chain[1]" and "root.chain[2]", each stored as a trusted entry.
                    String certAlias = certs.size() == 1 ? alias : alias + ".chain[" + i + "]";
                    keyStore.setCertificateEntry(certAlias, certs.get(i));
                    addedCount++;
                }

            } catch (CertificateException e) {
                log.warn("Failed to parse certificate '{}': {}", alias, e.getMessage());
                skippedCount++;
            } catch (KeyStoreException e) {
                log.error("Critical KeyStore error adding certificate '{}': {}", alias, e.getMessage(), e);
                // Rethrowing stops the loop, but mergeAllSources catches it at Step 2. Entries
                // added before the failure stay in the store and the remaining keys are dropped.
                throw e;
            }
        }

        log.debug("Loaded {} of {} certificates from dynamic ConfigMap ({} skipped)",
                addedCount, totalCount, skippedCount);
    }



    private KeyStore loadSourceCacerts(String sourceCacertsPath, String sourceCacertsPassword) throws TrustStoreException, CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException {
        KeyStore bcfksKeyStore = KeyStore.getInstance("BCFKS", "BCFIPS");
        // load(null, null) initializes an empty store. setCertificateEntry on an uninitialized
        // KeyStore throws KeyStoreException.
        bcfksKeyStore.load(null, null);
        try {
            log.info("Loading source Java cacerts from: {}", sourceCacertsPath);
            KeyStore sourceKeyStore = KeyStore.getInstance("JKS");
            try (FileInputStream sourceInputStream = new FileInputStream(sourceCacertsPath)) {
                sourceKeyStore.load(sourceInputStream, sourceCacertsPassword.toCharArray());
            }
            int certCount = 0;
            Enumeration<String> aliases = sourceKeyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = sourceKeyStore.getCertificate(alias);
                bcfksKeyStore.setCertificateEntry(alias, cert);
                certCount++;
            }
            log.info("Created BCFKS TrustStore with {} certificates from source Java cacerts", certCount);

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            log.error("Failed to load source Java cacerts, continuing.. {}", e);
        }
        return bcfksKeyStore;
    }

    /**
     * Loads the BCFKS-Java TrustStore into the default SSL context (FIPS-compliant).
     * <p>
     * IMPORTANT: On the first invocation this method creates the DynamicX509TrustManager and SSLContext and
     * sets the resulting socket factory as default for HttpsURLConnection.
     * On subsequent invocations it reuses the existing DynamicX509TrustManager and updates only its delegate,
     * so certificates are updated in place without replacing the SSL context.
     *
     * @param keyStore The BCFKS TrustStore to use for trust
     * @throws TrustStoreException If SSL context cannot be initialized
     */
    private void loadKeyStoreIntoContext(KeyStore keyStore) throws TrustStoreException {
        log.debug("Loading merged BCFKS TrustStore including mounted ConfigMap into SSL context");

        try {
            // Create TrustManagerFactory for PKIX algorithm with BCJSSE FIPS provider
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX", "BCJSSE");

            // Initialize with merged trust store
            trustManagerFactory.init(keyStore);

            // Find the X509TrustManager (prefer X509ExtendedTrustManager)
            X509TrustManager baseTrustManager = findX509TrustManager(trustManagerFactory.getTrustManagers());
            if (baseTrustManager == null) {
                throw new TrustStoreException("No X509TrustManager found in TrustManagerFactory");
            }

            // DynamicX509TrustManager takes an X509ExtendedTrustManager, so a plain
            // X509TrustManager returned by the fallback loop in findX509TrustManager ends in this
            // exception.
            if (!(baseTrustManager instanceof X509ExtendedTrustManager)) {
                throw new TrustStoreException("FIPS provider must return X509ExtendedTrustManager, got: " +
                        baseTrustManager.getClass().getName());
            }

            X509ExtendedTrustManager newTrustManager = (X509ExtendedTrustManager) baseTrustManager;

            // On first initialization, create DynamicX509TrustManager and SSLContext
            if (dynamicTrustManager == null) {
                log.info("First initialization: Creating DynamicX509TrustManager and SSLContext");
                this.dynamicTrustManager = new DynamicX509TrustManager(newTrustManager);

                // Create SSLContext with FIPS-compliant BCJSSE provider
                this.sslContext = SSLContext.getInstance("TLS", "BCJSSE");
                this.sslContext.init(null, new TrustManager[]{dynamicTrustManager}, null);

                //Set FIPS-compliant SSL socket factory as default for HttpsURLConnection
                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                // With no SecurityConfigurationService, the unwrapped BCJSSE factory becomes the
                // default and no cipher suite restriction is applied.
                if (securityConfigurationService != null) {
                    String[] cipherSuites = securityConfigurationService.getCipherSuites();
                    log.debug("Applied {} FIPS-compliant cipher suites to default SSL context", cipherSuites.length);
                    // Wrap the socket factory to enforce cipher suite restrictions
                    socketFactory = new RestrictedCipherSuiteSocketFactory(
                        sslContext.getSocketFactory(),
                        cipherSuites
                    );
                }
                // This sets a static, process-wide default that applies to every
                // HttpsURLConnection opened afterwards in the JVM, not only to users of this
                // service.
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);

                log.info("SSL context initialized with {} certificates using FIPS-certified provider",
                        newTrustManager.getAcceptedIssuers().length);
            } else {
                // This counts the trust anchors the manager reports, which can differ from the
                // number of entries in the merged store.
                int certCount = newTrustManager.getAcceptedIssuers().length;
                log.info("Truststore reload: Updating DynamicX509TrustManager delegate with {} certificates", certCount);
                this.dynamicTrustManager.updateDelegate(newTrustManager);

                log.info("Truststore reload complete. Existing HTTP clients will use new certificates.");
            }

            log.debug("Successfully configured default SSL context");

        } catch (Exception e) {
            throw new TrustStoreException("Failed to load KeyStore into SSL context", e);
        }
    }

    /**
     * Finds the X509TrustManager from the array of trust managers.
     * Prefers X509ExtendedTrustManager.
     *
     * @param trustManagers Array of trust managers from TrustManagerFactory
     * @return X509TrustManager or null if not found
     */
    private X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        if (trustManagers == null) {
            return null;
        }

        for (TrustManager tm : trustManagers) {
            // The first pass prefers the extended interface, and the second pass accepts any
            // X509TrustManager.
            if (tm instanceof X509ExtendedTrustManager) {
                return (X509ExtendedTrustManager) tm;
            }
        }

        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }

        return null;
    }

    @Override
    public SSLContext getSSLContext() throws TrustStoreException {
        // This stays null until the first successful loadKeyStoreIntoContext, and after that the
        // same instance is returned for the object's lifetime.
        if (sslContext == null) {
            throw new TrustStoreException("SSL context not initialized. Call mergeTruststoresAndLoadInContext() first.");
        }
        return sslContext;
    }

    @Override
    public X509TrustManager getX509TrustManager() throws TrustStoreException {
        if (dynamicTrustManager == null) {
            throw new TrustStoreException("Trust manager not initialized. Call mergeTruststoresAndLoadInContext() first.");
        }
        return dynamicTrustManager;
    }
}
