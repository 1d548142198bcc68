package com.elberen.vcf.trust.authzn.service.provider;

import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.ServiceAccount;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/**
 * Abstract base class for token providers providing common functionality.
 * 
 * This base class provides:
 * - Common credential management (loaded from the target service account)
 * - Common configuration (protocol, fqdn)
 * - Shared utility methods for HTTP communication and token conversion
 * 
 * SSL retrust is handled by TokenManager to provide a single integration point.
 * Individual token providers should not implement retrust logic.
 * 
 * Each concrete implementation handles provider-specific authentication logic.
 */
@Slf4j
public abstract class BaseTokenProvider implements TokenProvider {
    
    /**
     * These fields are shared by every subclass. username and password are not final because
     * setCredentials overwrites them.
     */
    protected final RestClient restClient;
    protected final String protocol;
    protected final String fqdn;
    protected AuthComponentType targetComponentType;
    protected String username;
    protected String password;
    protected final ObjectMapper objectMapper;
    protected final AuthznTrustService authznTrustService;
    
    /**
     * Creates a new BaseTokenProvider with the specified configuration.
     * 
     * @param restClient the configured RestClient for HTTP communication
     * @param protocol the protocol scheme (http or https)
     * @param fqdn the fully qualified domain name of the target system
     * @param username the username for authentication (null for token-based providers)
     * @param password the password for authentication (null for token-based providers)
     */
    public BaseTokenProvider(RestClient restClient, String protocol, String fqdn,
                             String username, String password, AuthComponentType targetComponentType, AuthznTrustService authznTrustService) {
        this.restClient = restClient;
        this.protocol = protocol;
        this.fqdn = fqdn;
        this.username = username;
        this.password = password;
        this.targetComponentType = targetComponentType;
        this.objectMapper = new ObjectMapper();
        this.authznTrustService = authznTrustService;

        // Log configuration
        String principalInfo = username != null ? ", principal: " + username : " (no credentials)";
        // The username is logged but the password never is.
        log.debug("Created {} for {}://{}{}",
                this.getClass().getSimpleName(), protocol, fqdn, principalInfo);
    }

    /**
     * Loads the target service account's client id and secret into the username and password.
     */
    public void setCredentials() {
        log.debug("Fetching Target service account");
        ServiceAccount serviceAccount = fetchServiceAccount(authznTrustService, targetComponentType);
        // This replaces any credentials passed to the constructor with the target service
        // account's client id and secret.
        this.username = serviceAccount.getClientId();
        this.password = serviceAccount.getClientSecret();
    }

    /**
     * Fetches the service account for the given target component type and scope of "".
     *
     * @param authznTrustService the auth service to use for fetching service accounts
     * @param targetComponentType the target component type
     * @return the ServiceAccount
     *
     * @throws IllegalStateException if no service accounts are found
     */
    public static ServiceAccount fetchServiceAccount(
            AuthznTrustService authznTrustService,
            AuthComponentType targetComponentType) {

        // An empty scope is passed. The method expects a non-null list and treats an empty one as
        // missing configuration.
        List<ServiceAccount> serviceAccounts = authznTrustService.fetchServiceAccount(targetComponentType, "");
        if (serviceAccounts.isEmpty()) {
            throw new IllegalStateException(
                    "No service accounts found . Please ensure a service account is configured for target  "
                            + targetComponentType.toString());
        }

        if (serviceAccounts.size() > 1) {
            log.warn("Multiple service accounts found for {} using the first one: {}",
                    targetComponentType.toString(), serviceAccounts.get(0).getClientName());
        }

        // With several matches, the first in the returned order wins. Which one that is depends on
        // the service's ordering.
        return serviceAccounts.get(0);
    }
    
    /**
     * Builds the complete URL for the authentication endpoint.
     * 
     * @param path the API path (e.g., "/api/auth/login")
     * @return the complete URL
     */
    protected String buildUrl(String path) {
        return String.format("%s://%s%s", protocol, fqdn, path);
    }
    
    /**
     * Sends an HTTP POST request with JSON body and returns the response.
     * 
     * <p>This is a common pattern used by most authentication providers.
     * 
     * @param url the target URL
     * @param requestBody the object to serialize as JSON request body
     * @return the response body as a string
     * @throws TokenProviderException if the request fails
     */
    protected String sendJsonPost(String url, Object requestBody) throws TokenProviderException {
        try {
            log.debug("Sending JSON POST to authentication endpoint");
            
            String response = restClient.post()
                    .uri(url)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(requestBody)
                    .retrieve()
                    .body(String.class);
            
            // A whitespace-only body counts as empty.
            if (response == null || response.trim().isEmpty()) {
                throw new TokenProviderException("Empty response from authentication endpoint");
            }
            
            return response;
            
        } catch (RestClientException e) {
            log.error("HTTP error during authentication request: {}", e.getMessage(), e);
            // The cause is kept so TokenManager can walk the chain and spot SSL failures.
            // RestClient reports these as a RestClientException with an SSLException cause.
            throw new TokenProviderException("HTTP error during authentication: " + e.getMessage(), e);
        }
    }
    
