package com.elberen.vcf.trust.authzn.service.provider;

import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

/**
 * "91x and above" Token Provider for OpsNetworks 91x+.
 * 
 * <p>Authentication Flow:
 * <ol>
 *   <li>Authenticate: POST /api/ni/auth/token with username, password and domain info</li>
 *   <li>Response: JSON with token and optional expiry fields</li>
 *   <li>Subsequent requests: send the token as "NetworkInsight &lt;token&gt;" in the Authorization header</li>
 * </ol>
 * 
 * <p>Authentication Message Format:
 * <pre>
 *     POST /api/ni/auth/token
 *     Content-Type: application/json
 *
 *     {
 *         "domain": {
 *             "domain_type": "LOCAL"
 *         },
 *         "password": "password",
 *         "username": "username"
 *     }
 * </pre>
 * 
 * <p>Response Body (example):
 * <pre>
 * {
 *   "expiry": 1762846698299,
 *   "token": "&lt;token-value&gt;"
 * }
 * </pre>
 * 
 * <p>The response body contains the token and expiry:
 * <ul>
 *   <li>token: token string for NetworkInsight authentication</li>
 *   <li>expiry: Expiration timestamp in milliseconds (epoch time)</li>
 * </ul>
 * 
 * For NetworkInsight requests, the token is used in the Authorization header.
 */

@Slf4j
public class Ops91xNetworksProvider extends BaseTokenProvider {

    private static final String LOGIN_URL = "/api/ni/auth/token";
    
    private static final String TOKEN_FIELD = "token";
    
    private static final String EXPIRY_FIELD = "expiry";

    /**
     * Removing "%s" gives the prefix "NetworkInsight " with its trailing space. extractAuthHeaders
     * depends on that space.
     */
    public static final String NETWORK_INSIGHT_TOKEN_TEMPLATE = "NetworkInsight %s";
    
    /**
     * Default token TTL in seconds (1 hour).
     * Used when the authentication response doesn't include an expiry field.
     */
    private static final long DEFAULT_SESSION_TTL_SECONDS = 3600;
    
    /**
     * Creates a new Ops91xNetworksProvider.
     * 
     * @param restClient the configured RestClient for HTTP communication
     * @param protocol the protocol scheme (http or https)
     * @param fqdn the fully qualified domain name of the target system
     * @param username the username for authentication
     * @param password the password for authentication
     * @throws IllegalArgumentException if username or password is null or empty
     */
    public Ops91xNetworksProvider(RestClient restClient, String protocol, String fqdn,
                                  String username, String password,
                                  AuthComponentType targetComponentType,
                                  AuthznTrustService authznTrustService) {
        // The base constructor runs first, so it logs before these checks can reject the
        // arguments.
        super(restClient, protocol, fqdn, username, password, targetComponentType, authznTrustService);

        // Validate required credentials
        if (username == null || username.trim().isEmpty()) {
            // These constructor credentials must be present, but getNewToken replaces them with
            // the service account's before every login.
            throw new IllegalArgumentException("OpsNetworks provider requires username");
        }
        if (password == null || password.trim().isEmpty()) {
            throw new IllegalArgumentException("OpsNetworks provider requires password");
        }
    }
    
