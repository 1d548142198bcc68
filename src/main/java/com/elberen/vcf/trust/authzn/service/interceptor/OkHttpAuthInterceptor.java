package com.elberen.vcf.trust.authzn.service.interceptor;

import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.manager.TokenManager;
import com.elberen.vcf.trust.authzn.service.provider.TokenProvider;

import java.io.IOException;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp interceptor for token-based authentication.
 * Retries once with a fresh token on 401 Unauthorized.
 */
@Slf4j
public class OkHttpAuthInterceptor extends BaseAuthInterceptor implements Interceptor {

    public OkHttpAuthInterceptor(String cacheKey, TokenProvider tokenProvider,
            TokenManager tokenManager, IdentityProvider identityProvider, String protocol, String fqdn) {
        super(cacheKey, tokenProvider, tokenManager, identityProvider, protocol, fqdn);
    }

    /**
     * Intercepts HTTP requests and adds authentication headers with automatic retry on 401.
     *
     * @param chain OkHttp interceptor chain
     * @return HTTP response
     * @throws IOException if authentication or request fails
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        // The original request is kept so the retry is built from it. header() replaces a
        // same-named header, so neither attempt carries stale auth values.
        Request originalRequest = chain.request();

        try {
            log.debug("Intercepting OkHttp request: {} {}", originalRequest.method(), originalRequest.url());

            // Get token and add headers to request
            Token token = getToken();
            Map<String, String> headers  = tokenProvider.formatHeaders(token);
            Request.Builder builder = originalRequest.newBuilder();
            headers.forEach(builder::header);
            Request authenticatedRequest = builder.build();

            // Proceed with the request
            Response response = chain.proceed(authenticatedRequest);

            // If 401 Unauthorized, invalidate token, get new one, and retry once
            if (response != null && response.code() == 401) {
                // There is at most one retry per call. The failed body is closed to release its
                // connection, and the entry under cacheKey is dropped before the token is fetched
                // again.
                log.warn("Received 401 Unauthorized for {} {}, invalidating token and retrying",
                    originalRequest.method(), originalRequest.url());

                // Close the failed response body to prevent resource leak
                response.close();

                // Invalidate cached token
                tokenManager.invalidate(cacheKey);

                // Get fresh token
                Token freshToken = getToken();
                headers = tokenProvider.formatHeaders(freshToken);
                builder = originalRequest.newBuilder();
                headers.forEach(builder::header);
                authenticatedRequest = builder.build();

                // Retry the request
                response = chain.proceed(authenticatedRequest);

                // A second 401 is only logged, and that response is returned to the caller as-is.
                if (response != null && response.code() == 401) {
                    log.error("Retry with fresh token still received 401 for {} {}",
                        originalRequest.method(), originalRequest.url());
                }
            }

            // This may be the retried response; the caller owns and must close its body.
            return response;

        } catch (IOException e) {
            log.error("Failed to authenticate OkHttp request {} {}: {}",
                    originalRequest.method(), originalRequest.url(), e.getMessage());
            // Only IOException is logged here. Runtime exceptions from getToken or formatHeaders
            // pass through without this log.
            throw e;
        }
    }
}
