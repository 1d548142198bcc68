/*
 * Builds and refreshes the application's truststore by delegating to a merge service. The merge
 * combines Java cacerts (only when enabled) with a mounted ConfigMap path, and works alongside the
 * dynamic certificate store held by the config map service. On bean creation, Bouncy Castle FIPS
 * and JSSE providers are registered first, then the first merge runs. A failure at that point
 * stops bean creation with a TrustStoreException. Adding a certificate or reloading repeats the
 * same merge with the same three property-derived arguments. The getters expose the merge
 * service's SSLContext and trust manager, a newly merged KeyStore, or that store's X.509 entries.
 */
package com.elberen.vcf.trust.certstore.config;

import com.elberen.vcf.trust.certstore.exception.TrustStoreException;
import com.elberen.vcf.trust.certstore.service.spi.CertificateConfigMapService;
import com.elberen.vcf.trust.certstore.service.spi.TrustStoreMergeService;

import jakarta.annotation.PostConstruct;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@ConditionalOnProperty(name = "vcf.truststore.configurationEnabled", havingValue = "true", matchIfMissing = true)
public class TrustStoreConfiguration {

    /**
     * These are set once in the constructor. properties supplies the cacerts path, cacerts
     * password and mounted path each time a merge runs.
     */
    private final TrustStoreMergeService trustStoreMergeService;
    private final CertificateConfigMapService certificateService;
    private final TrustStoreProperties properties;

    public TrustStoreConfiguration(
            TrustStoreMergeService trustStoreMergeService,
            CertificateConfigMapService certificateService,
            TrustStoreProperties properties) {
        this.trustStoreMergeService = trustStoreMergeService;
        this.certificateService = certificateService;
        this.properties = properties;
    }

    /**
     * The providers must be registered before the merge because the store being built is BCFKS, a
     * keystore type supplied by the BCFIPS provider.
     */
    @PostConstruct
    public void initializeTrustStore() {
        log.info("Register FIPS provider");

        registerFipsProvider();

        log.info("Initializing BCFKS TrustStore with multiple certificate sources");

        log.info("Source Java cacerts enabled: {}", properties.getJavaCaCerts().isEnabled());

        if (properties.getJavaCaCerts().isEnabled()) {
            log.info("Source Java cacerts path: {}",
                    properties.getJavaCaCerts().getSourceCacertsPath());
        }

        log.info("Mounted ConfigMap: {}", properties.getMountedConfigMap().getPath());
        log.info("Dynamic ConfigMap: {}", properties.getCertstore().getConfigMapName());

        try {
            // When Java cacerts is disabled the path becomes null, but the password is still
            // passed unchanged. How a null path is handled is left to the merge service.
            String sourceCacertsPath = properties.getJavaCaCerts().isEnabled()
                    ? properties.getJavaCaCerts().getSourceCacertsPath()
                    : null;
            trustStoreMergeService.mergeTruststoresAndLoadInContext(
                    sourceCacertsPath,
                    properties.getJavaCaCerts().getSourceCacertsPassword(),
                    properties.getMountedConfigMap().getPath());
            log.info("TrustStore successfully initialized with all certificate sources");
        } catch (Exception e) {
            // Both checked and runtime failures are wrapped. Because this runs in @PostConstruct,
            // the exception fails creation of this bean.
            throw new TrustStoreException("Failed to initialize TrustStore", e);
        }
    }

    /**
     * Add a certificate to the certstore, if it changed the merged truststore
     * will be rebuilt and reloaded into context.
     *
     * @param alias   Certificate alias
     * @param pemCert PEM-encoded certificate
     * @throws RuntimeException if operation fails
     */
    public void addCertificateAndReload(String alias, String pemCert) {
        try {

            // Add certificate to store (will skip if identical exists)
            boolean wasUpdated = certificateService.addOrUpdateCertificate(alias, pemCert);

            // false means an identical certificate is already stored, so the full merge is
            // skipped. Callers cannot tell this case apart from a successful reload.
            if (!wasUpdated) {
                log.debug("Certificate {} unchanged, skipping truststore reload", alias);
                return;
            }

            // This is the same argument derivation as in initializeTrustStore and
            // reloadTrustStore, so the three copies must change together.
            String sourceCacertsPath = properties.getJavaCaCerts().isEnabled()
                    ? properties.getJavaCaCerts().getSourceCacertsPath()
                    : null;
            trustStoreMergeService.mergeTruststoresAndLoadInContext(
                    sourceCacertsPath,
                    properties.getJavaCaCerts().getSourceCacertsPassword(),
                    properties.getMountedConfigMap().getPath());

            log.info("Added certificate '{}' and reloaded merged truststore", alias);

        } catch (Exception e) {
            log.error("Failed to add certificate '{}' and reload", alias, e);
            // Failures here, unlike at startup, surface as a plain RuntimeException. They also
            // cover a failure in addOrUpdateCertificate itself. If the merge fails after that call
            // returned true, the certificate may already be stored without having been reloaded.
            throw new RuntimeException("Failed to add certificate and reload TrustStore", e);
        }
    }

