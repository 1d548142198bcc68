package com.elberen.vcf.trust.authzn.common;

import com.elberen.vcf.lcm.common.config.SecurityConfigurationService;
import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.stream.IntStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HttpsSupport;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

@Slf4j
public class Utils {
    public static final String IDENTITY_SERVICE_PATH = "/api/v1/identity";

    public static final TrustManager[] TRUST_ALL_CERTS = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {

                }
            }
    };

    /**
     * Returns the VMSP token endpoint URL constructed from the given FQDN using default HTTPS protocol.
     *
     * @param fqdn The FQDN of the VMSP server
     *
     * @return The full token endpoint URL
     *
     * @throws IllegalArgumentException if the fqdn is null or empty
     */
    public static String getVMSPTokenEndpoint(final String fqdn) {
        return getVMSPTokenEndpoint(fqdn, "https");
    }

    /**
     * Returns the VMSP token endpoint URL constructed from the given FQDN.
     *
     * @param fqdn The FQDN of the VMSP server
     * @param protocol The protocol to use (e.g., "http", "https")
     *
     * @return The full token endpoint URL
     *
     * @throws IllegalArgumentException if the fqdn is null or empty
     */
    public static String getVMSPTokenEndpoint(final String fqdn, final String protocol) {
        if (fqdn == null || fqdn.trim().isEmpty()) {
            throw new IllegalArgumentException("FQDN cannot be null or empty");
        }

        // Clean up the FQDN to remove any protocol or trailing slashes
        String cleanFqdn = fqdn.trim();
        // Remove https:// or http:// if present
        if (cleanFqdn.startsWith("https://")) {
            cleanFqdn = cleanFqdn.substring(8);
        } else if (cleanFqdn.startsWith("http://")) {
            cleanFqdn = cleanFqdn.substring(7);
        }
        // Remove trailing slash if present
        if (cleanFqdn.endsWith("/")) {
            cleanFqdn = cleanFqdn.substring(0, cleanFqdn.length() - 1);
        }

        // Construct the full URL
        return String.format("%s://%s%s/token", protocol, cleanFqdn, IDENTITY_SERVICE_PATH);
    }

    /**
     * Returns a new connection to the specified URL.
     * @param url Url to create a connection to
     * @return HttpsURLConnection
     */
    static HttpsURLConnection createConnectionFromURL(final URL url) throws IOException {
        return (HttpsURLConnection) url.openConnection();
    }

    /**
     * Creates SSL Context from the certificates
     * @param serverCertificates Certificates along certificate chain to be used to create the SSL Context
     * @return SSLContext created
     */
    public static SSLContext createSSLContextFromCertChain(final Certificate[] serverCertificates) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            IntStream.range(0, serverCertificates.length).forEach(idx -> {
                try {
                    keyStore.setCertificateEntry("server-cert-" + idx, serverCertificates[idx]);
                } catch (KeyStoreException e) {
                    throw new RuntimeException(e);
                }
            });

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            return sslContext;
        }catch (Exception e) {
            throw new RuntimeException(String.format(ErrorMessages.SSL_CONTEXT_CREATE_ERR, e.getMessage()));
        }
    }

    /**
     * Creates a ClientHttpRequestFactory with SSL support using the provided certificate.
     * Does NOT apply FIPS-compliant cipher suites. Use createSslRequestFactory(Certificate, SecurityConfigurationService)
     * for FIPS compliance.
     *
     * @param certificate The certificate to trust for SSL connections
     *
     * @return ClientHttpRequestFactory configured with SSL support
     */
    public static ClientHttpRequestFactory createSslRequestFactory(Certificate certificate) {
        return createSslRequestFactory(certificate, null);
    }

    /**
     * Creates a ClientHttpRequestFactory with SSL support using the provided certificate
     * and optional FIPS-compliant cipher suites.
     *
     * @param certificate The certificate to trust for SSL connections
     * @param securityConfigurationService Optional service to get FIPS-compliant cipher suites.
     *                                     If null, default cipher suites will be used.
     *
     * @return ClientHttpRequestFactory configured with SSL support
     */
    public static ClientHttpRequestFactory createSslRequestFactory(Certificate certificate,
                                                                     SecurityConfigurationService securityConfigurationService) {
        try {
            // Create SSL context from the certificate
            Certificate[] certs = new Certificate[]{certificate};
            SSLContext sslContext = Utils.createSSLContextFromCertChain(certs);

            // Get FIPS-compliant cipher suites if available
            String[] cipherSuites = null;
            if (securityConfigurationService != null) {
                cipherSuites = securityConfigurationService.getCipherSuites();
            }

            // Create TLS strategy with FIPS-compliant cipher suites
            DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(
                    sslContext,
                    null,  // No specific protocol restrictions (uses default)
                    cipherSuites,  // Apply FIPS-compliant cipher suites (null = defaults)
                    null,  // No custom SSL parameter initializer
                    HttpsSupport.getDefaultHostnameVerifier()
            );

            // Create connection manager with the TLS strategy
            PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                    .setTlsSocketStrategy(tlsStrategy)
                    .build();

            // Create HttpClient with the connection manager
            HttpClient httpClient = HttpClientBuilder.create()
                    .setConnectionManager(connectionManager)
                    .build();

            // Create and return the request factory
            return new HttpComponentsClientHttpRequestFactory(httpClient);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create SSL request factory from certificate", e);
        }
    }

    /**
     * Creates a ClientHttpRequestFactory using the trust store configuration.
     * Does NOT apply FIPS-compliant cipher suites. Use createSslRequestFactory(TrustStoreConfiguration, SecurityConfigurationService)
     * for FIPS compliance.
     *
     * @param trustStoreConfiguration The trust store configuration containing trusted certificates
     * @return ClientHttpRequestFactory configured with the trust store's SSL context
     */
    public static ClientHttpRequestFactory createSslRequestFactory(TrustStoreConfiguration trustStoreConfiguration) {
        return createSslRequestFactory(trustStoreConfiguration, null);
    }

    /**
     * Creates a ClientHttpRequestFactory using the trust store configuration
     * and optional FIPS-compliant cipher suites.
     *
     * @param trustStoreConfiguration The trust store configuration containing trusted certificates
     * @param securityConfigurationService Optional service to get FIPS-compliant cipher suites.
     *                                     If null, default cipher suites will be used.
     * @return ClientHttpRequestFactory configured with the trust store's SSL context
     */
    public static ClientHttpRequestFactory createSslRequestFactory(TrustStoreConfiguration trustStoreConfiguration,
                                                                     SecurityConfigurationService securityConfigurationService) {
        try {
            // Get SSL context from the trust store configuration
            SSLContext sslContext = trustStoreConfiguration.getSSLContext();

            // Get FIPS-compliant cipher suites if available
            String[] cipherSuites = null;
            if (securityConfigurationService != null) {
                cipherSuites = securityConfigurationService.getCipherSuites();
                log.debug("Applied {} FIPS-compliant cipher suites to TrustStore request factory",
                        cipherSuites.length);
            }

            // Create TLS strategy with FIPS-compliant cipher suites
            DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(
                    sslContext,
                    null,  // No specific protocol restrictions (uses default)
                    cipherSuites,  // Apply FIPS-compliant cipher suites (null = defaults)
                    null,  // No custom SSL parameter initializer
                    HttpsSupport.getDefaultHostnameVerifier()
            );

            // Create connection manager with the TLS strategy
            PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                    .setTlsSocketStrategy(tlsStrategy)
                    .build();

            // Create HttpClient with the connection manager
            HttpClient httpClient = HttpClientBuilder.create()
                    .setConnectionManager(connectionManager)
                    .build();

            // Create and return the request factory
            return new HttpComponentsClientHttpRequestFactory(httpClient);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create SSL request factory from TrustStoreConfiguration", e);
        }
    }
}
