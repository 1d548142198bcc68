package com.elberen.vcf.trust.authzn.service.impl;

import com.elberen.vcf.lcm.common.config.SecurityConfigurationService;
import com.elberen.vcf.trust.authzn.common.UtilType;
import com.elberen.vcf.trust.authzn.exception.JWTUtilInitException;
import com.elberen.vcf.trust.authzn.exception.JWTValidationException;
import com.elberen.vcf.trust.authzn.jwt.IMDSClient;
import com.elberen.vcf.trust.authzn.jwt.JWTValidator;
import com.elberen.vcf.trust.authzn.jwt.STSAdapter;
import com.elberen.vcf.trust.authzn.model.TrustedIssuer;
import com.elberen.vcf.trust.authzn.service.spi.JwtValidateService;
import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;
import com.elberen.vcf.trust.certstore.service.CertificateBundleEndpointResolver;
import com.elberen.vcf.trust.certstore.service.spi.CertificateConfigMapService;
import com.elberen.vcf.trust.certstore.service.spi.CertificateRetrustService;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.PostConstruct;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Validates JWTs by choosing an STSAdapter from the token's 'iss' claim. Adapters are built from
 * the trusted issuers that IMDS returns. The service still starts if they cannot be built yet.
 * They are then built on first use, with exponential backoff.
 */
@Service
@Slf4j
public class JwtValidateServiceImpl implements JwtValidateService {
    /**
     * This field is only ever assigned a fully built, non-empty map and is never changed in place.
     * It is therefore either null or holds at least one adapter. Readers see either the old map or
     * the new one, never a half-filled map.
     */
    private volatile Map<String, STSAdapter> stsAdapters;
    private final IMDSClient imdsClient;
    private final TrustStoreConfiguration trustStoreConfiguration;
    private final SecurityConfigurationService securityConfigurationService;
    private final CertificateRetrustService certificateRetrustService;
    private final CertificateConfigMapService certificateConfigMapService;
    private final CertificateBundleEndpointResolver endpointResolver;

    /**
     * This controls three things: the number of lazy-initialization attempts, the retry count
     * passed to each STSAdapter, and the wait timeout. With the defaults 5 and 1000 ms, the sleeps
     * are 1000, 2000, 4000 and 8000 ms, 15000 ms in total.
     */
    @Value("${vcf.authzn.retry.max-attempts:5}")
    private int maxRetries;

    @Value("${vcf.authzn.retry.base-delay-ms:1000}")
    private int baseDelayMs;

    /**
     * Keys are refreshed while retryCount is 0..4, which is at most five JWKS fetches per token.
     * The sixth call throws.
     */
    private static final int MAX_RETRY_COUNT = 4;

    /**
     * Constructor with Spring dependency injection.
     *
     * @param imdsClient IMDS client (required)
     * @param trustStoreConfiguration TrustStore configuration (optional - can be null)
     * @param securityConfigurationService Service for getting TLS configuration (optional - can be null)
     * @param certificateRetrustService Service for certificate revocation status (optional - can be null)
     * @param certificateConfigMapService Certificate config map service (optional - can be null)
     * @param endpointResolver CertStore endpoint resolver (optional - can be null)
     */
    public JwtValidateServiceImpl(
            IMDSClient imdsClient,
            @Autowired(required = false) TrustStoreConfiguration trustStoreConfiguration,
            @Autowired(required = false) com.elberen.vcf.lcm.common.config.SecurityConfigurationService securityConfigurationService,
            @Autowired(required = false) CertificateRetrustService certificateRetrustService,
            @Autowired(required = false) CertificateConfigMapService certificateConfigMapService,
            @Autowired(required = false) CertificateBundleEndpointResolver endpointResolver) {
        this.imdsClient = imdsClient;
        this.trustStoreConfiguration = trustStoreConfiguration;
        this.securityConfigurationService = securityConfigurationService;
        this.certificateRetrustService = certificateRetrustService;
        this.certificateConfigMapService = certificateConfigMapService;
        this.endpointResolver = endpointResolver;

        log.info("JwtValidateServiceImpl initialized: TrustStore={}, CertificateRetrust={}, CertificateConfigMap={}, RetryConfig=[maxRetries={}, baseDelayMs={}ms]",
                 (trustStoreConfiguration != null) ? "enabled" : "disabled",
                 (certificateRetrustService != null) ? "enabled" : "disabled",
                 (certificateConfigMapService != null) ? "enabled" : "disabled",
                 maxRetries, baseDelayMs);
    }