    /**
     * Reload the merged truststore into the running application context.
     */
    public void reloadTrustStore() {
        try {
            // The merge runs unconditionally, even when no source has changed.
            String sourceCacertsPath = properties.getJavaCaCerts().isEnabled()
                    ? properties.getJavaCaCerts().getSourceCacertsPath()
                    : null;
            trustStoreMergeService.mergeTruststoresAndLoadInContext(
                    sourceCacertsPath,
                    properties.getJavaCaCerts().getSourceCacertsPassword(),
                    properties.getMountedConfigMap().getPath());
            log.info("Truststore reloaded successfully");
        } catch (Exception e) {
            log.error("Failed to reload truststore", e);
            throw new RuntimeException("Failed to reload TrustStore", e);
        }
    }

    /**
     * This calls mergeAllSources, which returns the merged store, instead of the load-in-context
     * call used elsewhere. Each call builds a fresh KeyStore from all sources.
     */
    public KeyStore getMergedTrustStore() throws TrustStoreException {
        return trustStoreMergeService.mergeAllSources(
                properties.getJavaCaCerts().isEnabled() ? properties.getJavaCaCerts().getSourceCacertsPath() : null,
                properties.getJavaCaCerts().getSourceCacertsPassword(),
                properties.getMountedConfigMap().getPath());
    }

    /**
     * Returns the SSLContext provided by the merge service.
     */
    public SSLContext getSSLContext() throws TrustStoreException {
        return trustStoreMergeService.getSSLContext();
    }

    public X509TrustManager getX509TrustManager() throws TrustStoreException {
        return trustStoreMergeService.getX509TrustManager();
    }

    public List<X509Certificate> getAllTrustedCertificates() throws TrustStoreException {
        try {
            // Each call runs a full merge through getMergedTrustStore, which is costly if called
            // often.
            KeyStore mergedKeyStore = getMergedTrustStore();
            List<X509Certificate> certificates = new ArrayList<>();

            Enumeration<String> aliases = mergedKeyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = mergedKeyStore.getCertificate(alias);

                // KeyStore.getCertificate returns null for an entry without a certificate, and
                // that null also falls into the else branch. The alias is skipped rather than
                // failing the whole listing.
                if (cert instanceof X509Certificate) {
                    certificates.add((X509Certificate) cert);
                    log.debug("Retrieved certificate with alias: {}", alias);
                } else {
                    log.debug("Skipping non-X509 certificate with alias: {}", alias);
                }
            }

            log.info("Retrieved {} trusted X509 certificates from merged TrustStore", certificates.size());
            return certificates;

        } catch (KeyStoreException e) {
            // This wraps only the KeyStoreException from aliases() or getCertificate(). A
            // TrustStoreException from the merge propagates as is.
            throw new TrustStoreException("Failed to extract certificates from TrustStore", e);
        }
    }

    /**
     * Each provider is checked by name, so repeated calls never insert duplicates. BCFIPS goes to
     * position 1, ahead of the platform providers. BCJSSE goes to position 2 and is told via
     * "fips:BCFIPS" to use the FIPS provider.
     */
    private void registerFipsProvider() {
        if (Security.getProvider("BCFIPS") == null) {
            Security.insertProviderAt(new BouncyCastleFipsProvider(), 1);
            log.info("BCFIPS provider registered");
        }

        if (Security.getProvider("BCJSSE") == null) {
            // A provider that is already registered keeps whatever position it had. Only missing
            // providers are inserted, which shifts the later ones down.
            Security.insertProviderAt(new BouncyCastleJsseProvider("fips:BCFIPS"), 2);
            log.info("BCJSSE provider registered");
        }
    }
}
