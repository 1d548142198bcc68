/*
 * Obtains OAuth tokens by checking a client id, secret, host name and protocol, building the token
 * endpoint URL from the host and protocol, and passing the request to the static RestClient
 * fetcher along with the optional trust-store, retrust and endpoint-resolver collaborators. It
 * also gets the raw access token from the IMDS client and parses it into a signed JWT. The
 * constructor stores all collaborators in final fields, sets the retry count and logs which
 * optional beans were injected, so instances hold no mutable state between calls.
 */
package com.elberen.vcf.trust.authzn.service.impl;

import com.elberen.vcf.trust.authzn.common.Utils;
import com.elberen.vcf.trust.authzn.exception.IMDSClientException;
import com.elberen.vcf.trust.authzn.exception.JWTFetchException;
import com.elberen.vcf.trust.authzn.jwt.IMDSClient;
import com.elberen.vcf.trust.authzn.jwt.VspRestClientJWTFetcher;
import com.elberen.vcf.trust.authzn.service.HttpClientConfigurator;
import com.elberen.vcf.trust.authzn.service.spi.JwtFetchService;
import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;
import com.elberen.vcf.trust.certstore.service.CertificateBundleEndpointResolver;
import com.elberen.vcf.trust.certstore.service.spi.CertificateRetrustService;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Service implementation for fetching JWT tokens from VMSP endpoints.
 * This implementation uses Spring RestClient with exception handling and detailed error messages.
 */
@Service
@Slf4j
@Getter
public class VspJwtFetchServiceImpl implements JwtFetchService {

    private final IMDSClient imdsClient;
    /**
     * May be null when no such bean exists; it is passed to the fetcher as it is, so the fetcher
     * must handle the null case.
     */
    private final TrustStoreConfiguration trustStoreConfiguration;
    private final CertificateRetrustService certificateRetrustService;
    private final CertificateBundleEndpointResolver endpointResolver;
    /**
     * Spring injects a lazy proxy here, so the real configurator is only resolved on first use.
     */
    private final HttpClientConfigurator httpClientConfigurator;
    /**
     * Always positive once the constructor has run.
     */
    private final int maxRetries;

    /**
     * Entries are lowercase because the protocol argument is lowercased before the lookup.
     */
    private static final List<String> VALID_PROTOCOLS = List.of("http", "https");

    // Default values
    private static final int DEFAULT_MAX_RETRIES = 2;

    /**
     * Constructor with explicit dependencies including RestClient components.
     * The truststore configuration, retrust service and endpoint resolver are optional;
     * a non-positive retry count falls back to the default.
     */
    public VspJwtFetchServiceImpl(IMDSClient imdsClient,
                                 @Autowired(required = false) TrustStoreConfiguration trustStoreConfiguration,
                                 @Autowired(required = false) CertificateRetrustService certificateRetrustService,
                                 @Autowired(required = false) CertificateBundleEndpointResolver endpointResolver,
                                 @Lazy HttpClientConfigurator httpClientConfigurator,
                                 @Value("${vcf.jwt.max-retries:2}") int maxRetries) {

        this.imdsClient = imdsClient;
        this.trustStoreConfiguration = trustStoreConfiguration;
        this.certificateRetrustService = certificateRetrustService;
        this.endpointResolver = endpointResolver;
        this.httpClientConfigurator = httpClientConfigurator;
        // Non-positive values fall back to the default: 0 or -3 become 2, while 5 stays 5.
        this.maxRetries = maxRetries > 0 ? maxRetries : DEFAULT_MAX_RETRIES;

        // Log initialization details
        logInitialization();
    }

    /*
     * Fetch JWT from the IMDS client
     */
    @Override
    public SignedJWT fetchJWTFromInternal() throws IMDSClientException, JWTFetchException {
        // IMDSClientException from this call is not caught and reaches the caller unchanged; only
        // parsing failures below are wrapped.
        String accessTokenString = getImdsClient().getAccessToken();
        try {
            return SignedJWT.parse(accessTokenString); // Convert the string to SignedJWT format
        } catch (Exception e) {
            // Only the parser's message is kept; the original exception is not attached as the
            // cause.
            throw new JWTFetchException("Failed to parse access token into a SignedJWT: " + e.getMessage());
        }
    }

