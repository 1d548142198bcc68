package com.elberen.vcf.trust.authzn.service;

import com.elberen.vcf.lcm.common.config.SecurityConfigurationService;
import com.elberen.vcf.lcm.common.util.HttpUtils;
import com.elberen.vcf.lcm.common.util.RestrictedCipherSuiteSocketFactory;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.AuthorizationGrantType;
import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.authzn.service.interceptor.InterceptorFactory;
import com.elberen.vcf.trust.authzn.service.interceptor.OkHttpAuthInterceptor;
import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;
import com.elberen.vcf.trust.certstore.interceptor.OkHttpCertificateRetrustInterceptor;
import com.elberen.vcf.trust.certstore.interceptor.OkHttpTrustStoreReloadInterceptor;
import com.elberen.vcf.trust.certstore.interceptor.SpringCertificateRetrustInterceptor;
import com.elberen.vcf.trust.certstore.interceptor.SpringTrustStoreReloadInterceptor;
import com.elberen.vcf.trust.certstore.service.spi.TrustStoreReloadService;
import com.elberen.vcf.trust.certstore.util.HttpClientInterceptorUtil;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HttpsSupport;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;

import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;

/**
 * Utility class for configuring HTTP clients with SSL and authentication interceptors.
 * This class provides a unified way to configure OkHttp and Spring clients (RestClient, RestTemplate)
 * with SSL configuration and/or authentication interceptors.
 *
 * This class uses the InterceptorFactory to create appropriate authentication interceptors.
 * The TrustStoreConfiguration is injected as optional (required=false); when it is missing,
 * the JVM default trust store and hostname verification are used as fallback.
 *
 * 1. configureAuth(client, idpType, grantType, protocol, fqdn, username, password, authComponentType)
 *   - No SSL configuration, only auth interceptor
 *
 * 2. configureSsl(client)
 *   - No auth interceptor, only SSL configuration
 *
 * 3. configure(client, idpType, grantType, protocol, fqdn, username, password, authComponentType)
 *   - SSL configuration plus auth interceptor
 */
@Component
@Slf4j
public class HttpClientConfigurator {

    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final TimeValue DEFAULT_RETRY_INTERVAL = TimeValue.ofSeconds(3);

    private final InterceptorFactory interceptorFactory;
    private final TrustStoreConfiguration trustStoreConfiguration;
    private final SecurityConfigurationService securityConfigurationService;
    private final TrustStoreReloadService trustStoreReloadService;


    /**
     * Constructor for dependency injection.
     * All dependencies except the interceptor factory are optional (required=false).
     *
     * @param interceptorFactory The interceptor factory for creating authentication interceptors
     * @param trustStoreConfiguration The TrustStore configuration for SSL support (optional, may be null)
     * @param securityConfigurationService The security configuration service for FIPS-compliant cipher suites (optional, may be null)
     * @param trustStoreReloadService The service used by the trust store reload interceptors (optional, may be null)
     */
    @Autowired
    public HttpClientConfigurator(
            InterceptorFactory interceptorFactory,
            @Autowired(required = false) TrustStoreConfiguration trustStoreConfiguration,
            @Autowired(required = false) SecurityConfigurationService securityConfigurationService,
            @Autowired(required = false) TrustStoreReloadService trustStoreReloadService) {
        this.interceptorFactory = interceptorFactory;
        this.trustStoreConfiguration = trustStoreConfiguration;
        this.securityConfigurationService = securityConfigurationService;
        this.trustStoreReloadService = trustStoreReloadService;
        if (trustStoreConfiguration != null) {
            log.trace("HttpClientConfigurator initialized with InterceptorFactory and TrustStoreConfiguration");
        } else {
            log.trace("HttpClientConfigurator initialized with InterceptorFactory only (TrustStoreConfiguration not available)");
        }
        log.trace("HttpClientConfigurator initialized with FIPS-compliant cipher suite support");
    }

    /**
     * Configure an HTTP client with SSL configuration only (no authentication interceptors).
     * Hostname verification stays enabled.
     *
     * This method delegates to {@link #configureSslForRestClient}, {@link #configureSslForRestTemplate},
     * or {@link #configureSslForOkHttpClient} based on the client type.
     *
     * @param httpClient The HTTP client instance (OkHttpClient, RestClient, or RestTemplate)
     * @param <T> The type of the HTTP client, must match the input client type
     * @return The HTTP client with SSL configuration (same type as input)
     * @throws IllegalArgumentException if httpClient is null
     * @throws RuntimeException if configuration fails or the client type is unsupported
     */
    public <T> T configureSsl(Object httpClient) {
        return configureSsl(httpClient, false);
    }

    /**
     * Configure an HTTP client with SSL configuration only, with optional hostname verification control.
     *
     * This method delegates to {@link #configureSslForRestClient}, {@link #configureSslForRestTemplate},
     * or {@link #configureSslForOkHttpClient} based on the client type.
     *
     * @param httpClient The HTTP client instance (OkHttpClient, RestClient, or RestTemplate)
     * @param skipHostnameVerification If true, disables hostname verification (DANGEROUS - only for initial deployment with self-signed certs)
     * @param <T> The type of the HTTP client, must match the input client type
     * @return The HTTP client with SSL configuration (same type as input)
     * @throws IllegalArgumentException if httpClient is null
     * @throws RuntimeException if configuration fails or the client type is unsupported
     */
    public <T> T configureSsl(Object httpClient, boolean skipHostnameVerification) {
        if (httpClient == null) {
            throw new IllegalArgumentException("HTTP client cannot be null");
        }

        log.debug("Configuring HTTP client type: {} with SSL only (skipHostnameVerification={})",
                httpClient.getClass().getSimpleName(), skipHostnameVerification);

        try {
            if (httpClient instanceof OkHttpClient) {
                return (T) configureSslForOkHttpClient((OkHttpClient) httpClient, skipHostnameVerification);
            } else if (httpClient instanceof RestClient) {
                return (T) configureSslForRestClient((RestClient) httpClient, skipHostnameVerification);
            } else if (httpClient instanceof RestTemplate) {
                return (T) configureSslForRestTemplate((RestTemplate) httpClient, skipHostnameVerification);
            } else {
                throw new IllegalArgumentException("Unsupported HTTP client type: " + httpClient.getClass().getName() +
                        ". Supported: OkHttpClient, RestClient, RestTemplate");
            }
        } catch (Exception e) {
            log.error("Failed to configure SSL for HTTP client: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to configure SSL for HTTP client: " + e.getMessage(), e);
        }
    }

