/*
 * Builds authentication interceptors for OkHttp, RestClient and RestTemplate clients, and optional
 * certificate re-trust interceptors. create first validates the identity provider, grant type,
 * protocol, host, credentials and auth component type. It then derives a cache key, picks a
 * TokenProvider for the provider and grant type, and wraps both with the shared TokenManager in an
 * interceptor chosen by provider type and client class. Most token providers share one lazily
 * built RestClient. Re-trust interceptors come back only when both optional re-trust beans were
 * injected; otherwise callers get null and must handle it.
 */
package com.elberen.vcf.trust.authzn.service.interceptor;

import com.elberen.vcf.lcm.common.util.HttpUtils;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.AuthorizationGrantType;
import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.authzn.service.manager.TokenManager;
import com.elberen.vcf.trust.authzn.service.provider.Ops91xNetworksProvider;
import com.elberen.vcf.trust.authzn.service.provider.OpsNetworksProvider;
import com.elberen.vcf.trust.authzn.service.provider.OpsTokenProvider;
import com.elberen.vcf.trust.authzn.service.provider.TokenProvider;
import com.elberen.vcf.trust.authzn.service.provider.VspImdsProvider;
import com.elberen.vcf.trust.authzn.service.provider.VspIsClientCredentialsProvider;
import com.elberen.vcf.trust.authzn.service.provider.VspIsPasswordProvider;
import com.elberen.vcf.trust.authzn.service.provider.VspLegacyProvider;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;
import com.elberen.vcf.trust.authzn.service.spi.JwtFetchService;
import com.elberen.vcf.trust.certstore.interceptor.OkHttpCertificateRetrustInterceptor;
import com.elberen.vcf.trust.certstore.interceptor.SpringCertificateRetrustInterceptor;
import com.elberen.vcf.trust.certstore.service.CertificateBundleEndpointResolver;
import com.elberen.vcf.trust.certstore.service.spi.CertificateRetrustService;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;

/**
 * Factory for creating HTTP client interceptors with token-based authentication.
 * Selects the interceptor by identity provider and client type after validating the parameters.
 * Also creates certificate re-trust interceptors when re-trust is available.
 */
@Slf4j
@Component
public class InterceptorFactory {

    /** HTTP connection timeout in seconds. */
    private static final int CONNECTION_TIMEOUT_SECONDS = 60;

    /** HTTP read timeout in seconds. */
    private static final int READ_TIMEOUT_SECONDS = 60;

    /** RestClient instance for token fetch operations; lazy-initialized. */
    private volatile RestClient tokenFetchClient;

    /** Gets or creates the token fetch RestClient instance. */
    private RestClient getTokenFetchClient() {
        // Double-checked locking: the volatile field and the second read inside the lock ensure
        // only one client is built even when several threads make the first call together, and
        // that other threads see it fully built. Copying the field into a local keeps the common
        // path to a single volatile read.
        RestClient result = tokenFetchClient;
        if (result == null) {
            synchronized (this) {
                result = tokenFetchClient;
                if (result == null) {
                    // Built once with the two 60-second timeout constants. Every provider created
                    // afterwards reuses this same client, except OpsTokenProvider, which is
                    // constructed without one.
                    tokenFetchClient = result = HttpUtils.createRestClient(CONNECTION_TIMEOUT_SECONDS, READ_TIMEOUT_SECONDS)
                        .mutate()
                        .build();
                }
            }
        }
        return result;
    }

    /** Token manager for token caching and refresh. */
    private final TokenManager tokenManager;

    /** JWT fetch service for VSP IMDS authentication. */
    private final JwtFetchService jwtFetchService;

    /** Authzn trust service passed to the token providers. */
    private final AuthznTrustService authznTrustService;

    /** Certificate retrust service for handling certificate updates (nullable). */
    private final CertificateRetrustService certificateRetrustService;

    /** Endpoint resolver for certificate re-trust operations (nullable). */
    private final CertificateBundleEndpointResolver endpointResolver;

    /** Flag indicating whether reactive certificate re-trust is enabled. */
    private final boolean reactiveRetrustEnabled;

    /** Maximum number of retrust retries allowed per request. */
    @Value("${vcf.truststore.retrust.max-retries:2}")
    private int maxRetries;

