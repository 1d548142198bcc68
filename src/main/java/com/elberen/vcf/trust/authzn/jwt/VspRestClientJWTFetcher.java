package com.elberen.vcf.trust.authzn.jwt;

import com.elberen.vcf.trust.authzn.exception.JWTFetchException;
import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.authzn.service.HttpClientConfigurator;
import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;
import com.elberen.vcf.trust.certstore.interceptor.SpringCertificateRetrustInterceptor;
import com.elberen.vcf.trust.certstore.service.CertificateBundleEndpointResolver;
import com.elberen.vcf.trust.certstore.service.spi.CertificateRetrustService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

/**
 * Utility class for fetching JWT tokens from VSP token endpoint using RestClient.
 * Uses RestClient with TrustStoreConfiguration for SSL support and automatic certificate retrust.
 */
@Slf4j
public final class VspRestClientJWTFetcher {

    /**
     * Shared mapper, used only for readTree and never reconfigured, so it is shared across
     * concurrent calls.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Fetches JWT tokens from the specified endpoint using client credentials.
     * Uses RestClient with SSL configuration and automatic certificate retrust on SSL handshake errors.
     *
     * @param clientId                    Client ID for authentication
     * @param clientSecret                Client secret for authentication
     * @param tokenEndpoint               The URL of the token endpoint
     * @param httpClientConfigurator      HTTP client configurator for SSL context setup
     * @param trustStoreConfiguration     SSL configuration with trust store
     * @param certificateRetrustService   Optional service for automatic certificate retrust
     * @param endpointResolver            Optional resolver for certificate endpoint URLs
     * @param maxRetries                  Maximum number of retrust retry attempts
     * @return Tokens object containing access and refresh tokens from the endpoint
     * @throws JWTFetchException if there is an error fetching or parsing the token
     */
    public static Tokens fetchJWT(
            String clientId,
            String clientSecret,
            String tokenEndpoint,
            HttpClientConfigurator httpClientConfigurator,
            TrustStoreConfiguration trustStoreConfiguration,
            CertificateRetrustService certificateRetrustService,
            CertificateBundleEndpointResolver endpointResolver,
            int maxRetries) throws JWTFetchException {

        log.debug("[VspRestClientJWTFetcher] Starting JWT fetch - endpoint: {}, clientId: {}, retrustAvailable: {}, maxRetries: {}",
                tokenEndpoint, clientId, certificateRetrustService != null && endpointResolver != null, maxRetries);

        // Every failure inside is caught below and rethrown as a new JWTFetchException, including
        // the ones thrown here on purpose, so callers only ever see the wrapper message.
        try {
            // Build RestClient with SSL configuration
            RestClient.Builder restClientBuilder = RestClient.builder();

            // Configure SSL context if available
            if (httpClientConfigurator != null && trustStoreConfiguration != null) {
                // SSL is applied by building a throwaway client, letting the configurator return a
                // configured one, and turning that back into a builder. The retrust interceptor is
                // then added on top of the SSL setup. If either dependency is null, the platform
                // default SSL settings are used.
                log.debug("[VspRestClientJWTFetcher] Configuring RestClient with TrustStoreConfiguration - endpoint: {}", tokenEndpoint);
                // Create temporary RestClient instance for SSL configuration
                RestClient tempClient = httpClientConfigurator.configureSsl(restClientBuilder.build());
                // Mutate to get a new builder with SSL configuration
                restClientBuilder = tempClient.mutate();
                log.debug("[VspRestClientJWTFetcher] SSL configuration applied successfully");
            } else {
                log.warn("[VspRestClientJWTFetcher] TrustStoreConfiguration not available, using default SSL configuration - endpoint: {} (configurator: {}, trustStore: {})",
                        tokenEndpoint, httpClientConfigurator != null, trustStoreConfiguration != null);
            }

            // Add certificate retrust interceptor if available
            if (certificateRetrustService != null && endpointResolver != null) {
                log.info("[VspRestClientJWTFetcher] Adding SpringCertificateRetrustInterceptor for automatic SSL error recovery - endpoint: {}, maxRetries: {}",
                        tokenEndpoint, maxRetries);
                // Retrust needs both the service and the resolver; maxRetries is passed through
                // unchecked.
                SpringCertificateRetrustInterceptor retrustInterceptor =
                        new SpringCertificateRetrustInterceptor(certificateRetrustService, endpointResolver, IdentityProvider.VSP_IS, maxRetries);
                restClientBuilder.requestInterceptor(retrustInterceptor);
                log.debug("[VspRestClientJWTFetcher] Retrust interceptor configured with {} max retries", maxRetries);
            } else {
                log.warn("[VspRestClientJWTFetcher] Certificate retrust NOT available - SSL errors will not be automatically recovered - endpoint: {} (retrustService: {}, endpointResolver: {})",
                        tokenEndpoint, certificateRetrustService != null, endpointResolver != null);
            }

            // Built only after both optional steps, so this client carries whichever SSL settings
            // and interceptor were added.
            RestClient restClient = restClientBuilder.build();
            log.debug("[VspRestClientJWTFetcher] RestClient built successfully");

            // Prepare form data for client_credentials grant
            MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
            // Client credentials go in the Basic Auth header, so the form carries only the grant
            // type.
            formData.add("grant_type", "client_credentials");

            log.debug("[VspRestClientJWTFetcher] Prepared client_credentials grant form data: {}", formData);
            log.debug("[VspRestClientJWTFetcher] Sending POST request to token endpoint: {}", tokenEndpoint);

            // Make POST request to token endpoint
            ResponseEntity<String> response = restClient.post()
                    .uri(tokenEndpoint)
                    .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                    .headers(headers -> {
                        // Set Basic Auth header
                        headers.setBasicAuth(clientId, clientSecret);
                        log.debug("[VspRestClientJWTFetcher] Set Basic Auth header for clientId: {}", clientId);
                    })
                    .body(formData)
                    .retrieve()
                    .toEntity(String.class);

            log.debug("[VspRestClientJWTFetcher] Received response - status: {}, hasBody: {}",
                    response.getStatusCode(), response.getBody() != null);

            // Only exactly 200 counts as success; any other status, such as 201 or 204, is treated
            // as a failure.
            if (response.getStatusCode() != HttpStatus.OK) {
                log.error("[VspRestClientJWTFetcher] Token fetch failed with non-OK status - endpoint: {}, statusCode: {}, responseBody: {}",
                        tokenEndpoint, response.getStatusCode().value(), response.getBody());
                throw new JWTFetchException(String.format("Couldn't fetch auth token from %s: Status code: %s",
                        tokenEndpoint, response.getStatusCode().value()));
            }

            String responseBody = response.getBody();
            // Null or empty bodies are rejected here, so the parser is never handed an empty
            // document.
            if (responseBody == null || responseBody.isEmpty()) {
                log.error("[VspRestClientJWTFetcher] Empty response body from token endpoint: {}", tokenEndpoint);
                throw new JWTFetchException("Empty response body from token endpoint");
            }

            log.debug("[VspRestClientJWTFetcher] Parsing token response - bodyLength: {}", responseBody.length());
            Tokens tokens = parseTokenResponse(responseBody);

            log.info("[VspRestClientJWTFetcher] Successfully fetched JWT token using RestClient - endpoint: {}, hasRefreshToken: {}",
                    tokenEndpoint, tokens.getRefreshToken() != null);
            return tokens;

        } catch (Exception e) {
            log.error("[VspRestClientJWTFetcher] Failed to fetch JWT token - endpoint: {}, clientId: {}, error: {}",
                    tokenEndpoint, clientId, e.getMessage(), e);
            throw new JWTFetchException("Failed to fetch JWT token: " + e.getMessage());
        }
    }