    /**
     * Configure an HTTP client with authentication interceptor only (no SSL configuration).
     * This method adds authentication interceptors but does NOT configure SSL context or hostname verification.
     *
     * This method performs the following operations:
     * <ol>
     *   <li>InterceptorFactory creates the authentication interceptor for the IDP + GrantType</li>
     *   <li>A certificate retrust interceptor is added if the factory provides one</li>
     *   <li>Adds authentication interceptor without SSL changes</li>
     * </ol>
     *
     * @param httpClient The HTTP client instance (OkHttpClient, RestClient, or RestTemplate)
     * @param idpType The identity provider type
     * @param grantType The authorization grant type
     * @param protocol The protocol (http, https)
     * @param fqdn The fully qualified domain name
     * @param username The username for authentication
     * @param password The password for authentication
     * @param authComponentType The authentication component type (may be null)
     * @param <T> The type of the HTTP client, must match the input client type
     * @return The HTTP client with authentication interceptor only (same type as input)
     * @throws IllegalArgumentException if httpClient is null
     * @throws RuntimeException if configuration fails or the client type is unsupported
     */
    public <T> T configureAuth(
            Object httpClient,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType) {

        if (httpClient == null) {
            throw new IllegalArgumentException("HTTP client cannot be null");
        }
        String authCompType = authComponentType == null ? "null" :  authComponentType.toString();
        log.info("Configuring HTTP client type: {} with auth only for IDP: {}, Grant: {}, {}://{}, AuthComponentType:{}",
                httpClient.getClass().getSimpleName(), idpType, grantType, protocol, fqdn, authCompType);

        try {
            if (httpClient instanceof OkHttpClient) {
                return (T) configureAuthForOkHttpClient((OkHttpClient) httpClient, idpType, grantType, protocol, fqdn,
                        username, password, authComponentType);
            } else if (httpClient instanceof RestClient) {
                return (T) configureAuthForRestClient((RestClient) httpClient, idpType, grantType, protocol, fqdn,
                        username, password, authComponentType);
            } else if (httpClient instanceof RestTemplate) {
                return (T) configureAuthForRestTemplate((RestTemplate) httpClient, idpType, grantType, protocol, fqdn,
                        username, password, authComponentType);
            } else {
                throw new IllegalArgumentException("Unsupported HTTP client type: " + httpClient.getClass().getName() +
                        ". Supported: OkHttpClient, RestClient, RestTemplate");
            }
        } catch (Exception e) {
            log.error("Failed to configure auth for HTTP client: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to configure auth for HTTP client: " + e.getMessage(), e);
        }
    }

    /**
     * Configure an HTTP client with authentication interceptors and SSL context,
     * using the default retry settings and no explicit timeouts.
     *
     * @param httpClient The HTTP client instance (OkHttpClient, RestClient, or RestTemplate)
     * @param idpType The identity provider type
     * @param grantType The authorization grant type
     * @param protocol The protocol (http, https)
     * @param fqdn The fully qualified domain name
     * @param username The username for authentication
     * @param password The password for authentication
     * @param authComponentType The authentication component type (may be null)
     * @param <T> The type of the HTTP client, must match the input client type
     * @return The HTTP client with authentication interceptors and SSL configuration (same type as input)
     * @throws IllegalArgumentException if httpClient is null
     * @throws RuntimeException if configuration fails or the client type is unsupported
     */
    public <T> T configure(
            Object httpClient,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType) {
        return configure(httpClient, idpType, grantType, protocol, fqdn, username, password, authComponentType,
                null, null, DEFAULT_MAX_RETRIES, DEFAULT_RETRY_INTERVAL);
    }

    /**
     * Configure an HTTP client with authentication interceptors, SSL context, and timeout settings,
     * using the default retry settings.
     *
     * @param httpClient The HTTP client instance (OkHttpClient, RestClient, or RestTemplate)
     * @param idpType The identity provider type
     * @param grantType The authorization grant type
     * @param protocol The protocol (http, https)
     * @param fqdn The fully qualified domain name
     * @param username The username for authentication
     * @param password The password for authentication
     * @param authComponentType The authentication component type (may be null)
     * @param connectTimeout Connection timeout (null → not changed)
     * @param readTimeout Read timeout (null → not changed)
     * @param <T> The type of the HTTP client, must match the input client type
     * @return The HTTP client with authentication interceptors, SSL config, and timeouts
     * @throws IllegalArgumentException if httpClient is null
     * @throws RuntimeException if configuration fails or the client type is unsupported
     */
    public <T> T configure(
            Object httpClient,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType,
            Duration connectTimeout,
            Duration readTimeout) {
        return configure(httpClient, idpType, grantType, protocol, fqdn, username, password, authComponentType,
                connectTimeout, readTimeout, DEFAULT_MAX_RETRIES, DEFAULT_RETRY_INTERVAL);
    }

