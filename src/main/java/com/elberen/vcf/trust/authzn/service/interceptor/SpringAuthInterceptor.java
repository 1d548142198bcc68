package com.elberen.vcf.trust.authzn.service.interceptor;

import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.manager.TokenManager;
import com.elberen.vcf.trust.authzn.service.provider.TokenProvider;

import java.io.IOException;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Format-agnostic Spring HTTP client interceptor that adds authentication headers
 * to outgoing requests.
 * 
 * <p>This interceptor uses the infrastructure's {@link TokenManager} for token
 * fetching and caching, and a {@link TokenProvider} for formatting authentication
 * headers. This approach provides:
 * <ul>
 *   <li>Automatic token caching and expiry handling via TokenManager</li>
 *   <li>Format-agnostic design - supports any authentication scheme via TokenProvider</li>
 *   <li>Minimal code duplication - no auth-format-specific logic in interceptor</li>
 * </ul>
 */
@Slf4j
public class SpringAuthInterceptor extends BaseAuthInterceptor implements ClientHttpRequestInterceptor {

    /**
     * Constructs a new SpringAuthInterceptor.
     *
     * @param cacheKey the cache key for this endpoint (e.g., "opsnetworks-192.168.1.100")
     * @param tokenProvider the token provider for getting and formatting tokens
     * @param tokenManager the token manager for fetching (with SSL retrust) and caching tokens
     * @param identityProvider the identity provider type for certificate retrust
     * @param protocol the protocol used for certificate retrust (http/https)
     * @param fqdn the FQDN of the target endpoint for certificate retrust
     */
    public SpringAuthInterceptor(String cacheKey, TokenProvider tokenProvider,
                                 TokenManager tokenManager, IdentityProvider identityProvider,
                                 String protocol, String fqdn) {
        super(cacheKey, tokenProvider, tokenManager, identityProvider, protocol, fqdn);
    }
    
    /**
     * Adds the auth headers, sends the request, and on a 401 invalidates the cached token and
     * retries exactly once. Only the second response is returned, whatever its status.
     */
    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, 
                                       ClientHttpRequestExecution execution) throws IOException {
        try {
            log.debug("Intercepting request: {} {}", request.getMethod(), request.getURI());
            
            // Get token from TokenManager (handles caching, fetching, and SSL retrust)
            Token token = getToken();
            
            // Use TokenProvider to format headers (format-agnostic)
            Map<String, String> headers = tokenProvider.formatHeaders(token);
            
            // Add all headers to the request
            headers.forEach((name, value) -> request.getHeaders().set(name, value));
            
            // Execute the request (returns ClientHttpResponse synchronously)
            ClientHttpResponse response = execution.execute(request, body);
            
            // Check if token is invalid (401 Unauthorized)
            if (response != null && response.getStatusCode().value() == 401) {
                // The first response is closed and dropped here, so the caller only ever sees the
                // retried response.
                log.warn("Received 401 Unauthorized for {} {}, invalidating token and retrying",
                        request.getMethod(), request.getURI());
                
                // Close the response before retrying
                response.close();
                
                // Invalidate cached token
                tokenManager.invalidate(cacheKey);
                
                // Fetch new token and retry
                token = getToken();
                // This goes through the same cache path as the first call. After the invalidate it
                // fetches a new token unless another thread has already cached one under this key.
                headers = tokenProvider.formatHeaders(token);
                // set() replaces any existing value, so the header carrying the rejected token
                // does not remain next to the new one.
                headers.forEach((name, value) -> request.getHeaders().set(name, value));
                
                // Re-execute the request with the new token
                response = execution.execute(request, body);
                
                // A second 401 is only logged. The token is not invalidated again and no further
                // retry happens, so the next call reuses this cached token.
                if (response != null && response.getStatusCode().value() == 401) {
                    log.error("Retry with fresh token still received 401 for {} {}",
                            request.getMethod(), request.getURI());
                }
            }
            
            // This can be null if the execution returned null. The null checks above skip the
            // retry in that case.
            return response;
            
        } catch (IOException e) {
            // Only IOException is caught and logged here. Any other exception thrown by getToken
            // or formatHeaders passes through unlogged.
            log.error("Failed to authenticate request {} {}: {}",
                    request.getMethod(), request.getURI(), e.getMessage());
            
            throw e;
        }
    }
}