    /**
     * Authenticates with OpsNetworks and retrieves a session token.
     * 
     * <p>The flow is:
     * <ol>
     *   <li>Create JSON authentication request with username and password</li>
     *   <li>Send POST to /api/ni/auth/token</li>
     *   <li>Parse response to extract token and expiry</li>
     *   <li>Return Token object with token and expiration time</li>
     * </ol>
     * 
     * @return a valid authentication token with expiration
     * @throws TokenProviderException if authentication fails
     */
    @Override
    public Token getNewToken() throws TokenProviderException {
        // The service account is looked up on every fetch, so credential changes take effect on
        // the next token fetch. A missing account throws IllegalStateException, which the generic
        // catch below wraps.
        setCredentials();
        log.info("Fetching authentication from OpsNetworks 91x+ for user: {}", username);

        try {
            // Build authentication URL
            String url = buildUrl(LOGIN_URL);

            // Create authentication request matching the sample format
            Map<String, Object> authRequestBody = Map.of(
                    "username", username,
                    "password", password,
                    "domain", Map.of("domain_type", "LOCAL")
            );

            // Send authentication request
            ResponseEntity<JsonNode> response = restClient.post()
                    .uri(url)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(authRequestBody)
                    .retrieve()
                    .toEntity(JsonNode.class);

            // Validate response status
            if (!response.getStatusCode().is2xxSuccessful()) {
                // RestClient's default status handling already throws for 4xx and 5xx. This check
                // only catches other non-2xx codes.
                throw new TokenProviderException(
                        "OpsNetworks 91x+ authentication failed with status: " + response.getStatusCode());
            }

            // Parse response body as JsonNode
            JsonNode responseBody = response.getBody();
            if (responseBody == null) {
                throw new TokenProviderException("OpsNetworks 91x+ authentication response body is null");
            }

            // Extract token from response
            JsonNode tokenNode = responseBody.get(TOKEN_FIELD);
            // asText returns an empty string for object and array nodes, so a non-text token is
            // rejected along with a missing one.
            if (tokenNode == null || tokenNode.asText().isEmpty()) {
                throw new TokenProviderException(
                        "OpsNetworks 91x+ authentication response missing or empty '" + TOKEN_FIELD + "' field");
            }
            String rawToken = tokenNode.asText();

            // Format token with NetworkInsight prefix for consistent header formatting
            String formattedToken = NETWORK_INSIGHT_TOKEN_TEMPLATE.formatted(rawToken);

            // Extract expiration time
            JsonNode expiryNode = responseBody.get(EXPIRY_FIELD);
            Instant expiresAt;

            // Unlike parseToken, this expiry is an absolute epoch time in milliseconds, not a
            // lifetime. A JSON null is handled the same as an absent field.
            if (expiryNode != null && !expiryNode.isNull()) {
                // Expiry is in epoch milliseconds
                long expiryEpochMillis = expiryNode.asLong();
                expiresAt = Instant.ofEpochMilli(expiryEpochMillis);
                log.debug("OpsNetworks 91x+ token expires at: {}", expiresAt);
            } else {
                // If no expiry provided, set a default TTL
                expiresAt = Instant.now().plusSeconds(DEFAULT_SESSION_TTL_SECONDS);
                log.debug("No expiry field in OpsNetworks 91x+ response, using default TTL: {} seconds",
                        DEFAULT_SESSION_TTL_SECONDS);
            }

            Token token = new Token(formattedToken, expiresAt);
            log.info("Successfully obtained OpsNetworks 91x+ authentication token, expires at: {}", expiresAt);

            return token;

        } catch (TokenProviderException e) {
            // Re-throw TokenProviderException as-is
            log.error("Failed to obtain OpsNetworks 91x+ authentication: {}", e.getMessage());
            throw e;
        } catch (Exception e) {
            // Wrap unexpected exceptions
            log.error("Unexpected error obtaining OpsNetworks 91x+ authentication: {}", e.getMessage(), e);
            // The original exception is kept as the cause so TokenManager can find SSL errors in
            // the chain.
            throw new TokenProviderException(
                    "Failed to obtain OpsNetworks 91x+ authentication: " + e.getMessage(), e);
        }
    }
    
    /**
     * Extracts authentication headers from the token.
     * for OpsNetworks 91x+, uses the NetworkInsight token directly in the Authorization header.
     * 
     * @param token the authentication token
     * @return map containing the Authorization header
     * @throws IllegalArgumentException if token is null, empty or not in the NetworkInsight format
     */
    public static Map<String, String> extractAuthHeaders(Token token) {
        if (token == null || token.getValue() == null) {
            throw new IllegalArgumentException("Token cannot be null");
        }
        
        // The trimmed value is used both for the checks and for the header, so surrounding
        // whitespace is never sent.
        String tokenValue = token.getValue().trim();
        
        if (tokenValue.isEmpty()) {
            throw new IllegalArgumentException("Token value cannot be empty");
        }
        
        // Verify the token starts with NetworkInsight prefix
        if (!tokenValue.startsWith(NETWORK_INSIGHT_TOKEN_TEMPLATE.replace("%s", ""))) {
            // The match is case-sensitive and needs the space after "NetworkInsight". A bare token
            // without the prefix is rejected.
            throw new IllegalArgumentException(
                    "Invalid OpsNetworks 91x+ token format. Expected: 'NetworkInsight <token>', got: " + tokenValue);
        }
        
        // Extract the token part after the prefix
        String prefix = NETWORK_INSIGHT_TOKEN_TEMPLATE.replace("%s", "");
        String actualToken = tokenValue.substring(prefix.length()).trim();
        
        if (actualToken.isEmpty()) {
            throw new IllegalArgumentException("OpsNetworks 91x+ token contains empty token value");
        }
        
        // The full prefixed value is sent. For example, a stored "NetworkInsight abc" becomes
        // "Authorization: NetworkInsight abc".
        return Map.of("Authorization", tokenValue);
    }
}