    /**
     * Configure an HTTP client with authentication interceptors, SSL context, timeout and retry settings.
     *
     * <p><strong>Timeout Behavior by Client Type:</strong></p>
     * <ul>
     *   <li><strong>OkHttpClient:</strong> Timeouts are applied via {@code newBuilder().connectTimeout().readTimeout()}</li>
     *   <li><strong>RestClient:</strong> Timeouts are applied to the HttpComponentsClientHttpRequestFactory
     *       created for HTTPS</li>
     *   <li><strong>RestTemplate:</strong> Timeouts are applied directly to HttpComponentsClientHttpRequestFactory
     *       via setConnectTimeout() and setReadTimeout()</li>
     * </ul>
     * <p>Retry settings are only used for RestClient, via {@link HttpUtils.ServerErrorHttpRequestRetryStrategy}.</p>
     *
     * @param httpClient The HTTP client instance (OkHttpClient, RestClient, or RestTemplate)
     * @param idpType The identity provider type
     * @param grantType The authorization grant type
     * @param protocol The protocol (http, https)
     * @param fqdn The fully qualified domain name
     * @param username The username for authentication
     * @param password The password for authentication
     * @param authComponentType The authentication component type (may be null)
     * @param connectTimeout Connection timeout (null → not changed)
     * @param readTimeout Read timeout (null → not changed)
     * @param maxRetries Maximum number of retry attempts. Set to 0 to disable retry.
     * @param retryInterval Interval between retry attempts
     * @param <T> The type of the HTTP client, must match the input client type
     * @return The HTTP client with authentication interceptors, SSL config, and timeouts
     * @throws IllegalArgumentException if httpClient is null
     * @throws RuntimeException if configuration fails or the client type is unsupported
     */
    public <T> T configure(
            Object httpClient,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType,
            Duration connectTimeout,
            Duration readTimeout,
            Integer maxRetries,
            TimeValue retryInterval) {

        if (httpClient == null) {
            throw new IllegalArgumentException("HTTP client cannot be null");
        }
        String authCompType = authComponentType == null ? "null" :  authComponentType.toString();
        log.info("Configuring HTTP client type: {} for IDP: {}, Grant: {}, {}://{}, AuthComponentType:{}",
                httpClient.getClass().getSimpleName(), idpType, grantType, protocol, fqdn, authCompType);

        try {
            if (httpClient instanceof OkHttpClient) {
                return (T) configureOkHttpClient((OkHttpClient) httpClient, idpType, grantType, protocol, fqdn, username, password, authComponentType,
                        connectTimeout, readTimeout);
            } else if (httpClient instanceof RestClient) {
                return (T) configureRestClient((RestClient) httpClient, idpType, grantType, protocol, fqdn, username, password, authComponentType,
                        connectTimeout, readTimeout, maxRetries, retryInterval);
            } else if (httpClient instanceof RestTemplate) {
                return (T) configureRestTemplate((RestTemplate) httpClient, idpType, grantType, protocol, fqdn, username, password, authComponentType,
                        connectTimeout, readTimeout);
            } else {
                throw new IllegalArgumentException("Unsupported HTTP client type: " + httpClient.getClass().getName() +
                        ". Supported: OkHttpClient, RestClient, RestTemplate");
            }
        } catch (Exception e) {
            log.error("Failed to configure HTTP client: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to configure HTTP client: " + e.getMessage(), e);
        }
    }

    /**
     * Configure OkHttpClient with SSL context only.
     *
     * @param client The OkHttpClient instance to configure
     * @return A new OkHttpClient instance with SSL configuration only
     */
    private OkHttpClient configureSslForOkHttpClient(OkHttpClient client) {
        return configureSslForOkHttpClient(client, false);
    }

    /**
     * Configure OkHttpClient with SSL context only, with configurable hostname verification.
     * Other settings, such as timeouts, are inherited from the original instance via {@code client.newBuilder()}.
     *
     * @param client The OkHttpClient instance to configure
     * @param skipHostnameVerification If true, disables hostname verification (DANGEROUS - only for initial deployment)
     * @return A new OkHttpClient instance with SSL configuration only
     */
    private OkHttpClient configureSslForOkHttpClient(OkHttpClient client, boolean skipHostnameVerification) {
        log.debug("Configuring OkHttpClient with SSL context only (skipHostnameVerification={})", skipHostnameVerification);

        X509TrustManager trustManager;
        SSLContext sslContext;
        HostnameVerifier hostnameVerifier;

        // Check if TrustStoreConfiguration is available
        if (trustStoreConfiguration == null) {
            // Use the JVM default trust store as fallback
            log.warn("TrustStoreConfiguration not available, using SSL context with the JVM default trust store");
            trustManager = getTrustManagerFromTrustStore();
            sslContext = createSslContextForOkHttp(trustManager);
            // OkHttp takes the javax.net.ssl HostnameVerifier, not the HttpClient one
            hostnameVerifier = skipHostnameVerification ? (hostname, session) -> true : null;  // null = use default
        } else {
            // Use SSL context from TrustStoreConfiguration
            // NOTE: We use NULL here to keep the default hostname verifier (with proper verification)
            // only override if we explicitly skip verification
            trustManager = getTrustManagerFromTrustStore();
            sslContext = getSslContextFromTrustStore();
            hostnameVerifier = skipHostnameVerification ? (hostname, session) -> true : null;  // null = use default

            if (skipHostnameVerification) {
                log.warn("Hostname verification DISABLED for OkHttpClient with TrustStore. Use only for initial deployment with self-signed certificates!");
            } else {
                log.debug("Using SSL context from TrustStoreConfiguration with proper hostname verification");
            }
        }

        // Apply FIPS-compliant cipher suites if available
        SSLSocketFactory socketFactory = sslContext.getSocketFactory();
        if (securityConfigurationService != null) {
            String[] cipherSuites = securityConfigurationService.getCipherSuites();
            log.trace("Applied {} FIPS-compliant cipher suites to OkHttpClient", cipherSuites.length);
            socketFactory = new RestrictedCipherSuiteSocketFactory(socketFactory, cipherSuites);
        }

        OkHttpClient.Builder builder = client.newBuilder()
                .sslSocketFactory(socketFactory, trustManager);

        // Only set hostname verifier if we explicitly want to override
        if (hostnameVerifier != null) {
            builder.hostnameVerifier(hostnameVerifier);
            if (trustStoreConfiguration == null) {
                log.warn("Hostname verification is DISABLED - use only for initial deployment with self-signed certificates!");
            }
        }
        // If hostnameVerifier is null, the client's existing verifier is kept

        OkHttpClient sslConfiguredClient = builder.build();

        // Add certificate lifecycle interceptor if reload service is available
        // Uses HttpClientInterceptorUtil to ensure interceptor is only added once per client
        if (trustStoreConfiguration != null && trustStoreReloadService != null) {
            OkHttpTrustStoreReloadInterceptor reloadInterceptor =
                    new OkHttpTrustStoreReloadInterceptor(trustStoreReloadService, 2);

            sslConfiguredClient = HttpClientInterceptorUtil.addReloadInterceptorIfAbsent(sslConfiguredClient, reloadInterceptor);
        }

        log.trace("OkHttpClient configured with SSL only");
        return sslConfiguredClient;
    }

