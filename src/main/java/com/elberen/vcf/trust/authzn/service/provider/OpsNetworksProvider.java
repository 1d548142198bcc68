package com.elberen.vcf.trust.authzn.service.provider;

import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

/**
 * Token Provider for Operations Networks (OPS) component.
 * This provider implements cookie-based authentication with CSRF protection.
 * Uses the /api/auth/login endpoint with username/password credentials.
 *
 * The session cookie and the CSRF token are both returned in the token value
 * so they can be included in subsequent API calls.
 */
@Slf4j
public class OpsNetworksProvider extends BaseTokenProvider {

	/**
	 * Passed to buildUrl; the same path is posted to on every getNewToken call.
	 */
	private static final String LOGIN_ENDPOINT = "/api/auth/login";
	private static final String SET_COOKIE_HEADER = "Set-Cookie";
	/**
	 * Matched with startsWith against the raw Set-Cookie header text, so the header must begin
	 * with this name to be picked.
	 */
	private static final String OPSNETWORKS_COOKIE_PREFIX = "VRNI-JSESSIONID";
	/**
	 * A Set-Cookie carrying this attribute tells the client to drop the cookie, so such headers
	 * are never chosen as the session cookie.
	 */
	private static final String COOKIE_MAX_AGE_HEADER = "Max-Age=0";

	/**
	 * Default session timeout estimate in seconds (25 minutes)
	 */
	private static final long DEFAULT_SESSION_TTL_SECONDS =  25 * 60;

	/**
	 * Create a new OPS provider instance.
	 *
	 * @param restClient        The RestClient for making HTTP requests
	 * @param protocol          The protocol to use (http or https)
	 * @param fqdn              The FQDN or IP address of the OPS appliance
	 * @param username          The username for authentication
	 * @param password          The password for authentication
	 * @param targetComponentType The target component type for service provisioning
	 * @param authznTrustService The service for fetching service accounts
	 */
	public OpsNetworksProvider(RestClient restClient, String protocol, String fqdn,
	                           String username, String password, AuthComponentType targetComponentType, AuthznTrustService authznTrustService) {

		super(restClient, protocol, fqdn, username, password, targetComponentType,authznTrustService);

		// StringUtils.isEmpty treats null and "" alike; a blank value such as "  " passes.
		if (StringUtils.isEmpty(username)) {
			throw new IllegalArgumentException("OpsNetworks provider requires username");
		}

		if (StringUtils.isEmpty(password)) {
			throw new IllegalArgumentException("OpsNetworks provider requires password");
		}
	}