    /**
     * Parses an authentication response to extract token and expiry.
     * 
     * <p>This is a common pattern for JSON-based authentication responses.
     * 
     * @param responseBody the JSON response body
     * @param tokenField the field name containing the token
     * @param expiresField the field name containing the expiry time
     * @return the parsed Token object
     * @throws TokenProviderException if parsing fails or required fields are missing
     */
    protected Token parseToken(String responseBody, String tokenField, String expiresField)
            throws TokenProviderException {

        try {
            JsonNode root = objectMapper.readTree(responseBody);

            if (!root.has(tokenField)) {
                throw new TokenProviderException(
                    "Authentication response missing required field: " + tokenField);
            }
            if (!root.has(expiresField)) {
                throw new TokenProviderException(
                    "Authentication response missing required field: " + expiresField);
            }

            String token = root.get(tokenField).asText();
            // The value is read as a lifetime relative to now, not an absolute time. For example,
            // 3600000 means one hour from now. A non-numeric value reads as 0 and is rejected
            // below.
            long expiresInMillis = root.get(expiresField).asLong();

            if (StringUtils.isEmpty(token)) {
                throw new TokenProviderException("Authentication response contains empty token value");
            }
            if (expiresInMillis <= 0) {
                throw new TokenProviderException("Authentication response contains invalid expiry time: " + expiresInMillis);
            }

            return new Token(token, Instant.now().plusMillis(expiresInMillis));

        } catch (JsonProcessingException e) {
            log.error("Failed to parse authentication response: {}", e.getMessage(), e);
            throw new TokenProviderException(
                "Failed to parse authentication response: " + e.getMessage(), e);
        }
    }

    /**
     * Converts a SignedJWT to a Token object.
     * Extracts the JWT string value, expiration time, and creates a Token.
     *
     * @param signedJWT the signed JWT to convert
     * @return the Token object with JWT value and expiration
     * @throws TokenProviderException if token conversion fails
     */
    protected Token fromSignedJWT(SignedJWT signedJWT) throws TokenProviderException {
        try {
            // Extract token value
            String jwtString = signedJWT.serialize();
            
            // Extract expiration time
            Date expirationTime = signedJWT.getJWTClaimsSet().getExpirationTime();
            
            // A JWT without exp is rejected rather than given a default lifetime, because the
            // cache needs an expiry to decide reuse.
            if (expirationTime == null) {
                throw new TokenProviderException("JWT missing expiration time (exp claim)");
            }
            
            Instant expiresAt = expirationTime.toInstant();
            
            // Validate token
            if (StringUtils.isEmpty(jwtString)) {
                throw new TokenProviderException("JWT token value is empty");
            }
            
            return new Token(jwtString, expiresAt);
            
        } catch (ParseException e) {
            log.error("Failed to parse JWT claims: {}", e.getMessage(), e);
            throw new TokenProviderException("Failed to parse JWT claims: " + e.getMessage(), e);
        } catch (Exception e) {
            log.error("Unexpected error converting SignedJWT to Token: {}", e.getMessage(), e);
            throw new TokenProviderException("Failed to convert SignedJWT: " + e.getMessage(), e);
        }
    }
    
    /**
     * Converts OAuth2 Tokens to a Token object.
     * Extracts the access token value and lifetime.
     *
     * Hides the OAuth2 Nimbus (oauth2-oidc-sdk) implementation details from callers by
     * converting to the generic Token model.
     *
     * @param tokens the OAuth2 Tokens from Nimbus SDK
     * @return the Token object with access token value and expiration
     * @throws TokenProviderException if token conversion fails
     */
    protected Token fromOAuth2Tokens(Tokens tokens)
            throws TokenProviderException {

        try {
            if (tokens == null || tokens.getAccessToken() == null) {
                throw new TokenProviderException("OAuth2 tokens or access token is null");
            }

            String accessTokenValue = tokens.getAccessToken().getValue();
            // The Nimbus SDK reports 0 when the server sent no expires_in, so such responses are
            // rejected below.
            long expiresInSeconds = tokens.getAccessToken().getLifetime();

            if (accessTokenValue == null || accessTokenValue.trim().isEmpty()) {
                throw new TokenProviderException("Access token value is empty");
            }

            if (expiresInSeconds <= 0) {
                throw new TokenProviderException("Invalid token lifetime: " + expiresInSeconds);
            }

            // The lifetime is in seconds and counted from receipt. For example, 300 means five
            // minutes from now.
            Instant expiresAt = Instant.now().plusSeconds(expiresInSeconds);

            return new Token(accessTokenValue, expiresAt);

        } catch (Exception e) {
            log.error("Unexpected error converting OAuth2 Tokens to Token: {}", e.getMessage(), e);
            throw new TokenProviderException("Failed to convert OAuth2 Tokens: " + e.getMessage(), e);
        }
    }

    @Override
    public abstract Token getNewToken() throws TokenProviderException;
}