    /**
     * Configure RestClient with SSL context only.
     *
     * @param client The RestClient instance to configure
     * @return A new RestClient instance with SSL configuration only
     */
    private RestClient configureSslForRestClient(RestClient client) {
        return configureSslForRestClient(client, false, null, null, DEFAULT_MAX_RETRIES, DEFAULT_RETRY_INTERVAL);
    }

    /**
     * Configure RestClient with SSL context only, with configurable hostname verification.
     *
     * @param client The RestClient instance to configure
     * @param skipHostnameVerification If true, disables hostname verification (DANGEROUS - only for initial deployment)
     * @return A new RestClient instance with SSL configuration only
     */
    private RestClient configureSslForRestClient(RestClient client, boolean skipHostnameVerification) {
        return configureSslForRestClient(client, skipHostnameVerification, null, null, DEFAULT_MAX_RETRIES, DEFAULT_RETRY_INTERVAL);
    }

    /**
     * Configure RestClient with SSL context, timeout and retry settings.
     *
     * <p>Timeouts are applied to the HttpComponentsClientHttpRequestFactory; the retry strategy
     * ({@link HttpUtils.ServerErrorHttpRequestRetryStrategy}) is set on the underlying HttpClient.
     * Set maxRetries to 0 to disable retry.</p>
     *
     * @param client The RestClient instance to configure
     * @param skipHostnameVerification If true, disables hostname verification (DANGEROUS - only for initial deployment)
     * @param connectTimeout Connection timeout (null → use default)
     * @param readTimeout Read timeout (null → use default)
     * @param maxRetries Maximum number of retry attempts. Set to 0 to disable retry.
     * @param retryInterval Interval between retry attempts
     * @return A new RestClient instance with SSL configuration and timeouts
     */
    private RestClient configureSslForRestClient(
            RestClient client,
            boolean skipHostnameVerification,
            Duration connectTimeout,
            Duration readTimeout,
            Integer maxRetries,
            TimeValue retryInterval) {

        log.debug("Configuring RestClient with SSL context only (skipHostnameVerification={})", skipHostnameVerification);

        HttpComponentsClientHttpRequestFactory requestFactory;

        if (trustStoreConfiguration == null) {
            // Fallback: Create request factory with the JVM default trust store when no TrustStoreConfiguration is available
            requestFactory = createSslBypassRequestFactory(connectTimeout, readTimeout, maxRetries, retryInterval);
        } else {
            // Create SSL-configured request factory using TrustStoreConfiguration
            requestFactory = createSslRequestFactory(skipHostnameVerification, connectTimeout, readTimeout, maxRetries, retryInterval);
        }

        RestClient sslConfiguredClient = client.mutate()
                .requestFactory(requestFactory)
                .build();

        // Add certificate lifecycle interceptor if reload service is available
        // Uses HttpClientInterceptorUtil to ensure interceptor is only added once per client
        if (trustStoreConfiguration != null && trustStoreReloadService != null) {
            SpringTrustStoreReloadInterceptor reloadInterceptor =
                    new SpringTrustStoreReloadInterceptor(trustStoreReloadService, 2);

            sslConfiguredClient = HttpClientInterceptorUtil.addReloadInterceptorIfAbsent(sslConfiguredClient, reloadInterceptor);
        }

        log.trace("RestClient configured with SSL only");
        return sslConfiguredClient;
    }

    /**
     * Configure RestTemplate with SSL context only.
     *
     * @param template The RestTemplate instance to configure
     * @return A configured RestTemplate instance with SSL
     */
    private RestTemplate configureSslForRestTemplate(RestTemplate template) {
        return configureSslForRestTemplate(template, false);
    }

    /**
     * Configure RestTemplate with SSL context only, with configurable hostname verification.
     * The given template is modified in place.
     *
     * @param template The RestTemplate instance to configure
     * @param skipHostnameVerification If true, disables hostname verification (DANGEROUS - only for initial deployment)
     * @return A configured RestTemplate instance with SSL
     */
    private RestTemplate configureSslForRestTemplate(RestTemplate template, boolean skipHostnameVerification) {
        log.debug("Configuring RestTemplate with SSL context only (skipHostnameVerification={})", skipHostnameVerification);

        HttpComponentsClientHttpRequestFactory requestFactory;

        if (trustStoreConfiguration == null) {
            // Fallback: Create request factory with the JVM default trust store when no TrustStoreConfiguration is available
            requestFactory = createSslBypassRequestFactory();
        } else {
            // Create SSL-configured request factory using TrustStoreConfiguration
            requestFactory = createSslRequestFactory(skipHostnameVerification);
        }

        template.setRequestFactory(requestFactory);

        // Add certificate lifecycle interceptor if reload service is available
        // Uses HttpClientInterceptorUtil to ensure interceptor is only added once
        if (trustStoreConfiguration != null && trustStoreReloadService != null) {
            SpringTrustStoreReloadInterceptor reloadInterceptor =
                    new SpringTrustStoreReloadInterceptor(trustStoreReloadService, 2);

            HttpClientInterceptorUtil.addReloadInterceptorIfAbsent(template, reloadInterceptor);
        }

        log.trace("RestTemplate configured with SSL only");
        return template;
    }

