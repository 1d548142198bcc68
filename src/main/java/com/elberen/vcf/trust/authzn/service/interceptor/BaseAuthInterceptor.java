package com.elberen.vcf.trust.authzn.service.interceptor;

import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.manager.TokenManager;
import com.elberen.vcf.trust.authzn.service.provider.TokenProvider;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * Base interceptor providing common functionality for authentication interceptors.
 * <p>
 * This abstract class holds the token retrieval logic shared by authentication
 * implementations, delegating to the TokenManager.
 * </p>
 * <p>
 * Subclasses should extend this class to implement specific authentication schemes.
 * </p>
 */
@Slf4j
public abstract class BaseAuthInterceptor {

    /**
     * All six values are fixed at construction, so every getToken call uses the same cache key,
     * provider and endpoint.
     */
    protected final TokenManager tokenManager;
    protected final String cacheKey;
    protected final TokenProvider tokenProvider;
    protected final IdentityProvider identityProvider;
    protected final String protocol;
    protected final String fqdn;

    public BaseAuthInterceptor(String cacheKey, TokenProvider tokenProvider, TokenManager tokenManager,
                              IdentityProvider identityProvider, String protocol, String fqdn) {
        this.cacheKey = cacheKey;
        this.tokenProvider = tokenProvider;
        this.tokenManager = tokenManager;
        this.identityProvider = identityProvider;
        this.protocol = protocol;
        this.fqdn = fqdn;
        log.debug("Created {} with cache key: {} (SSL retrust enabled for {}://{})", getClass().getSimpleName(), cacheKey, protocol, fqdn);
    }

    /**
     * Retrieves the current authentication token from the token manager.
     *
     * @return The authentication token
     * @throws IOException If token retrieval fails
     */
    protected Token getToken() throws IOException {
        try {
            // Every failure is turned into an IOException with the cause attached, so callers only
            // need to handle IOException.
            return tokenManager.getToken(cacheKey, tokenProvider, identityProvider, protocol, fqdn);
        } catch (TokenProviderException e) {
            // Provider failures are logged by message only; the stack trace stays on the wrapped
            // cause.
            log.error("Failed to obtain authentication token: {}", e.getMessage());
            throw new IOException("Failed to obtain authentication token: " + e.getMessage(), e);
        } catch (Exception e) {
            log.error("Unexpected error obtaining authentication token: {}", e.getMessage(), e);
            throw new IOException("Unexpected error obtaining authentication token: " + e.getMessage(), e);
        }
    }
}