    @Autowired
    public InterceptorFactory(
            TokenManager tokenManager,
            JwtFetchService jwtFetchService,
            AuthznTrustService authznTrustService,
            @Nullable CertificateRetrustService certificateRetrustService,
            @Nullable CertificateBundleEndpointResolver endpointResolver) {
        this.tokenManager = tokenManager;
        this.jwtFetchService = jwtFetchService;
        this.authznTrustService = authznTrustService;
        this.certificateRetrustService = certificateRetrustService;
        this.endpointResolver = endpointResolver;

        // Re-trust needs both collaborators. If either one is null the flag is false, and both
        // create...RetrustInterceptor methods return null.
        this.reactiveRetrustEnabled = (certificateRetrustService != null && endpointResolver != null);

        if (reactiveRetrustEnabled) {
            log.info("InterceptorFactory initialized with reactive certificate re-trust ENABLED (CertificateRetrustService and CertificateBundleEndpointResolver available)");
        } else {
            log.info("InterceptorFactory initialized with reactive certificate re-trust DISABLED (CertificateRetrustService={}, CertificateBundleEndpointResolver={})",
                    certificateRetrustService != null ? "available" : "missing",
                    endpointResolver != null ? "available" : "missing");
        }
    }

    /**
     * Main factory method with grant type support.
     *
     * @param httpClient HTTP client (OkHttpClient, RestClient or RestTemplate)
     * @param idpType Identity provider type
     * @param grantType Grant type
     * @param protocol Protocol (http/https)
     * @param fqdn Target FQDN
     * @param username Username/Client ID
     * @param password Password/Client Secret
     * @param authComponentType Auth component type
     * @return interceptor instance
     * @throws IllegalArgumentException if parameters are invalid
     *
     */
    public <T> T create(
            Object httpClient,
            IdentityProvider idpType,
            AuthorizationGrantType grantType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType) {

        // An IllegalArgumentException from validation or selection is logged and rethrown as is.
        // Any other Exception is logged with its stack trace and wrapped in an
        // IllegalArgumentException, so callers see that one unchecked type for failures caught
        // here.
        try {
            // Only the username is logged; the password never reaches the log line. Logging runs
            // before validation, so a null username logs as "(no credentials)" even when
            // validation then rejects it.
            String principalInfo = (username != null ? ", Principal: " + username : " (no credentials)");
            String authCompType = authComponentType == null ? "null" : authComponentType.toString();
            log.info("Creating interceptor - IDP: {}, Grant: {}, {}://{}{}, AuthComponentType: {}",
                idpType, grantType, protocol, fqdn, principalInfo, authCompType);

            // Validate parameters
            validateParameters(httpClient, idpType, grantType, protocol, fqdn, username, password, authComponentType);

            // Create cache key
            String cacheKey = buildCacheKey(idpType, grantType, protocol, fqdn, username);

            // A new TokenProvider is built on every call. Interceptors for the same provider,
            // grant, protocol, host and principal are linked only through the cache key, which is
            // what they pass to tokenManager.invalidate.
            TokenProvider provider = createTokenProvider(idpType, grantType, protocol, fqdn, username, password, authComponentType);
            // T is inferred by the caller and the cast inside createInterceptor is unchecked.
            // Asking for the wrong type therefore fails with ClassCastException in the caller's
            // own code after this method returns, not inside this try block.
            T interceptor = createInterceptor(httpClient, cacheKey, provider, idpType, protocol, fqdn);

            log.info("Successfully created {}", interceptor.getClass().getSimpleName());
            return interceptor;

        } catch (IllegalArgumentException e) {
            log.error("Invalid parameters for interceptor creation: {}", e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("Unexpected error creating interceptor: {}", e.getMessage(), e);
            throw new IllegalArgumentException("Failed to create interceptor: " + e.getMessage(), e);
        }
    }

    /**
     * Password grant type convenience method
     */
    public <T> T create(
            Object httpClient,
            IdentityProvider idpType,
            String protocol,
            String fqdn,
            String username,
            String password,
            AuthComponentType authComponentType) {

        // Fixes the grant to PASSWORD; every other rule still applies, so for example VSP_IS on
        // this path needs auth component type VSP.
        return create(httpClient, idpType, AuthorizationGrantType.PASSWORD, protocol, fqdn, username, password, authComponentType);
    }

    /**
     * Client credentials grant type convenience method
     * @param httpClient HTTP client
     * @param idpType Identity provider type
     * @param fqdn Target FQDN
     * @param clientId Client ID
     * @param clientSecret Client Secret
     * @param authComponentType Auth component type
     * @return interceptor instance
     * @param <T> interceptor type
     */
    public <T> T createWithClientCredentials(
            Object httpClient,
            IdentityProvider idpType,
            String fqdn,
            String clientId,
            String clientSecret,
            AuthComponentType authComponentType) {

        // Fixes the protocol to https and the grant to CLIENT_CREDENTIALS. Only VSP_IS accepts
        // that grant, so any other idpType is rejected, and authComponentType must be
        // VCF_FLEET_LCM, VSP or VCFA.
        return create(httpClient, idpType, AuthorizationGrantType.CLIENT_CREDENTIALS, "https", fqdn, clientId, clientSecret, authComponentType);
    }

    /**
     * Validates input parameters
     */
    private void validateParameters(Object httpClient, IdentityProvider idpType,
                                  AuthorizationGrantType grantType, String protocol,
                                  String fqdn, String username, String password,
                                  AuthComponentType authComponentType) {
        // Checks run in order and stop at the first failure, so the exception names only the first
        // problem found.
        if (httpClient == null) {
            throw new IllegalArgumentException("HTTP client cannot be null");
        }
        if (idpType == null) {
            throw new IllegalArgumentException("Identity provider cannot be null");
        }
        if (grantType == null) {
            throw new IllegalArgumentException("Grant type cannot be null");
        }
        // A null auth component type passes here only for VSP_IMDS and VSP_LEGACY;
        // validateAuthComponentType later requires it to be null for exactly those two.
        if (authComponentType == null && idpType != IdentityProvider.VSP_IMDS && idpType != IdentityProvider.VSP_LEGACY) {
            throw new IllegalArgumentException("Auth Component Type cannot be null");
        }
        // Protocol is compared case-insensitively, so "HTTPS" passes. It is kept as given and
        // later used in the cache key, so "HTTPS" and "https" give different keys.
        if (StringUtils.isBlank(protocol) || (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https"))) {
            throw new IllegalArgumentException("Protocol must be 'http' or 'https'");
        }
        // isBlank also rejects whitespace-only values such as " ".
        if (StringUtils.isBlank(fqdn)) {
            throw new IllegalArgumentException("FQDN cannot be null or empty");
        }

        // Validate IDP and grant type combination
        validateIdpGrantTypeCombination(idpType, grantType);

        // IMDS requires no credentials, other IDPs require them
        validateCredentials(idpType, grantType, username, password);

        // Runs after the credential check, so a call with both a blank username and a wrong
        // component type reports the username.
        validateAuthComponentType(idpType, grantType, authComponentType);
    }

    private void validateCredentials(IdentityProvider idpType, AuthorizationGrantType grantType, String username, String password) {
        // VSP_IMDS skips both checks, so its username and password may be null or blank; its
        // provider is not given them.
        if (idpType == IdentityProvider.VSP_IMDS) {
            return;
        }
        if (StringUtils.isBlank(username)) {
            // The message wording follows the grant. For CLIENT_CREDENTIALS the username parameter
            // carries the client id and the password carries the client secret.
            String field = grantType == AuthorizationGrantType.PASSWORD ? "Username" : "ClientId";
            throw new IllegalArgumentException(field + " cannot be null or empty for " + idpType);
        }
        if (StringUtils.isBlank(password)) {
            String field = grantType == AuthorizationGrantType.PASSWORD ? "Password" : "ClientSecret";
            throw new IllegalArgumentException(field + " cannot be null or empty for " + idpType);
        }
    }

    /**
     * Validates IDP and grant type combinations
     */
    private void validateIdpGrantTypeCombination(IdentityProvider idpType, AuthorizationGrantType grantType) {
        // Five providers accept only PASSWORD. VSP_IS accepts any non-null grant here, and
        // createTokenProvider rejects grants other than PASSWORD and CLIENT_CREDENTIALS. Any other
        // provider value throws.
        switch (idpType) {
            case VSP_LEGACY, VSP_IMDS, VRNI, OPS, VRNI_91x:
                if (grantType != AuthorizationGrantType.PASSWORD) {
                    throw new IllegalArgumentException(idpType + " only supports PASSWORD grant type, got: " + grantType);
                }
                break;
            case VSP_IS:
                // VSP_IS supports both PASSWORD and CLIENT_CREDENTIALS
                break;
            default:
                throw new IllegalArgumentException("Unsupported identity provider: " + idpType);
        }
    }

    private void validateAuthComponentType(IdentityProvider idpType, AuthorizationGrantType grantType, AuthComponentType authComponentType) {
        // Text form used only in the error messages, with "null" for a missing value.
        String authCompType = authComponentType == null ? "null" : authComponentType.toString();

        // Validate Auth Component Type values
        switch (idpType) {
            // Allowed pairs: VSP_LEGACY and VSP_IMDS need null; VRNI and VRNI_91x need
            // OPS_NETWORKS; OPS needs OPS; VSP_IS with PASSWORD needs VSP; VSP_IS with
            // CLIENT_CREDENTIALS takes VCF_FLEET_LCM, VSP or VCFA.
            case VSP_LEGACY, VSP_IMDS:
                if (authComponentType != null) {
                    throw new IllegalArgumentException("Unsupported auth component type for " + idpType.toString());
                }
                break;
            case VRNI, VRNI_91x:
                if (authComponentType != AuthComponentType.OPS_NETWORKS) {
                    throw new IllegalArgumentException("Unsupported auth component type" + authCompType + "for IDP " + idpType.toString());
                }
                break;
            case OPS:
                if (authComponentType != AuthComponentType.OPS) {
                    throw new IllegalArgumentException("Unsupported auth component type" + authCompType + "for IDP " + idpType.toString());
                }
                break;
            case VSP_IS:
                // The inner switch has no default, so any other grant type for VSP_IS passes this
                // check and is rejected later by createTokenProvider.
                switch (grantType) {
                    case PASSWORD:
                        if (authComponentType != AuthComponentType.VSP) {
                            throw new IllegalArgumentException("Unsupported auth component type" + authCompType + "for IDP " + idpType.toString() + " and grantType" + grantType.toString());
                        }
                        break;
                    case CLIENT_CREDENTIALS:
                        if (!(authComponentType == AuthComponentType.VCF_FLEET_LCM || authComponentType == AuthComponentType.VSP || authComponentType == AuthComponentType.VCFA)) {
                            throw new IllegalArgumentException("Unsupported auth component type" + authCompType + "for IDP " + idpType.toString() + " and grantType" + grantType.toString());
                        }
                        break;
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported identity provider: " + idpType);
        }
    }

    /**
     * Builds cache key for token management
     */
    private String buildCacheKey(IdentityProvider idpType, AuthorizationGrantType grantType,
                               String protocol, String fqdn, String principal) {
        // After validation, principal is null only for VSP_IMDS, giving for example
        // "VSP_IMDS|PASSWORD|https|myhost|no-credentials". A client-credentials call gives
        // "VSP_IS|CLIENT_CREDENTIALS|https|myhost|client1". The password is not part of the key,
        // so two calls that differ only in password share a key.
        String principalPart = principal != null ? principal : "no-credentials";
        return String.format("%s|%s|%s|%s|%s", idpType, grantType, protocol, fqdn, principalPart);
    }

    /**
     * Creates appropriate token provider based on IDP type and grant type
     */
    private TokenProvider createTokenProvider(IdentityProvider idpType, AuthorizationGrantType grantType,
                                            String protocol, String fqdn, String username, String password, AuthComponentType authComponentType) {

        // Each branch passes only what that provider's constructor takes. VSP_IMDS gets the JWT
        // fetch service instead of credentials, VSP_IS client credentials gets both services, and
        // OPS gets no RestClient.
        switch (idpType) {
            case VSP_LEGACY:
                return new VspLegacyProvider(getTokenFetchClient(), protocol, fqdn, username, password);
            case VSP_IMDS:
                return new VspImdsProvider(getTokenFetchClient(), protocol, fqdn, jwtFetchService);
            case VRNI:
                return new OpsNetworksProvider(getTokenFetchClient(), protocol, fqdn, username, password, authComponentType, authznTrustService);
            case OPS:
                return new OpsTokenProvider(protocol, fqdn, username, password, authComponentType, authznTrustService);
            case VRNI_91x:
                return new Ops91xNetworksProvider(getTokenFetchClient(), protocol, fqdn, username, password, authComponentType, authznTrustService);
            case VSP_IS:
                switch (grantType) {
                    case PASSWORD:
                        return new VspIsPasswordProvider(getTokenFetchClient(), protocol, fqdn, username, password, authComponentType, authznTrustService);
                    case CLIENT_CREDENTIALS:
                        return new VspIsClientCredentialsProvider(getTokenFetchClient(), protocol, fqdn, username, password, authComponentType, jwtFetchService, authznTrustService);
                    default:
                        // Reached for VSP_IS grants other than the two handled, since validation
                        // lets them through.
                        throw new IllegalArgumentException("Unsupported grant type for VSP_IS: " + grantType);
                }
            default:
                throw new IllegalArgumentException("Unsupported identity provider: " + idpType);
        }
    }

    /**
     * Creates the appropriate interceptor based on client type and IDP type
     */
    @SuppressWarnings("unchecked")
    private <T> T createInterceptor(Object httpClient, String cacheKey, TokenProvider provider, IdentityProvider identityProvider, String protocol, String fqdn) {
        // First determine IDP-specific interceptor based on provider type
        if (provider instanceof OpsNetworksProvider) {
            // OpsNetworksProvider and Ops91xNetworksProvider instances get their own Spring
            // interceptors, and an OkHttpClient is rejected for them. All other providers fall
            // through to the client-type choice below.
            if (httpClient instanceof RestClient || httpClient instanceof RestTemplate) {
                return (T) new OpsNetworksAuthInterceptor(cacheKey, provider, tokenManager, identityProvider, protocol, fqdn);
            } else if (httpClient instanceof OkHttpClient) {
                throw new IllegalArgumentException("OPS_NETWORKS (VRNI) currently only supports RestClient and RestTemplate. OkHttpClient support can be added if needed.");
            } else {
                throw new IllegalArgumentException("Unsupported HTTP client type for OPS_NETWORKS: " +
                    httpClient.getClass().getName() + ". Supported: RestClient, RestTemplate");
            }
        }

        if (provider instanceof Ops91xNetworksProvider) {
            if (httpClient instanceof RestClient || httpClient instanceof RestTemplate) {
                log.info("Invoking Ops Networks 91x AuthInterceptor");
                return (T) new OpsNetworks91xAuthInterceptor(cacheKey, provider, tokenManager, identityProvider, protocol, fqdn);
            } else if (httpClient instanceof OkHttpClient) {
                throw new IllegalArgumentException("OPS_NETWORKS_91x (VRNI 91x+) currently only supports RestClient and RestTemplate. OkHttpClient support can be added if needed.");
            } else {
                throw new IllegalArgumentException("Unsupported HTTP client type for OPS_NETWORKS_91x: " +
                    httpClient.getClass().getName() + ". Supported: RestClient, RestTemplate");
            }
        }

        // Fallback to client-type-specific interceptors for standard identity providers
        if (httpClient instanceof OkHttpClient) {
            // For the remaining providers the client class alone decides. OkHttpClient gets
            // OkHttpAuthInterceptor, while RestClient and RestTemplate both get
            // SpringAuthInterceptor.
            return (T) new OkHttpAuthInterceptor(cacheKey, provider, tokenManager, identityProvider, protocol, fqdn);
        } else if (httpClient instanceof RestClient || httpClient instanceof RestTemplate) {
            return (T) new SpringAuthInterceptor(cacheKey, provider, tokenManager, identityProvider, protocol, fqdn);
        } else {
            throw new IllegalArgumentException("Unsupported HTTP client type: " +
                httpClient.getClass().getName() + ". Supported: OkHttpClient, RestClient, RestTemplate");
        }
    }

    /**
     * Creates OkHttp certificate re-trust interceptor for the given identity provider.
     * Returns null if reactive re-trust is disabled or no identity provider is given.
     * @param identityProvider Identity provider for the re-trust interceptor
     * @return OkHttp certificate re-trust interceptor or null if disabled
     */
    public OkHttpCertificateRetrustInterceptor createOkHttpRetrustInterceptor(IdentityProvider identityProvider) {
        // reactiveRetrustEnabled already implies both collaborators are non-null. A null
        // identityProvider also yields null, so callers must check the result before adding it to
        // a client. maxRetries comes from vcf.truststore.retrust.max-retries (default 2) and is
        // field-injected after construction, so it is read here at call time.
        if (!reactiveRetrustEnabled || certificateRetrustService == null || endpointResolver == null || identityProvider == null) {
            return null;
        }

        return new OkHttpCertificateRetrustInterceptor(
            certificateRetrustService,
            endpointResolver,
            identityProvider,
            maxRetries
        );
    }

    /**
     * Creates Spring certificate re-trust interceptor for the given identity provider.
     * Returns null if reactive re-trust is disabled or no identity provider is given.
     * @param identityProvider Identity provider for the re-trust interceptor
     * @return Spring certificate re-trust interceptor or null if disabled
     */
    public SpringCertificateRetrustInterceptor createSpringRetrustInterceptor(IdentityProvider identityProvider) {
        // Same null conditions and arguments as createOkHttpRetrustInterceptor; only the
        // interceptor class differs.
        if (!reactiveRetrustEnabled || certificateRetrustService == null || endpointResolver == null || identityProvider == null) {
            return null;
        }

        return new SpringCertificateRetrustInterceptor(
            certificateRetrustService,
            endpointResolver,
            identityProvider,
            maxRetries
        );
    }

}