    /**
     * Configure OkHttpClient with authentication interceptor only (no SSL configuration).
     *
     * @param client The OkHttpClient instance to configure
     * @param idpType The identity provider type
     * @param grantType The authorization grant type
     * @param protocol The protocol
     * @param fqdn The fully qualified domain name
     * @param username The username for authentication
     * @param password The password for authentication
     * @param authComponentType The authentication component type (may be null)
     * @return A new OkHttpClient instance with authentication interceptor only
     */
    private OkHttpClient configureAuthForOkHttpClient(
            OkHttpClient client,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType) {

        log.trace("Configuring OkHttpClient with auth interceptor only");
        OkHttpClient configuredClient = client;

        OkHttpAuthInterceptor authInterceptor = (OkHttpAuthInterceptor) interceptorFactory.create(client, idpType, grantType, protocol, fqdn, username, password, authComponentType);
        OkHttpCertificateRetrustInterceptor retrustInterceptor = interceptorFactory.createOkHttpRetrustInterceptor(idpType);

        // Add retrust interceptor (before the auth interceptor) only if the factory provides one
        if (retrustInterceptor != null) {
            configuredClient = HttpClientInterceptorUtil.addRetrustInterceptorIfAbsent(configuredClient, retrustInterceptor);
            log.debug("Added OkHttpCertificateRetrustInterceptor for {} over HTTPS", idpType);
        }

        configuredClient = HttpClientInterceptorUtil.addInterceptorIfAbsent(configuredClient, authInterceptor);

        log.trace("OkHttpClient configured with auth only");
        return configuredClient;
    }

    /**
     * Configure RestClient with authentication interceptor only (no SSL configuration).
     *
     * @param client The RestClient instance to configure
     * @param idpType The identity provider type
     * @param grantType The authorization grant type
     * @param protocol The protocol
     * @param fqdn The fully qualified domain name
     * @param username The username for authentication
     * @param password The password for authentication
     * @param authComponentType The authentication component type (may be null)
     * @return A new RestClient instance with authentication interceptor only
     */
    private RestClient configureAuthForRestClient(
            RestClient client,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType) {

        log.trace("Configuring RestClient with auth interceptor only");

        ClientHttpRequestInterceptor authInterceptor = (ClientHttpRequestInterceptor) interceptorFactory.create(client, idpType, grantType, protocol, fqdn, username, password, authComponentType);
        RestClient.Builder builder = client.mutate();

        SpringCertificateRetrustInterceptor retrustInterceptor = interceptorFactory.createSpringRetrustInterceptor(idpType);
        if (retrustInterceptor != null) {
            builder.requestInterceptor(retrustInterceptor);
            log.debug("Added SpringCertificateRetrustInterceptor for {} over HTTPS", idpType);
        }

        builder.requestInterceptor(authInterceptor);
        RestClient configuredClient = builder.build();

        log.trace("RestClient configured with auth only");
        return configuredClient;
    }

    /**
     * Configure RestTemplate with authentication interceptor only (no SSL configuration).
     *
     * @param template The RestTemplate instance to configure
     * @param idpType The identity provider type
     * @param grantType The authorization grant type
     * @param protocol The protocol
     * @param fqdn The fully qualified domain name
     * @param username The username for authentication
     * @param password The password for authentication
     * @param authComponentType The authentication component type (may be null)
     * @return The same RestTemplate instance (configured with auth interceptor only)
     */
    private RestTemplate configureAuthForRestTemplate(
            RestTemplate template,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType) {

        log.trace("Configuring RestTemplate with auth interceptor only");

        // Retrust interceptor is added first, only if the factory provides one
        SpringCertificateRetrustInterceptor retrustInterceptor = interceptorFactory.createSpringRetrustInterceptor(idpType);
        if (retrustInterceptor != null) {
            HttpClientInterceptorUtil.addRetrustInterceptorIfAbsent(template, retrustInterceptor);
            log.debug("Added SpringCertificateRetrustInterceptor for {} over HTTPS", idpType);
        }

        ClientHttpRequestInterceptor authInterceptor = (ClientHttpRequestInterceptor) interceptorFactory.create(template, idpType, grantType, protocol, fqdn, username, password, authComponentType);

        HttpClientInterceptorUtil.addInterceptorIfAbsent(template, authInterceptor);

        log.trace("RestTemplate configured with auth only");
        return template;
    }

    /**
     * Configure OkHttpClient with both authentication interceptor and SSL context.
     *
     * @param client The OkHttpClient instance to configure
     * @param idpType The identity provider type
     * @param grantType The authorization grant type
     * @param protocol The protocol
     * @param fqdn The fully qualified domain name
     * @param username The username for authentication
     * @param password The password for authentication
     * @param authComponentType The authentication component type (may be null)
     * @param connectTimeout Connection timeout (null → not changed)
     * @param readTimeout Read timeout (null → not changed)
     * @return A new OkHttpClient instance with both auth and SSL configuration
     */
    private OkHttpClient configureOkHttpClient(
            OkHttpClient client,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType,
            Duration connectTimeout,
            Duration readTimeout) {

        log.trace("Configuring OkHttpClient with both auth and SSL");

        // Step 1: Configure SSL
        OkHttpClient sslConfiguredClient = configureSslForOkHttpClient(client);

        // Step 2: Configure auth interceptor
        OkHttpClient fullyConfiguredClient = configureAuthForOkHttpClient(
                sslConfiguredClient, idpType, grantType, protocol, fqdn, username, password, authComponentType);

        // Apply timeouts by creating a new builder from the configured client;
        // timeouts not given keep the values of the original instance
        if (connectTimeout != null || readTimeout != null) {
            OkHttpClient.Builder builder = fullyConfiguredClient.newBuilder();

            if (connectTimeout != null) {
                builder.connectTimeout(connectTimeout);
                log.debug("Applied connect timeout: {}", connectTimeout);
            }
            if (readTimeout != null) {
                builder.readTimeout(readTimeout);
                log.debug("Applied read timeout: {}", readTimeout);
            }
            fullyConfiguredClient = builder.build();
        }

        log.trace("OkHttpClient configured successfully with SSL and auth");
        return fullyConfiguredClient;
    }

