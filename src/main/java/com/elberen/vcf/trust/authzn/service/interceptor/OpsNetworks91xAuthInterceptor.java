/*
 * Spring client interceptor for the VRNI_91x provider. It puts the token value, unchanged, into
 * the Authorization header and sends the request. On a 401 it closes that response, invalidates
 * the token under cacheKey, obtains a new one through the inherited getToken and resends once. It
 * returns the second response even if that one is also a 401.
 */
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

@Slf4j
public class OpsNetworks91xAuthInterceptor extends BaseAuthInterceptor implements ClientHttpRequestInterceptor {

    public OpsNetworks91xAuthInterceptor(String cacheKey, TokenProvider tokenProvider,
            TokenManager tokenManager, IdentityProvider identityProvider, String protocol, String fqdn) {
        super(cacheKey, tokenProvider, tokenManager, identityProvider, protocol, fqdn);
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        try {
            log.debug("Intercepting request: {} {}", request.getMethod(), request.getURI());

            Token token = getToken();
            // set replaces any Authorization header already on the request, and no scheme prefix
            // is added; the header carries exactly token.getValue().
            request.getHeaders().set("Authorization", token.getValue());

            ClientHttpResponse response = execution.execute(request, body);

            // If 401 Unauthorized, invalidate token, get new one, and retry once
            if (response != null && response.getStatusCode().value() == 401) {
                log.warn("Received 401 Unauthorized for {} {}, invalidating token and retrying",
                    request.getMethod(), request.getURI());

                // Close the failed response body to prevent resource leak
                response.close();

                // Invalidate cached token
                tokenManager.invalidate(cacheKey);

                // Get fresh token and retry
                Token freshToken = getToken();
                request.getHeaders().set("Authorization", freshToken.getValue());
                // The same body array is resent, so the retry carries the original payload; there
                // is no further retry.
                response = execution.execute(request, body);

                if (response != null && response.getStatusCode().value() == 401) {
                    log.error("Retry with fresh token still received 401 for {} {}",
                        request.getMethod(), request.getURI());
                }
            }

            return response;
        } catch (IOException e) {
            // Only IOException is logged here and rethrown unchanged; other exceptions propagate
            // without this log.
            log.error("Failed to authenticate request {} {}: {}", request.getMethod(), request.getURI(), e.getMessage());
            throw e;
        }
    }
}