    /**
     * Parses the token response JSON and creates a Nimbus Tokens object.
     *
     * @param responseBody The JSON response body
     * @return Tokens object with access token and refresh token (if present)
     * @throws JWTFetchException if parsing fails
     */
    private static Tokens parseTokenResponse(String responseBody) throws JWTFetchException {
        log.debug("[VspRestClientJWTFetcher] Parsing token response JSON");

        try {
            JsonNode jsonNode = OBJECT_MAPPER.readTree(responseBody);
            log.debug("[VspRestClientJWTFetcher] Successfully parsed JSON response");

            // path() on an absent field returns a missing node whose text is "", so a missing
            // access_token is caught by the isEmpty check.
            String accessToken = jsonNode.path("access_token").asText();
            if (accessToken == null || accessToken.isEmpty()) {
                log.error("[VspRestClientJWTFetcher] Missing access_token in response - responseBody: {}", responseBody);
                throw new JWTFetchException("Missing access_token in response");
            }
            log.debug("[VspRestClientJWTFetcher] Extracted access_token - tokenLength: {}", accessToken.length());

            // Extract expires_in (token lifetime in seconds)
            long expiresIn = 0;
            // Absent or JSON-null expires_in leaves the lifetime at 0. asLong turns "3600" into
            // 3600 and a non-numeric string into 0.
            if (jsonNode.has("expires_in") && !jsonNode.path("expires_in").isNull()) {
                expiresIn = jsonNode.path("expires_in").asLong();
                log.debug("[VspRestClientJWTFetcher] Extracted expires_in: {} seconds", expiresIn);
            } else {
                // If no expires_in is provided, use 0 (will fail validation)
                log.warn("[VspRestClientJWTFetcher] No expires_in in response, defaulting to 0 (will fail validation)");
            }

            String refreshToken = null;
            // Absent or JSON-null refresh_token yields an access-only result; an empty string is
            // dropped as well when the Tokens are built.
            if (jsonNode.has("refresh_token") && !jsonNode.path("refresh_token").isNull()) {
                refreshToken = jsonNode.path("refresh_token").asText();
                log.debug("[VspRestClientJWTFetcher] Extracted refresh_token - tokenLength: {}", refreshToken.length());
            } else {
                log.debug("[VspRestClientJWTFetcher] No refresh_token in response (expected for client credentials)");
            }

            // Create BearerAccessToken (Nimbus expects tokenValue, lifetime in seconds, scope)
            BearerAccessToken bearerToken = new BearerAccessToken(accessToken, expiresIn, null);
            log.debug("[VspRestClientJWTFetcher] Created BearerAccessToken with lifetime: {} seconds", expiresIn);

            // Create RefreshToken if present
            if (refreshToken != null && !refreshToken.isEmpty()) {
                RefreshToken nimbusRefreshToken = new RefreshToken(refreshToken);
                log.debug("[VspRestClientJWTFetcher] Created Tokens with both access and refresh tokens");
                return new Tokens(bearerToken, nimbusRefreshToken);
            } else {
                log.debug("[VspRestClientJWTFetcher] Created Tokens with access token only");
                return new Tokens(bearerToken, null);
            }

        } catch (Exception e) {
            // The body may carry tokens, so only its length is logged
            log.error("[VspRestClientJWTFetcher] Failed to parse token response - error: {}, responseBodyLength: {}",
                    e.getMessage(), responseBody == null ? 0 : responseBody.length(), e);
            // Rewrapped again by fetchJWT's catch, e.g. "Failed to fetch JWT token: Failed to
            // parse token response: <cause>".
            throw new JWTFetchException("Failed to parse token response: " + e.getMessage());
        }
    }
}