	/**
	 * Obtain a new authentication token from OPS by calling the /api/auth/login endpoint.
	 * Stores both the session cookie and CSRF token in the token value using format:
	 * "COOKIE:<cookie>|CSRF:<token>"
	 *
	 * @return Token containing formatted session cookie and CSRF token
	 * @throws TokenProviderException if authentication fails or response is invalid
	 */
	@Override
	public Token getNewToken() throws TokenProviderException {

		// Runs before the body is built, so the login request uses whatever username and password
		// are set once this call returns.
		setCredentials();
		log.info("Fetching authentication from OpsNetworks for user: {}", username);
		
		try {
			// Build the login URL
			String url = buildUrl(LOGIN_ENDPOINT);
			
			// Create request body
			Map<String, String> requestBody = Map.of(
				"username", username,
				"password", password
			);
			
			// Make the POST request
			ResponseEntity<JsonNode> response = restClient.post()
					.uri(url)
					.contentType(MediaType.APPLICATION_JSON)
					.body(requestBody)
					.retrieve()
					.toEntity(JsonNode.class);
			
			// Check if request was successful (2xx)
			if (!response.getStatusCode().is2xxSuccessful()) {
				// With the default status handler, retrieve() already throws for 4xx and 5xx, so
				// this check only sees other non-2xx codes such as 3xx. Those thrown errors end in
				// the generic catch below.
				throw new TokenProviderException(
					"OpsNetworks authentication failed with status: " + response.getStatusCode());
			}
			
			// Extract response body
			JsonNode responseBody = response.getBody();
			if (responseBody == null) {
				throw new TokenProviderException("OpsNetworks authentication response body is null");
			}
			
			// Extract CSRF token from response body
			if (!responseBody.has("csrfToken")) {
				throw new TokenProviderException(
					"OpsNetworks authentication response missing 'csrfToken' field");
			}
			
			// asText turns non-string nodes into text, so a numeric token 123 is kept as "123".
			String csrfToken = responseBody.get("csrfToken").asText();
			// A whitespace-only token is rejected as well as an empty one.
			if (csrfToken == null || csrfToken.trim().isEmpty()) {
				throw new TokenProviderException("OpsNetworks authentication returned empty csrfToken");
			}
			
			// Extract session cookie from Set-Cookie headers (exclude maxAge cookies)
			List<String> setCookieHeaders = response.getHeaders().getOrEmpty(SET_COOKIE_HEADER);
			// getOrEmpty gives an empty list rather than null when the header is absent. If
			// several headers match below, the later one wins, e.g. a fresh session cookie sent
			// after an older one.
			if (setCookieHeaders.isEmpty()) {
				throw new TokenProviderException(
					"OpsNetworks authentication response missing Set-Cookie headers");
			}
			
			// Find VRNI-JSESSIONID cookie that is not marked with Max-Age=0
			String sessionCookie = setCookieHeaders.stream()
				.filter(header -> header.startsWith(OPSNETWORKS_COOKIE_PREFIX))
				.filter(header -> !header.contains(COOKIE_MAX_AGE_HEADER)) // Exclude invalidated cookies
				.reduce((first, second) -> second) // Get last valid cookie if multiple
				.orElseThrow(() -> new TokenProviderException(
					"OpsNetworks authentication response missing valid " + OPSNETWORKS_COOKIE_PREFIX + " cookie"));
			
			// Format token value with both cookie and CSRF token
			String compositeValue = String.format("COOKIE:%s|CSRF:%s", sessionCookie, csrfToken);
			
			// Create token with estimated expiry
			// Note: the session timeout is not read from the response,
			// so we use a conservative default
			Instant expiresAt = Instant.now().plusSeconds(DEFAULT_SESSION_TTL_SECONDS);
			
			// The value must keep the layout extractAuthHeaders parses,
			// "COOKIE:<cookie>|CSRF:<token>". Expiry is always now + 1500 s (25 × 60), whatever
			// the server's real session length.
			Token token = new Token(compositeValue, expiresAt);
			
			log.info("Successfully obtained OpsNetworks authentication, expires in {} seconds (estimated TTL)",
				DEFAULT_SESSION_TTL_SECONDS);
			
			return token;
			
		} catch (TokenProviderException e) {
			// Logged without a stack trace and rethrown unchanged, so callers see the original
			// message.
			log.error("Failed to obtain OpsNetworks authentication: {}", e.getMessage());
			throw e;
		} catch (Exception e) {
			// Any other failure, including HTTP errors from retrieve(), becomes a
			// TokenProviderException with the cause kept.
			log.error("Unexpected error obtaining OpsNetworks authentication: {}", e.getMessage(), e);
			throw new TokenProviderException(
				"Failed to obtain OpsNetworks authentication: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Extract the session cookie and CSRF token from the formatted token value.
	 * This is a helper method for extracting the composite token value.
	 *
	 * @param token The token containing formatted authentication data
	 * @return Map with "Cookie" and "x-vrni-csrf-token" keys
	 * @throws IllegalArgumentException if token format is invalid
	 */
	public static Map<String, String> extractAuthHeaders(Token token) {
		// A token whose value is null is rejected with the same message as a null token.
		if (token == null || token.getValue() == null) {
			throw new IllegalArgumentException("Token cannot be null");
		}
		
		String tokenValue = token.getValue();
		// split takes a regex, so the pipe is escaped. A "|" inside either value gives more than
		// two parts and is rejected. "COOKIE:a|" splits to one part because trailing empty strings
		// are dropped.
		String[] parts = tokenValue.split("\\|");
		
		if (parts.length != 2 || !parts[0].startsWith("COOKIE:") || !parts[1].startsWith("CSRF:")) {
			throw new IllegalArgumentException(
				"Invalid OpsNetworks token format. Expected: COOKIE:<value>|CSRF:<value>");
		}
		
		// Only the prefixes are stripped: "COOKIE:a=b|CSRF:x" gives cookie "a=b" and token "x".
		String cookie = parts[0].substring("COOKIE:".length());
		String csrfToken = parts[1].substring("CSRF:".length());
		
		// "COOKIE:|CSRF:x" passes the prefix check but fails here.
		if (cookie.isEmpty() || csrfToken.isEmpty()) {
			throw new IllegalArgumentException(
				"OpsNetworks token contains empty cookie or CSRF token");
		}
		
		// The returned map is immutable; callers must copy it before adding headers.
		return Map.of(
			"Cookie", cookie,
			"x-vrni-csrf-token", csrfToken
		);
	}
}
