package com.elberen.vcf.trust.authzn.service.manager;

import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.provider.TokenProvider;
import com.elberen.vcf.trust.certstore.service.CertificateBundleEndpointResolver;
import com.elberen.vcf.trust.certstore.service.spi.CertificateRetrustService;

import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * Token Manager - Client-side token fetching, caching, and SSL retrust orchestration.
 * 
 * <p>For e.g. takes get-new-token request from the token provider and does any SSL retrust (if required) and token fetch attempt.
 * Retries with SSL retrust if a SSL error occurs during token acquisition. Caches tokens and invalidates them based on TTL.
 * 
 * <p><b>Usage Pattern:</b>
 * All token fetching should go through this manager, not directly through TokenProvider.
 * The manager handles:
 * <ul>
 *   <li>SSL error detection during token acquisition</li>
 *   <li>Certificate retrust via CertificateRetrustService</li>
 *   <li>Double-checked locking for thread-safe access</li>
 * </ul>
 */
@Slf4j
@Component
public class TokenManager {
    
    /**
     * Holds one token per cache key. An entry is replaced only after it expires or after
     * invalidate, and a failed fetch leaves the previous entry in place.
     */
    private final ConcurrentHashMap<String, Token> cache = new ConcurrentHashMap<>();
    /**
     * attemptNumber starts at 1, and a retrust is allowed while attemptNumber <= MAX_RETRIES. With
     * 2 this gives at most two retrusts and three fetch attempts.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * Retrust needs both this service and the endpoint resolver. If either is null, retrust is
     * disabled and SSL errors are rethrown.
     */
    @Nullable
    private final CertificateRetrustService certificateRetrustService;
    @Nullable
    private final CertificateBundleEndpointResolver endpointResolver;

    /**
     * Constructs TokenManager with optional SSL retrust support.
     *
     * @param certificateRetrustService service for retrusting certificates (may be null)
     * @param endpointResolver resolver for building certificate endpoints (may be null)
     */
    @Autowired
    public TokenManager(
            @Autowired(required = false) @Nullable CertificateRetrustService certificateRetrustService,
            @Autowired(required = false) @Nullable CertificateBundleEndpointResolver endpointResolver) {
        this.certificateRetrustService = certificateRetrustService;
        this.endpointResolver = endpointResolver;
        
        if (certificateRetrustService != null && endpointResolver != null) {
            log.info("TokenManager initialized with SSL retrust enabled");
        } else {
            log.info("TokenManager initialized without SSL retrust (CertificateRetrustService={}, EndpointResolver={})",
                    certificateRetrustService != null ? "available" : "not available",
                    endpointResolver != null ? "available" : "not available");
        }
    }

    /**
     * Gets a valid cached token or fetches a new one.
     * 
     * @param cacheKey unique key for caching this token
     * @param provider the token provider to fetch new tokens
     * @param identityProvider the identity provider type for certificate retrust
     * @param protocol the protocol used for certificate retrust (http/https)
     * @param fqdn the FQDN of the target endpoint for certificate retrust
     * @return a valid token
     * @throws TokenProviderException if token cannot be obtained
     * @throws IllegalArgumentException if protocol or fqdn is null
     */
    public Token getToken(String cacheKey, TokenProvider provider, IdentityProvider identityProvider,
                          String protocol, String fqdn) throws TokenProviderException {
        
        // Validate parameters
        if (protocol == null || fqdn == null) {
            // This check runs before the cache lookup, so even a cached hit requires a non-null
            // protocol and fqdn.
            throw new IllegalArgumentException(
                String.format("Protocol and fqdn must not be null (protocol=%s, fqdn=%s)", protocol, fqdn));
        }
        
        // Check cache first (fast path)
        Token token = cache.get(cacheKey);
        // This lock-free read is valid because ConcurrentHashMap get is thread-safe. Expired
        // entries fall through to the locked path.
        if (token != null && !token.isExpired()) {
            log.debug("Using cached token");
            return token;
        }
        
        // Double-checked locking to avoid multiple threads fetching token concurrently
        synchronized (this) {
            // Check again inside synchronized block (another thread might have fetched it)
            token = cache.get(cacheKey);
            // Another thread may have stored a fresh token while this one waited for the lock.
            if (token != null && !token.isExpired()) {
                return token;
            }
            
            // The lock is this instance, so fetches for different cache keys also wait on each
            // other, including during a retrust.
            log.info("Fetching new authentication token");
            
            // Fetch with SSL retrust (with retry support)
            token = fetchTokenWithSslRetrust(provider, identityProvider, protocol, fqdn, 1);
            
            // Only reached on success. An exception from the fetch skips the put and leaves any
            // expired entry to be retried on the next call.
            cache.put(cacheKey, token);
            return token;
        }
    }
    