    /**
     * Configure RestClient with both authentication interceptor and SSL context.
     *
     * @param client The RestClient instance to configure
     * @param idpType The identity provider type
     * @param grantType The authorization grant type
     * @param protocol The protocol
     * @param fqdn The fully qualified domain name
     * @param username The username for authentication
     * @param password The password for authentication
     * @param authComponentType The authentication component type (may be null)
     * @return A new RestClient instance with both auth and SSL configuration
     */
    private RestClient configureRestClient(
            RestClient client,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType) {
        return configureRestClient(client, idpType, grantType, protocol, fqdn, username, password,
                authComponentType, null, null, DEFAULT_MAX_RETRIES, DEFAULT_RETRY_INTERVAL);
    }

    /**
     * Configure RestClient with both authentication interceptor and SSL context, with timeouts.
     *
     * <p>SSL, timeouts and retry settings are only applied when the protocol is https;
     * otherwise only the auth interceptor is added.</p>
     *
     * @param client The RestClient instance to configure
     * @param idpType The identity provider type
     * @param grantType The authorization grant type
     * @param protocol The protocol
     * @param fqdn The fully qualified domain name
     * @param username The username for authentication
     * @param password The password for authentication
     * @param authComponentType The authentication component type (may be null)
     * @param connectTimeout Connection timeout (null → use default)
     * @param readTimeout Read timeout (null → use default)
     * @param maxRetries Maximum number of retry attempts
     * @param retryInterval Interval between retry attempts
     * @return A new RestClient instance with both auth and SSL configuration, and timeouts
     */
    private RestClient configureRestClient(
            RestClient client,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType,
            Duration connectTimeout,
            Duration readTimeout,
            Integer maxRetries,
            TimeValue retryInterval) {

        log.trace("Configuring RestClient with both auth and SSL");

        RestClient configuredRestClient;

        // Step 1: Configure SSL (with timeouts)
        if ("https".equalsIgnoreCase(protocol)) {
            configuredRestClient = configureSslForRestClient(
                    client, false, connectTimeout, readTimeout, maxRetries, retryInterval);
        } else {
            configuredRestClient = client;
        }

        // Step 2: Configure auth interceptor
        RestClient fullyConfiguredClient = configureAuthForRestClient(
                configuredRestClient, idpType, grantType, protocol, fqdn, username, password, authComponentType);

        log.trace("RestClient configured successfully with SSL and auth");
        return fullyConfiguredClient;
    }

    /**
     * Configure RestTemplate with both authentication interceptor and SSL context.
     *
     * @param template The RestTemplate instance to configure
     * @param idpType The identity provider type
     * @param grantType The authorization grant type
     * @param protocol The protocol
     * @param fqdn The fully qualified domain name
     * @param username The username for authentication
     * @param password The password for authentication
     * @param authComponentType The authentication component type (may be null)
     * @param connectTimeout Connection timeout (null → not changed)
     * @param readTimeout Read timeout (null → not changed)
     * @return The same RestTemplate instance (configured with both auth and SSL)
     */
    private RestTemplate configureRestTemplate(
            RestTemplate template,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType,
            Duration connectTimeout,
            Duration readTimeout) {

        log.trace("Configuring RestTemplate with both auth and SSL");

        configureSslForRestTemplate(template);
        configureAuthForRestTemplate(template, idpType, grantType, protocol, fqdn, username, password, authComponentType);

        // Apply timeouts to RestTemplate
        if (connectTimeout != null || readTimeout != null) {
            ClientHttpRequestFactory requestFactory = template.getRequestFactory();
            if (requestFactory instanceof HttpComponentsClientHttpRequestFactory httpFactory) {
                if (connectTimeout != null) {
                    httpFactory.setConnectTimeout(connectTimeout);
                    log.debug("Applied connect timeout: {}", connectTimeout);
                }
                if (readTimeout != null) {
                    httpFactory.setReadTimeout(readTimeout);
                    log.debug("Applied read timeout: {}", readTimeout);
                }
            } else {
                log.warn("Cannot apply timeouts to RestTemplate: requestFactory is not HttpComponentsClientHttpRequestFactory");
            }
        }
        log.trace("RestTemplate configured successfully with SSL and auth");
        return template;
    }

    /**
     * Create a request factory that uses the JVM default trust store and hostname verification.
     * This is used as a fallback when TrustStoreConfiguration is not available.
     *
     * @return HttpComponentsClientHttpRequestFactory with default SSL configuration
     */
    private HttpComponentsClientHttpRequestFactory createSslBypassRequestFactory() {
        return createSslBypassRequestFactory(null, null);
    }

    /**
     * Create a request factory that uses the JVM default trust store and hostname verification,
     * with optional timeouts and no retry strategy.
     * This is used as a fallback when TrustStoreConfiguration is not available.
     *
     * @param connectTimeout Connection timeout (null → use default)
     * @param readTimeout Read timeout (null → use default)
     * @return HttpComponentsClientHttpRequestFactory with default SSL configuration and timeouts
     */
    private HttpComponentsClientHttpRequestFactory createSslBypassRequestFactory(Duration connectTimeout, Duration readTimeout) {
        return createSslBypassRequestFactory(connectTimeout, readTimeout, null, null);
    }