    /**
     * Flag to track if initialization has been attempted
     */
    private volatile boolean initializationAttempted = false;

    /**
     * Flag to prevent concurrent lazy initialization attempts
     */
    private volatile boolean lazyInitializationInProgress = false;

    /**
     * Try to initialize STSAdapters at startup.
     * If this fails (e.g., identity services not ready), initialization will be triggered
     * lazily on first token validation with exponential backoff retry logic.
     */
    @PostConstruct
    public void initializeStsAdapters() {
        // @PostConstruct runs after the @Value fields are injected, so maxRetries and baseDelayMs
        // hold their configured values from here on.
        log.info("Attempting eager initialization of STSAdapters at service startup");
        // Any failure is only logged so that bean creation succeeds. The map stays null and the
        // first validateToken call takes the lazy path.
        try {
            setStsAdapters();
            if (this.stsAdapters != null && !this.stsAdapters.isEmpty()) {
                log.info("Successfully initialized {} STSAdapter(s) at startup", this.stsAdapters.size());
            } else {
                log.warn("STSAdapter initialization at startup returned no adapters. This is expected if identity services are not ready yet. Lazy initialization will be triggered on first token validation.");
            }
        } catch (Exception e) {
            log.warn("Failed to initialize STSAdapters at startup: {}. This is expected if identity services are not ready yet. Lazy initialization will be triggered on first token validation.", e);
            // Don't rethrow - allow service to start even if initialization fails
            // Initialization will be attempted lazily on first token validation
        }
    }

    /**
     * Initializes STSAdapters for all trusted issuers loaded from IMDS.
     * Each adapter is created with the appropriate component type and TLS configuration,
     * then indexed by its discoveryIssuer.
     *
     * This method can also be called lazily during first token validation if
     * startup initialization fails.
     */
    synchronized void setStsAdapters() {
        // Mark that initialization was attempted (even if it fails)
        this.initializationAttempted = true;

        // Don't throw exceptions at startup - just log and continue
        loadAndBuildAdapters(false);
    }