    /**
     * Fetches a token with SSL certificate retrust support and retry logic.
     * If SSL errors occur, it will attempt to retrust the certificate and retry.
     * 
     * @param provider the token provider to use
     * @param identityProvider the identity provider type for certificate retrust
     * @param protocol the protocol used for the request (http or https)
     * @param fqdn the hostname or IP address of the target system
     * @param attemptNumber the current attempt number (1-based)
     * @return the fetched token
     * @throws TokenProviderException if token cannot be obtained after all retries
     */
    private Token fetchTokenWithSslRetrust(TokenProvider provider, IdentityProvider identityProvider,
                                                 String protocol, String fqdn, int attemptNumber) throws TokenProviderException {
        
        try {
            return provider.getNewToken();
        } catch (TokenProviderException e) {
            
            // Errors that are not SSL errors are never retried here. For example, a 401 from the
            // login endpoint is rethrown at once.
            if (!isSslError(e)) {
                throw e;
            }
            
            if (certificateRetrustService == null || endpointResolver == null) {
                log.warn("SSL error occurred but retrust is not available (CertificateRetrustService={}): {}", 
                        certificateRetrustService != null ? "available" : "not available", e.getMessage());
                throw e;
            }
            
            // Only HTTPS connections can use SSL
            if (!"https".equalsIgnoreCase(protocol)) {
                log.warn("SSL error on non-HTTPS connection, cannot retrust {}", e);
                throw e;
            }
            
            // Check if we've exceeded max retries
            if (attemptNumber > MAX_RETRIES) {
                // Reached on the third SSL failure, after attempts 1 and 2 have each retrusted
                // once. The last fetch's exception is rethrown.
                log.error("SSL retrust max retries ({}) exceeded for {}", MAX_RETRIES, identityProvider);
                throw e;
            }
            
            log.warn("SSL error (attempt {}/{}): {}", attemptNumber, MAX_RETRIES, e.getMessage());
            
            // Resolve endpoint for retrust
            String endpoint = resolveRetrustEndpoint(identityProvider, protocol, fqdn);
            
            if (endpoint == null) {
                log.error("Could not resolve certificate endpoint for {}://{}", protocol, fqdn);
                throw e;
            }
            
            // Attempt to retrust the certificate
            log.info("Attempting certificate re-trust for: {}", endpoint);
            // Non-null here, because the check above rethrows when either dependency is missing.
            boolean retrusted = certificateRetrustService.retrustWithTheServer(endpoint);
            
            if (!retrusted) {
                log.error("Certificate re-trust failed {}", e);
                throw e;
            }
            
            log.info("Certificate re-trust successful, retrying token fetch");
            
            // Retry with the incremented attempt number
            return fetchTokenWithSslRetrust(provider, identityProvider, protocol, fqdn, attemptNumber + 1);
        }
    }
    