    /**
     * Fetches JWT token from VMSP endpoint using provided credentials.
     * Delegates to VspRestClientJWTFetcher.
     */
    @Override
    public Tokens fetchJWT(final String clientId, final String clientSecret,
                          final String fqdn, final String protocol) throws JWTFetchException {

        // Only the host, protocol and client id are logged here; the secret is not.
        log.debug("[VspJwtFetchServiceImpl] Starting fetchJWT - fqdn: {}, protocol: {}, clientId: {}",
            fqdn, protocol, clientId);

        // Validate inputs
        if (StringUtils.isBlank(clientId)) {
            // The checks run in a fixed order and the first one that fails decides the exception
            // message, so a blank id and a blank secret report only the id.
            log.error("[VspJwtFetchServiceImpl] Validation failed - clientId is null or empty");
            throw new JWTFetchException("clientID cannot be null or empty");
        }
        if (StringUtils.isBlank(clientSecret)) {
            log.error("[VspJwtFetchServiceImpl] Validation failed - clientSecret is null or empty");
            throw new JWTFetchException("clientSecret cannot be null or empty");
        }
        if (StringUtils.isBlank(fqdn)) {
            log.error("[VspJwtFetchServiceImpl] Validation failed - fqdn is null or empty");
            throw new JWTFetchException("VMSP FQDN cannot be null or empty");
        }
        // The blank check runs first, so toLowerCase never sees null. Matching ignores case, so
        // "HTTPS" passes, but the original unlowered string is what goes to the endpoint builder.
        if (StringUtils.isBlank(protocol) || !VALID_PROTOCOLS.contains(protocol.toLowerCase())) {
            log.error("[VspJwtFetchServiceImpl] Validation failed - invalid protocol: {} (valid: {})",
                protocol, VALID_PROTOCOLS);
            throw new JWTFetchException("VMSP protocol is invalid");
        }

        // Get the TokenEndpoint using utility method
        String tokenEndpoint = Utils.getVMSPTokenEndpoint(fqdn, protocol);
        log.debug("[VspJwtFetchServiceImpl] Constructed token endpoint: {}", tokenEndpoint);

        // Log service configuration for debugging
        log.debug("[VspJwtFetchServiceImpl] Service configuration - trustStore: {}, retrustService: {}, endpointResolver: {}, maxRetries: {}",
            trustStoreConfiguration != null, certificateRetrustService != null, endpointResolver != null, maxRetries);

        try {
            // Retrust is reported as enabled only when both the retrust service and the endpoint
            // resolver are present; this is the same condition used at startup.
            log.info("[VspJwtFetchServiceImpl] Using Spring RestClient for JWT token fetch - endpoint: {}, retrustEnabled: {}, maxRetries: {}",
                tokenEndpoint,
                (certificateRetrustService != null && endpointResolver != null),
                maxRetries);

            // Null optional collaborators and the normalized retry count are passed to the fetcher
            // without further checks.
            Tokens tokens = VspRestClientJWTFetcher.fetchJWT(
                    clientId,
                    clientSecret,
                    tokenEndpoint,
                    httpClientConfigurator,
                    trustStoreConfiguration,
                    certificateRetrustService,
                    endpointResolver,
                    maxRetries
            );

            log.info("[VspJwtFetchServiceImpl] Successfully fetched JWT using RestClient - endpoint: {}", tokenEndpoint);
            return tokens;

        } catch (JWTFetchException e) {
            // Log with context and rethrow as is
            log.error("[VspJwtFetchServiceImpl] JWT fetch failed - endpoint: {}, clientId: {}, error: {}",
                tokenEndpoint, clientId, e.getMessage(), e);
            // Fetch failures are rethrown unchanged so the caller sees the fetcher's own message
            // and type.
            throw e;
        } catch (Exception e) {
            // Wrap unexpected exceptions with context
            log.error("[VspJwtFetchServiceImpl] Unexpected error during JWT fetch - endpoint: {}, clientId: {}, error: {}",
                tokenEndpoint, clientId, e.getMessage(), e);
            // Any other exception, including runtime ones, becomes a JWTFetchException. The cause
            // is not chained, so its stack trace is available only in the log entry above.
            throw new JWTFetchException("Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Logs initialization details for the service.
     */
    private void logInitialization() {
        // A missing truststore produces a warning rather than an error, so the service still
        // starts.
        if (trustStoreConfiguration != null) {
            log.info("VspJwtFetchServiceImpl initialized with TrustStoreConfiguration");
        } else {
            log.warn("VspJwtFetchServiceImpl initialized without TrustStoreConfiguration - will use trust-all SSL");
        }

        // If only one of the retrust service and the resolver is present, the result is the same
        // as having neither: retrust is logged as unavailable.
        if (certificateRetrustService != null && endpointResolver != null) {
            log.info("VspJwtFetchServiceImpl using Spring RestClient with automatic certificate retrust enabled");
        } else {
            log.info("VspJwtFetchServiceImpl using Spring RestClient without automatic retrust (CertificateRetrustService or EndpointResolver not available)");
        }
    }
}