    /**
     * Shared logic to load trusted issuers from IMDS and build STSAdapters.
     *
     * @param throwOnFailure if true, throws JWTValidationException on critical failures;
     *                        if false, only logs (for startup initialization)
     * @throws JWTValidationException if a critical failure occurs and {@code throwOnFailure} is true
     */
    private void loadAndBuildAdapters(boolean throwOnFailure) throws JWTValidationException {
        try {
            // The new map is built separately, so concurrent validations keep using the current
            // map until the single assignment at the end.
            Map<String, STSAdapter> newAdapters = new HashMap<>();

            // Load trusted issuers from IMDS
            this.imdsClient.loadTrustedIssuers();

            int successCount = 0;
            int failureCount = 0;

            log.info("Loading STSAdapters for {} trusted issuer(s)", this.imdsClient.getTrustedIssuers().size());

            // Create STSAdapter for each trusted issuer
            for (TrustedIssuer trustedIssuer : this.imdsClient.getTrustedIssuers()) {
                String openIdConfigUrl = trustedIssuer.getOpenIdConfigurationUrl();
                String componentType = trustedIssuer.getComponentType();

                // Only JWTUtilInitException is caught per issuer, so one bad issuer is skipped and
                // counted as a failure. Any other exception abandons the whole load in the outer
                // catch, and the current map is left untouched.
                try {
                    // Extract base URL from OIDC config URL
                    String baseIssuerUrl = extractBaseIssuerUrl(openIdConfigUrl);
                    log.debug("Creating STSAdapter: componentType={}, baseIssuerUrl={}", componentType, baseIssuerUrl);

                    // Create STSAdapter with TLS configuration and the issuer's certificate
                    STSAdapter stsAdapter = new STSAdapter(
                            UtilType.VALIDATOR,
                            baseIssuerUrl,
                            componentType,
                            trustedIssuer.getParsedCertificate(),
                            this.trustStoreConfiguration,
                            this.securityConfigurationService,
                            this.certificateRetrustService,
                            this.certificateConfigMapService,
                            this.endpointResolver,
                            this.maxRetries,
                            this.baseDelayMs);

                    // Index by the discoveryIssuer (as used in JWT tokens)
                    String discoveryIssuer = stsAdapter.getDiscoveryIssuer();
                    // If two issuers report the same discoveryIssuer, the later one replaces the
                    // earlier one. Both are still counted in successCount, so successCount can
                    // exceed the map size.
                    newAdapters.put(discoveryIssuer, stsAdapter);
                    successCount++;

                    log.info("Registered STSAdapter: discoveryIssuer='{}', componentType={}, algorithms={}",
                            discoveryIssuer, componentType, stsAdapter.getSupportedJWSAlgorithms());

                } catch (com.elberen.vcf.trust.authzn.exception.JWTUtilInitException e) {
                    failureCount++;
                    log.error("Failed to initialize STSAdapter: componentType={}, error={}",
                            componentType, e.getMessage());
                }
            }

            // Log summary
            log.info("STSAdapter loading complete: total={}, success={}, failed={}",
                    this.imdsClient.getTrustedIssuers().size(), successCount, failureCount);

            // Check if we got any adapters
            if (newAdapters.isEmpty()) {
                log.error("No STSAdapters were successfully initialized. JWT validation will be unavailable.");
                // An empty result never replaces a non-empty map. This applies even when
                // throwOnFailure is true: the caller gets no exception and keeps the old adapters.
                if (this.stsAdapters != null && !this.stsAdapters.isEmpty()) {
                    log.info("Keeping {} existing adapter(s) from previous initialization", this.stsAdapters.size());
                    return;
                }
                // The exception is thrown only when there was nothing to fall back on.
                if (throwOnFailure) {
                    throw JWTValidationException.unexpectedErrorInTokenValidation("No STSAdapters were successfully initialized");
                }
                // At startup, log but don't throw - allow service to start
                return;
            }

            if (failureCount > 0) {
                log.warn("Partial STSAdapter initialization: {} succeeded, {} failed", successCount, failureCount);
            }

            // Log all registered adapters for debugging
            log.info("Registered Discovery Issuers (JWT 'iss' matching):");
            for (String issuer : newAdapters.keySet()) {
                log.info("  - {}", issuer);
            }

            // Atomically replace adapters (avoids clearing then repopulating)
            this.stsAdapters = newAdapters;
        } catch (JWTValidationException e) {
            // Re-throw validation exceptions
            throw e;
        } catch (Exception e) {
            // On an unexpected error the current map is not replaced. It is rethrown as a
            // validation exception only on the reload path.
            log.error("Error during STSAdapter loading: {}", e.getMessage(), e);
            if (throwOnFailure) {
                throw JWTValidationException.unexpectedErrorInTokenValidation("Failed to load trusted issuers: " + e.getMessage());
            }
            // At startup, log error but don't throw - allow service to start
        }
    }