    /**
     * Create a request factory that uses the JVM default trust store and hostname verification,
     * with optional timeouts and retry strategy ({@link HttpUtils.ServerErrorHttpRequestRetryStrategy}).
     * This is used as a fallback when TrustStoreConfiguration is not available.
     *
     * @param connectTimeout Connection timeout (null → use default)
     * @param readTimeout Read timeout (null → use default)
     * @param maxRetries Maximum number of retry attempts (null or 0 to disable retry)
     * @param retryInterval Interval between retry attempts
     * @return HttpComponentsClientHttpRequestFactory with default SSL configuration, timeouts, and retry strategy
     */
    private HttpComponentsClientHttpRequestFactory createSslBypassRequestFactory(
            Duration connectTimeout, Duration readTimeout, Integer maxRetries, TimeValue retryInterval) {

        log.warn("TrustStoreConfiguration not available, creating request factory with the JVM default trust store");

        try {
            SSLContext sslContext = SSLContextBuilder.create()
                    .build();

            // FIPS-compliant cipher suites if available (null = defaults)
            String[] cipherSuites = null;
            if (securityConfigurationService != null) {
                cipherSuites = securityConfigurationService.getCipherSuites();
                log.debug("Applied {} FIPS-compliant cipher suites to default SSL request factory", cipherSuites.length);
            }
            // Create TLS strategy with default hostname verifier
            DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(
                    sslContext,
                    null,
                    cipherSuites,
                    null,
                    HttpsSupport.getDefaultHostnameVerifier());

            PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                    .setTlsSocketStrategy(tlsStrategy)
                    .build();

            HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                    .setConnectionManager(connectionManager);

            // Apply retry strategy
            applyRetryStrategy(clientBuilder, maxRetries, retryInterval);

            HttpClient httpClient = clientBuilder.build();

            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);

            // Apply timeouts (null → keep the factory defaults)
            if (connectTimeout != null) {
                requestFactory.setConnectTimeout(connectTimeout);
            }
            if (readTimeout != null) {
                requestFactory.setReadTimeout(readTimeout);
            }

            if (connectTimeout != null || readTimeout != null) {
                log.debug("Applied timeouts to default SSL request factory: connect={}, read={}",
                        connectTimeout, readTimeout);
            }

            return requestFactory;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create default SSL request factory", e);
        }
    }

    /**
     * Create a request factory with SSL configuration from TrustStoreConfiguration.
     */
    private HttpComponentsClientHttpRequestFactory createSslRequestFactory() {
        return createSslRequestFactory(false);
    }

    /**
     * Create a request factory with SSL configuration from TrustStoreConfiguration
     * and optional hostname verification skip.
     *
     * @param skipHostnameVerification If true, disables hostname verification (DANGEROUS - only for initial deployment)
     * @return HttpComponentsClientHttpRequestFactory with SSL configuration
     */
    private HttpComponentsClientHttpRequestFactory createSslRequestFactory(boolean skipHostnameVerification) {
        return createSslRequestFactory(skipHostnameVerification, null, null);
    }

    /**
     * Create a request factory with SSL configuration from TrustStoreConfiguration,
     * optional hostname verification skip, and timeouts.
     *
     * @param skipHostnameVerification If true, disables hostname verification (DANGEROUS - only for initial deployment)
     * @param connectTimeout Connection timeout (null → use default)
     * @param readTimeout Read timeout (null → use default)
     * @return HttpComponentsClientHttpRequestFactory with SSL configuration and timeouts
     */
    private HttpComponentsClientHttpRequestFactory createSslRequestFactory(boolean skipHostnameVerification,
            Duration connectTimeout, Duration readTimeout) {
        return createSslRequestFactory(skipHostnameVerification, connectTimeout, readTimeout, null, null);
    }

    /**
     * Create a request factory with SSL configuration from TrustStoreConfiguration,
     * optional hostname verification skip, timeouts and retry strategy
     * ({@link HttpUtils.ServerErrorHttpRequestRetryStrategy}).
     *
     * @param skipHostnameVerification If true, disables hostname verification (DANGEROUS - only for initial deployment)
     * @param connectTimeout Connection timeout (null → use default)
     * @param readTimeout Read timeout (null → use default)
     * @param maxRetries Maximum number of retry attempts (null or 0 to disable retry)
     * @param retryInterval Interval between retry attempts
     * @return HttpComponentsClientHttpRequestFactory with SSL configuration, timeouts, and retry
     */
    private HttpComponentsClientHttpRequestFactory createSslRequestFactory(
            boolean skipHostnameVerification,
            Duration connectTimeout,
            Duration readTimeout,
            Integer maxRetries,
            TimeValue retryInterval) {
        try {
            SSLContext sslContext = getSslContextFromTrustStore();

            String[] cipherSuites = null;
            if (securityConfigurationService != null) {
                cipherSuites = securityConfigurationService.getCipherSuites();
                log.debug("Applied {} FIPS-compliant cipher suites to SSL request factory", cipherSuites.length);
            }

            // Create TLS strategy with hostname verification based on parameter
            DefaultClientTlsStrategy tlsStrategy;
            if (skipHostnameVerification) {
                // DANGEROUS: Disable hostname verification for initial deployment with self-signed certificates
                log.warn("Creating SSL request factory with DISABLED hostname verification. Use only for initial deployment with self-signed certificates!");
                tlsStrategy = new DefaultClientTlsStrategy(
                        sslContext,
                        null,
                        cipherSuites,
                        null,
                        NoopHostnameVerifier.INSTANCE);
            } else {
                // Normal operation: Enable hostname verification with TrustStore
                tlsStrategy = new DefaultClientTlsStrategy(
                        sslContext,
                        null,
                        cipherSuites,
                        null,
                        HttpsSupport.getDefaultHostnameVerifier());
                log.info("Created SSL request factory with TrustStore and proper hostname verification enabled");
            }

            PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                    .setTlsSocketStrategy(tlsStrategy)
                    .build();

            HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                    .setConnectionManager(connectionManager);

            // Apply retry strategy
            applyRetryStrategy(clientBuilder, maxRetries, retryInterval);
            HttpClient httpClient = clientBuilder.build();

            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);

            // Apply timeouts (null → keep the factory defaults)
            if (connectTimeout != null) {
                requestFactory.setConnectTimeout(connectTimeout);
            }
            if (readTimeout != null) {
                requestFactory.setReadTimeout(readTimeout);
            }

            if (connectTimeout != null || readTimeout != null) {
                log.debug("Applied timeouts to SSL request factory: connect={}, read={}",
                        connectTimeout, readTimeout);
            }

            return requestFactory;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create SSL request factory", e);
        }
    }

    /**
     * Apply retry strategy to HttpClientBuilder.
     *
     * <p>Uses {@link HttpUtils.ServerErrorHttpRequestRetryStrategy} with the given retry attempts and interval.
     * Nothing is applied when maxRetries is null or not positive.</p>
     *
     * @param clientBuilder The HttpClientBuilder to configure
     * @param maxRetries Maximum number of retry attempts (0 to disable)
     * @param retryInterval Interval between retry attempts (null → default interval)
     */
    private void applyRetryStrategy(HttpClientBuilder clientBuilder, Integer maxRetries, TimeValue retryInterval) {
        if (maxRetries != null && maxRetries > 0) {
            TimeValue interval = retryInterval != null ? retryInterval : DEFAULT_RETRY_INTERVAL;
            HttpUtils.ServerErrorHttpRequestRetryStrategy retryStrategy =
                    new HttpUtils.ServerErrorHttpRequestRetryStrategy(maxRetries, interval);
            clientBuilder.setRetryStrategy(retryStrategy);
            log.debug("Applied ServerErrorHttpRequestRetryStrategy: maxRetries={}, interval={}", maxRetries, interval);
        }
    }

    /**
     * Create an SSL context for OkHttpClient with the specified trust manager.
     *
     * @param trustManager The trust manager to use
     * @return SSLContext configured with the specified trust manager
     */
    private SSLContext createSslContextForOkHttp(X509TrustManager trustManager) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[]{trustManager}, new SecureRandom());
            return sslContext;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException("Failed to create SSL context for OkHttpClient", e);
        }
    }

    /**
     * Create a trust manager that trusts all certificates.
     * This should NOT be used in production.
     *
     * @return X509TrustManager that trusts all certificates
     */
    private X509TrustManager createTrustAllManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                // Trust all client certificates
                log.debug("Trusting client certificate");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // Trust all server certificates
                log.debug("Trusting server certificate");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    /**
     * Get SSL context from TrustStoreConfiguration.
     *
     * @return SSLContext configured with TrustStore
     */
    private SSLContext getSslContextFromTrustStore() {
        try {
            return trustStoreConfiguration.getSSLContext();
        } catch (Exception e) {
            log.error("Failed to get SSL context from TrustStoreConfiguration: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to get SSL context from TrustStoreConfiguration", e);
        }
    }

    /**
     * Get trust manager from TrustStore configuration.
     * This method obtains the X509TrustManager from TrustStoreConfiguration for OkHttpClient.
     *
     * If TrustStoreConfiguration is not available, returns the default trust manager from the JVM.
     *
     * @return X509TrustManager from TrustStore or default trust manager
     */
    private X509TrustManager getTrustManagerFromTrustStore() {
        // If TrustStoreConfiguration is not available, use default trust manager
        if (trustStoreConfiguration == null) {
            log.debug("TrustStoreConfiguration not available, using default trust manager");
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
                throw new RuntimeException("No X509TrustManager found in default trust managers");
            } catch (Exception e) {
                log.error("Failed to create default trust manager: {}", e.getMessage(), e);
                throw new RuntimeException("Failed to create default trust manager", e);
            }
        }

        try {
            return trustStoreConfiguration.getX509TrustManager();
        } catch (Exception e) {
            log.error("Failed to get trust manager from TrustStoreConfiguration: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to get trust manager from TrustStoreConfiguration", e);
        }
    }

    /**
     * Configure HTTP client with VSP_IMDS authentication (internal HTTP endpoint).
     * Uses AuthorizationGrantType.PASSWORD grant type, no credentials and the fixed IMDS endpoint over HTTP.
     *
     * For OkHttpClient and RestTemplate the SSL configuration is applied as well; for RestClient
     * only the auth interceptor is added, since the protocol is http.
     *
     * @param httpClient The HTTP client instance (OkHttpClient, RestClient, or RestTemplate)
     * @param <T> The type of the HTTP client, must match the input client type
     * @return The HTTP client with VSP_IMDS interceptor
     * @throws IllegalArgumentException if httpClient is null
     * @throws RuntimeException if configuration fails or the client type is unsupported
     */
    public <T> T configureWithVspImds(Object httpClient) {
        if (httpClient == null) {
            throw new IllegalArgumentException("HTTP client cannot be null");
        }

        // VSP_IMDS uses HTTP (not HTTPS) for internal communication
        String IMDS_PROTOCOL = "http";
        String IMDS_ENDPOINT = "169.254.100.200";

        log.info("Configuring HTTP client type: {} with VSP_IMDS (endpoint: {}://{})",
                httpClient.getClass().getSimpleName(), IMDS_PROTOCOL, IMDS_ENDPOINT);

        try {

            if (httpClient instanceof OkHttpClient) {
                return (T) configureOkHttpClient((OkHttpClient) httpClient, IdentityProvider.VSP_IMDS, AuthorizationGrantType.PASSWORD,
                        IMDS_PROTOCOL, IMDS_ENDPOINT, null, null, null, null, null);
            } else if (httpClient instanceof RestClient) {
                return (T) configureRestClient((RestClient) httpClient, IdentityProvider.VSP_IMDS, AuthorizationGrantType.PASSWORD,
                       IMDS_PROTOCOL, IMDS_ENDPOINT, null, null, null, null, null, DEFAULT_MAX_RETRIES, DEFAULT_RETRY_INTERVAL);
            } else if (httpClient instanceof RestTemplate) {
                return (T) configureRestTemplate((RestTemplate) httpClient, IdentityProvider.VSP_IMDS, AuthorizationGrantType.PASSWORD,
                        IMDS_PROTOCOL, IMDS_ENDPOINT, null, null, null, null, null);
            } else {
                throw new IllegalArgumentException("Unsupported HTTP client type: " + httpClient.getClass().getName() +
                        ". Supported: OkHttpClient, RestClient, RestTemplate");
            }
        } catch (Exception e) {
            log.error("Failed to configure HTTP client with VSP_IMDS: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to configure HTTP client: " + e.getMessage(), e);
        }
    }
}