    /**
     * Resolves the certificate endpoint URL for certificate retrust.
     * 
     * @param identityProvider the identity provider type
     * @param protocol the protocol (http or https)
     * @param fqdn the hostname or IP address
     * @return the endpoint URL, or null if resolution fails
     */
    @Nullable
    private String resolveRetrustEndpoint(IdentityProvider identityProvider, String protocol, String fqdn) {
        try {
            // Build a URI for the endpoint resolver
            URI uri = new URI(protocol, null, fqdn, -1, "/", null, null);
            // endpointResolver is non-null here, because this method is only reached after the
            // null check in the fetch path.
            return endpointResolver.resolve(identityProvider, uri);
        } catch (Exception e) {
            // Any failure, including a URISyntaxException from a malformed fqdn, becomes null, and
            // the caller rethrows the original SSL error.
            log.error("Failed to resolve certificate endpoint: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Detects SSL/TLS/certificate-related errors by examining the exception chain.
     * Checks both exception types and message content for SSL error indicators.
     * 
     * @param e the exception to check
     * @return true if the exception indicates an SSL error, false otherwise
     */
    private boolean isSslError(TokenProviderException e) {
        // Check the exception message first
        String message = e.getMessage();
        // The top-level message is checked before the cause chain, so a provider can flag an SSL
        // error through its message alone.
        if (message != null && containsSslErrorIndicator(message)) {
            return true;
        }
        
        // Walk the entire exception chain
        Throwable cause = e.getCause();
        while (cause != null) {
            // Check standard SSL exception types
            if (cause instanceof SSLHandshakeException || cause instanceof SSLException) {
                return true;
            }
            
            // Check for BouncyCastle exception types (common in TLS implementations)
            String className = cause.getClass().getName();
            // These are matched by class name, so BouncyCastle does not need to be on the
            // classpath for this check to compile or run.
            if (className.contains("bouncycastle.tls.TlsFatalAlert") ||
                className.contains("bouncycastle.tls.TlsException")) {
                return true;
            }
            
            // Check certificate-related exceptions
            if (cause instanceof CertificateException ||
                cause instanceof CertPathBuilderException ||
                cause instanceof CertPathValidatorException) {
                return true;
            }
            
            // Check message content for SSL error indicators
            String causeMessage = cause.getMessage();
            if (causeMessage != null && containsSslErrorIndicator(causeMessage)) {
                return true;
            }
            
            cause = cause.getCause();
        }
        
        return false;
    }
    
    /**
     * Checks if a message contains SSL error indicators.
     * 
     * @param message the message to check
     * @return true if the message contains SSL error indicators
     */
    private boolean containsSslErrorIndicator(String message) {
        // The match is case-insensitive. Both alert names such as "bad_certificate" and phrases
        // such as "ssl handshake" count.
        String lowerMsg = message.toLowerCase();
        return lowerMsg.contains("certificate_unknown") ||
               lowerMsg.contains("sslhandshake") ||
               lowerMsg.contains("ssl handshake") ||
               lowerMsg.contains("tls handshake") ||
               lowerMsg.contains("certificate_expired") ||
               lowerMsg.contains("certificate_revoked") ||
               lowerMsg.contains("bad_certificate") ||
               lowerMsg.contains("unknown_ca");
    }

    /**
     * Invalidates a cached token.
     * Used when a 401 response indicates the token is invalid.
     * 
     * @param cacheKey the unique key for this token
     */
    public void invalidate(String cacheKey) {
        // remove returns null when no entry exists, so invalidating an absent key is a silent
        // no-op.
        if (cache.remove(cacheKey) != null) {
            log.info("Invalidated cached token");
        }
    }

    /**
     * Clears all cached tokens.
     */
    public void clear() {
        // The size is read before clear and is used only for the log message. Concurrent puts can
        // make it differ from what was removed.
        int size = cache.size();
        cache.clear();
        if (size > 0) {
            log.info("Cleared {} cached tokens", size);
        }
    }

    /**
     * Gets the number of cached tokens.
     * 
     * @return number of cached tokens
     */
    public int size() {
        return cache.size();
    }
    
    /**
     * Cleanup method called when the component is being destroyed.
     * Clears all cached tokens.
     */
    @PreDestroy
    public void shutdown() {
        if (cache.size() > 0) {
            log.info("Shutting down TokenManager, clearing {} token(s)", cache.size());
            clear();
        }
    }
}