    /**
     * Extracts base issuer URL (protocol, host and port) from OIDC configuration URL.
     * <p>
     * Example:
     * Input:  "https://idp.example/oidc/.well-known/openid-configuration"
     * Output: "https://idp.example"
     */
    private String extractBaseIssuerUrl(String openIdConfigUrl) throws com.elberen.vcf.trust.authzn.exception.JWTUtilInitException {
        // A blank URL fails this issuer only. The error is counted in failureCount by the caller.
        if (StringUtils.isBlank(openIdConfigUrl)) {
            throw new com.elberen.vcf.trust.authzn.exception.JWTUtilInitException(UtilType.VALIDATOR,
                    "Invalid OIDC configuration URL: " + openIdConfigUrl);
        }

        try {
            URL url = new URL(openIdConfigUrl);
            // Build base URL: protocol + host + port (if present)
            String baseUrl = url.getProtocol() + "://" + url.getHost() +
                    (url.getPort() != -1 ? ":" + url.getPort() : "");
            log.debug("Extracted base URL: {} from openIdConfigUrl: {}", baseUrl, openIdConfigUrl);
            return baseUrl;
        } catch (MalformedURLException e) {
            throw new com.elberen.vcf.trust.authzn.exception.JWTUtilInitException(UtilType.VALIDATOR,
                    "Failed to parse OIDC configuration URL: " + openIdConfigUrl + " - " + e.getMessage());
        }
    }

    @Override
    public JWTClaimsSet validateToken(String authenticationToken) throws JWTValidationException {
        // Delegates with no roles to match.
        return validateToken(authenticationToken, null);
    }

    /**
     * Performs lazy initialization of STSAdapters if they are not already initialized.
     * This method includes retry logic with exponential backoff for handling temporary
     * identity service unavailability.
     * <p>
     * Thread-safe: Only one thread will perform initialization at a time.
     *
     * @throws JWTValidationException if initialization fails after all retry attempts
     */
    private void performLazyInitialization() throws JWTValidationException {
        // Double-check if adapters are already initialized (another thread might have done it)
        if (this.stsAdapters != null && !this.stsAdapters.isEmpty()) {
            return; // Already initialized
        }

        // Use synchronized block to ensure only one thread performs initialization
        synchronized (this) {
            // Check again after acquiring lock (another thread might have initialized while we waited)
            if (this.stsAdapters != null && !this.stsAdapters.isEmpty()) {
                log.debug("STS adapters already initialized by another thread");
                return;
            }

            // Check if initialization is already in progress
            if (this.lazyInitializationInProgress) {
                log.debug("Lazy initialization already in progress by another thread, waiting...");
                // Wait for initialization to complete (with timeout)
                waitForInitializationToComplete();
                return;
            }
        }

        // Acquire lock for actual initialization
        synchronized (this) {
            // Another thread may have started initialization since the check above
            if (this.lazyInitializationInProgress) {
                waitForInitializationToComplete();
                return;
            }
            try {
                // The flag is set under the lock and cleared in finally, so a thrown exception
                // cannot leave it set and strand waiting threads.
                this.lazyInitializationInProgress = true;

                if (!this.initializationAttempted) {
                    log.warn("STS adapters not initialized yet (first token validation). Attempting immediate initialization with retry...");
                } else {
                    log.debug("STS adapters still not available, attempting lazy initialization with retry");
                }

                // Retry logic with exponential backoff
                boolean initialized = false;
                // If maxRetries is 0 or negative, no attempt is made and the final check throws.
                for (int attempt = 1; attempt <= this.maxRetries; attempt++) {
                    try {
                        log.debug("Lazy initialization attempt {}/{}", attempt, this.maxRetries);
                        // setStsAdapters is synchronized on the same monitor, which this thread
                        // already holds, so the call re-enters without blocking. It swallows load
                        // failures itself, so the catch below sees only unexpected errors.
                        setStsAdapters();

                        if (this.stsAdapters != null && !this.stsAdapters.isEmpty()) {
                            initialized = true;
                            log.info("Successfully initialized {} STS adapter(s) via lazy initialization (attempt {})",
                                    this.stsAdapters.size(), attempt);
                            break;
                        }
                    } catch (Exception e) {
                        log.warn("Lazy initialization attempt {}/{} failed: {}",
                                attempt, this.maxRetries, e.getMessage());
                    }

                    // Don't sleep on the last attempt
                    if (attempt < this.maxRetries) {
                        // Exponential backoff: baseDelayMs * (2^(attempt-1))
                        int delayMs = this.baseDelayMs * (int) Math.pow(2, attempt - 1);
                        // The delay doubles from baseDelayMs: 1000, 2000, 4000, 8000 ms for
                        // attempts 1 to 4. There is no sleep after the last attempt.
                        log.debug("Waiting {}ms before retry attempt {}", delayMs, attempt + 1);

                        try {
                            // wait() releases the monitor during the backoff, so other threads
                            // can see the in-progress flag and wait for this initialization.
                            wait(delayMs);
                        } catch (InterruptedException ie) {
                            // The interrupt status is restored for the caller. Breaking out leads
                            // to the final check, which throws unless adapters were loaded.
                            Thread.currentThread().interrupt();
                            log.error("Lazy initialization interrupted during retry backoff");
                            break;
                        }
                    }
                }

                // Final check after retries
                if (!initialized || this.stsAdapters == null || this.stsAdapters.isEmpty()) {
                    log.error("Failed to validate JWT token after {} retry attempts: STS adapters (token provider metadata) still not available. Identity service may not be ready yet. Client should retry this request.", this.maxRetries);
                    // This signals that the identity service is not ready yet, as opposed to a bad
                    // token. The caller may retry the request.
                    throw JWTValidationException.unavailablePrerequisiteForTokenValidation();
                }
            } finally {
                // This also runs when the exception above is thrown, so waiters are always
                // released.
                this.lazyInitializationInProgress = false;
                // Notify waiting threads that initialization is complete
                notifyAll();
            }
        }
    }

