package com.elberen.vcf.trust.authzn.service.interceptor;

import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.manager.TokenManager;
import com.elberen.vcf.trust.authzn.service.provider.TokenProvider;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Spring interceptor for VRNI. It splits the cached token into a Cookie header and an
 * x-vrni-csrf-token header, and retries once on 401.
 */
@Slf4j
public class OpsNetworksAuthInterceptor extends BaseAuthInterceptor implements ClientHttpRequestInterceptor {
    private static final String COOKIE_HEADER = "Cookie";
    private static final String CSRF_TOKEN_HEADER = "x-vrni-csrf-token";

    public OpsNetworksAuthInterceptor(String cacheKey, TokenProvider tokenProvider,
            TokenManager tokenManager, IdentityProvider identityProvider, String protocol, String fqdn) {
        super(cacheKey, tokenProvider, tokenManager, identityProvider, protocol, fqdn);
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
        throws IOException {
        try {
            log.debug("Intercepting request for OpsNetworks: {} {}", request.getMethod(), request.getURI());

            // Get token and apply to request
            Token token = getToken();
            // A malformed token throws IOException, which the catch below logs and rethrows like a
            // transport failure.
            applyOpsNetworksToken(request, token);

            ClientHttpResponse response = execution.execute(request, body);

            // If 401 Unauthorized, invalidate token, get new one, and retry once
            if (response != null && response.getStatusCode().value() == 401) {
                log.warn("Received 401 Unauthorized for OpsNetworks {} {}, invalidating token and retrying",
                    request.getMethod(), request.getURI());

                // Close the failed response body to prevent resource leak
                response.close();

                // Invalidate cached token
                tokenManager.invalidate(cacheKey);

                // Get fresh token and retry
                Token freshToken = getToken();
                applyOpsNetworksToken(request, freshToken);
                // The headers are set, not added, so the retry replaces both the cookie and the
                // CSRF value.
                response = execution.execute(request, body);

                if (response != null && response.getStatusCode().value() == 401) {
                    log.error("Retry with fresh OpsNetworks token still received 401 for {} {}",
                        request.getMethod(), request.getURI());
                }
            }

            return response;
        } catch (IOException e) {
            log.error("Failed to authenticate OpsNetworks request {} {}: {}",
                    request.getMethod(), request.getURI(), e.getMessage());
            throw e;
        }
    }

    /**
     * Parses the OpsNetworks token response and applies cookie and CSRF token to the request.
     * Token format: "COOKIE:<cookie-value>|CSRF:<csrf-token>"
     *
     * @param request The HTTP request to modify
     * @param token The token containing cookie and CSRF token
     * @throws IOException if token format is invalid
     */
    private void applyOpsNetworksToken(HttpRequest request, Token token) throws IOException {
        // Example: "COOKIE:abc|CSRF:xyz" splits into ["COOKIE:abc", "CSRF:xyz"], giving cookie
        // "abc" and CSRF "xyz". A "|" inside either value produces more than two parts and is
        // rejected.
        String[] parts = token.getValue().split("\\|");

        // "COOKIE:abc|" splits into a single part because trailing empty strings are dropped, so
        // it fails here rather than at the empty check.
        if (parts.length != 2 || !parts[0].startsWith("COOKIE:") || !parts[1].startsWith("CSRF:")) {
            throw new IOException("Invalid OpsNetworks token format. Expected: COOKIE:<value>|CSRF:<value>");
        }

        String cookieValue = parts[0].substring("COOKIE:".length());
        String csrfTokenValue = parts[1].substring("CSRF:".length());

        // "COOKIE:abc|CSRF:" passes the prefix checks but leaves an empty CSRF value, which is
        // caught here.
        if (cookieValue.isEmpty() || csrfTokenValue.isEmpty()) {
            throw new IOException("OpsNetworks token contains empty cookie or CSRF token");
        }

        // Apply cookie and CSRF token headers
        request.getHeaders().set(COOKIE_HEADER, cookieValue);
        request.getHeaders().set(CSRF_TOKEN_HEADER, csrfTokenValue);

        log.debug("Applied OpsNetworks authentication headers (Cookie + CSRF token)");
    }
}