    /**
     * Waits for ongoing initialization to complete with a timeout.
     * Calculates timeout based on retry configuration to account for all retry attempts.
     * @throws JWTValidationException if timeout occurs or initialization fails
     */
    private void waitForInitializationToComplete() throws JWTValidationException {
        // Calculate timeout based on retry configuration with buffer:
        // approx.= sum of all retry delays + overhead for each attempt
        // Total time = baseDelayMs * (2^maxRetries - 1) for exponential backoff + 10s buffer
        int maxWaitTimeMs = this.baseDelayMs * ((int) Math.pow(2, this.maxRetries) - 1) + 10000;
        // With the defaults the timeout is 1000 * (2^5 - 1) + 10000 = 41000 ms. That is above the
        // 15000 ms the retry loop can sleep, leaving room for the load attempts themselves.
        long startTime = System.currentTimeMillis();
        long deadline = startTime + maxWaitTimeMs;

        // The flag is re-checked after every wake, because wait() can return on the 1 s cap, on a
        // notify, or spuriously.
        while (this.lazyInitializationInProgress) {
            long remainingTime = deadline - System.currentTimeMillis();
            if (remainingTime <= 0) {
                log.error("Timeout waiting for lazy initialization to complete after {}ms. Identity service may be unavailable.",
                        maxWaitTimeMs);
                throw JWTValidationException.unavailablePrerequisiteForTokenValidation();
            }

            try {
                // Wait for notification or timeout (check every second)
                log.debug("Waiting up to {}ms for initialization to complete...", remainingTime);
                // The wait is capped at 1000 ms so the deadline is re-checked at least once per
                // second even if notifyAll never comes.
                wait(Math.min(remainingTime, 1000));
            } catch (InterruptedException ie) {
                // The interrupt status is restored before failing the validation.
                Thread.currentThread().interrupt();
                log.error("Interrupted while waiting for initialization");
                throw JWTValidationException.unavailablePrerequisiteForTokenValidation();
            }
        }

        // Initialization completed - check if it was successful
        if (this.stsAdapters != null && !this.stsAdapters.isEmpty()) {
            long waitedTime = System.currentTimeMillis() - startTime;
            log.info("Successfully waited {}ms for initialization. {} adapter(s) now available.",
                    waitedTime, this.stsAdapters.size());
            return;
        }

        // Initialization completed but failed
        long waitedTime = System.currentTimeMillis() - startTime;
        log.error("Initialization completed after {}ms but no adapters available. Identity service may be unavailable.",
                waitedTime);
        throw JWTValidationException.unavailablePrerequisiteForTokenValidation();
    }

    /**
     * Reloads trusted issuers from IMDS and rebuilds adapters when validation hits an unknown issuer
     * or an STSAdapter with null OIDC provider metadata.
     * Synchronized to ensure only one thread reloads at a time.
     */
    private synchronized void reloadStsAdapters() throws JWTValidationException {
        log.info("Reloading trusted issuers from IMDS due to unknown issuer or null metadata");
        // Passing true makes a failed IMDS load surface as an exception. An empty result still
        // keeps the current map without throwing, so callers re-check the issuer afterwards.
        loadAndBuildAdapters(true);
    }

    @Override
    public JWTClaimsSet validateToken(String authenticationToken, Set<String> rolesToMatch) throws JWTValidationException {

        // Check if STS adapters are initialized, if not, attempt lazy initialization with retry
        if (this.stsAdapters == null || this.stsAdapters.isEmpty()) {
            // This is only reached while no adapters exist. It either returns with a non-empty map
            // or throws.
            performLazyInitialization();
        }

        // Parse JWT Token
        SignedJWT signedJWT;
        try {
            // This only parses the token; no signature is checked at this point.
            signedJWT = SignedJWT.parse(authenticationToken);
            log.debug("Successfully extracted signedJWT from token");
        } catch (ParseException e) {
            log.error("Failed to parse JWT token - invalid format");
            throw JWTValidationException.jwtParseFailure();
        }

        // Extract issuer from JWT claims
        String issuer;
        try {
            JWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();
            // The issuer is read before any signature check. It only selects which adapter's keys
            // and metadata are used.
            issuer = claimsSet.getIssuer();
            log.debug("Extracted issuer from JWT token: '{}'", issuer);
        } catch (ParseException e) {
            log.error("Failure in parsing Claims from Signed JWT .Could not extract issuer. Details: {}.", e.getMessage());
            throw JWTValidationException.jwtClaimParseFailure();
        }

        if (StringUtils.isBlank(issuer)) {
            log.error("JWT token does not contain a valid issuer claim");
            throw JWTValidationException.invalidIssuer();
        }

        // Check if issuer is in trusted issuers; if not, reload from IMDS and re-check
        if (!stsAdapters.containsKey(issuer)) {
            // Every token whose issuer is unknown triggers a full IMDS reload, and the reload
            // serializes on this object's monitor.
            log.warn("JWT Issuer '{}' not found in current trusted issuers: {}. Attempting reload from IMDS.",
                    issuer, stsAdapters.keySet());
            reloadStsAdapters();
            // The field is re-read here, so the map published by the reload is the one checked.
            if (!stsAdapters.containsKey(issuer)) {
                log.error("JWT Issuer '{}' still not found after reloading trusted issuers. Available issuers: {}",
                        issuer, stsAdapters.keySet());
                throw JWTValidationException.invalidIssuer();
            }
            log.info("Successfully found issuer '{}' after reloading trusted issuers", issuer);
        }

        log.debug("Found STSAdapter for issuer: '{}'", issuer);
        STSAdapter stsAdapter = this.stsAdapters.get(issuer);

        // If OIDC provider metadata is null, attempt reload from IMDS
        if (stsAdapter.getOidcProviderMetadata() == null) {
            log.warn("STSAdapter for issuer '{}' exists but OIDC provider metadata is null. " +
                    "This indicates the adapter was partially initialized. Attempting reload from IMDS.", issuer);
            reloadStsAdapters();
            // The adapter is fetched again because a successful reload publishes new adapter
            // instances. The old reference would still have null metadata. If the reload kept the
            // old map, the same adapter comes back and fails the check.
            stsAdapter = this.stsAdapters.get(issuer);
            if (stsAdapter == null || stsAdapter.getOidcProviderMetadata() == null) {
                log.error("STSAdapter for issuer '{}' still has null metadata after reload. Identity service may not be accessible.", issuer);
                throw JWTValidationException.unavailablePrerequisiteForTokenValidation();
            }
            log.info("Successfully reloaded metadata for issuer '{}'", issuer);
        }

        // Key refresh counting starts at 0 for every token.
        return validateTokenWithRetry(stsAdapter, signedJWT, rolesToMatch, 0);

    }

    /**
     * Refreshes the public keys up to five times. Otherwise throws exception Matching key id not found in public keys.
     */
    private JWTClaimsSet validateTokenWithRetry(final STSAdapter stsAdapter,
                                                final SignedJWT signedJWT,
                                                final Set<String> rolesToMatch,
                                                final int retryCount)
            throws JWTValidationException {

        // Validate STSAdapter has OIDC provider metadata before validating token
        if (stsAdapter.getOidcProviderMetadata() == null) {
            log.error("STSAdapter OIDC provider metadata is null. Cannot validate token.");
            throw JWTValidationException.unavailablePrerequisiteForTokenValidation();
        }

        // get the JWT header
        JWSHeader header = signedJWT.getHeader();

        if (header == null) {
            log.error("Authorization Header missing in Token");
            throw JWTValidationException.missingHeaderInToken();
        }

        String keyId = header.getKeyID();
        log.debug("JWT keyID present in header: {}", keyId != null);
        log.debug("Keys available in STS adapter: {} key(s)",
                stsAdapter.getPublicKeysSet() != null ? stsAdapter.getPublicKeysSet().size() : 0);

        // A blank kid is rejected before any refresh, so such tokens never cause a JWKS fetch.
        if (StringUtils.isBlank(keyId)) {
            log.error("Missing Key ID in Token header");
            throw JWTValidationException.missingKeyIDInTokenHeader();
        }

        JWSAlgorithm jwsAlgorithm = header.getAlgorithm();

        if (jwsAlgorithm == null) {
            log.error("Missing algorithm in Token header");
            throw JWTValidationException.missingAlgorithmInTokenHeader();
        }


        // refresh the public keys set if it is not initialized yet, lacks the key id,
        // or no supported algorithms are known
        if (stsAdapter.getPublicKeysSet() == null ||
                stsAdapter.getPublicKeysSet().getKeyByKeyId(keyId) == null ||
                stsAdapter.getSupportedJWSAlgorithms().size() == 0) {

            //refreshes the public keys from JWKS
            if (retryCount <= MAX_RETRY_COUNT) {
                // The key set is refreshed from the JWKS URI when it is absent, lacks this kid, or
                // yields no algorithms. The method then recurses with retryCount + 1, so a token
                // with an unknown kid costs up to five fetches before failing.
                stsAdapter.loadPublicKeysSetAndExpectedAlgFromJwksURI(stsAdapter.getOidcProviderMetadata().getJwkSetURI());
            } else {
                if (stsAdapter.getPublicKeysSet() == null) {
                    log.error("Public key set in STS adapter is null");
                    // Key ids are passed as "[REDACTED]" so that no key identifier ends up in the
                    // error. Both branches throw the same exception and differ only in the log
                    // line.
                    throw JWTValidationException.matchingKeyIDNotFoundInPublicKeys("[REDACTED]", "[REDACTED]");
                } else {
                    log.error("Key ID for JWT not found in the public keys set in STS adapter");
                    throw JWTValidationException.matchingKeyIDNotFoundInPublicKeys("[REDACTED]", "[REDACTED]");
                }
            }

            return validateTokenWithRetry(stsAdapter, signedJWT, rolesToMatch, retryCount + 1);

        } else {
            // The header algorithm must be one that the issuer's JWKS advertised. This is checked
            // only after the key for the kid has been found.
            if (!stsAdapter.getSupportedJWSAlgorithms().contains(jwsAlgorithm)) {
                log.error("Unsupported algorithm in token header");
                throw JWTValidationException.unsupportedAlgorithmInTokenHeader("[REDACTED]");
            }
            // The expected issuer comes from the OIDC provider metadata, not from the token's
            // 'iss' claim.
            return JWTValidator.validateToken(stsAdapter.getOidcProviderMetadata().getIssuer().getValue(), signedJWT,
                    stsAdapter.getPublicKeysSet().getKeyByKeyId(keyId), rolesToMatch,
                    stsAdapter.getSupportedJWSAlgorithms());
        }
    }
}
