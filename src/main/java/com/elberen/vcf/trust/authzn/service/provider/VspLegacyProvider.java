package com.elberen.vcf.trust.authzn.service.provider;

import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.Token;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.client.RestClient;

/**
 * Token provider for VSP Legacy component.
 * This provider authenticates using the /api/v1/auth/login endpoint with username/password credentials.
 */
@Slf4j
public class VspLegacyProvider extends BaseTokenProvider {
	
	private static final String LOGIN_ENDPOINT = "/api/v1/auth/login";
	
	/**
	 * Create a new VSP Legacy provider instance.
	 * 
	 * @param restClient The RestClient for making HTTP requests
	 * @param protocol The protocol to use (http or https)
	 * @param fqdn The FQDN or IP address of the VSP appliance
	 * @param username The username for authentication
	 * @param password The password for authentication
	 */
	public VspLegacyProvider(RestClient restClient, String protocol, String fqdn, 
			String username, String password) {
		// No target type or trust service. getNewToken never calls setCredentials, so the
		// constructor username and password are the ones sent.
		super(restClient, protocol, fqdn, username, password, null, null);
		
		// Only null is rejected; empty strings pass.
		if (username == null || password == null) {
			throw new IllegalArgumentException("VSP Legacy provider requires username and password");
		}
	}
	
	/**
	 * Obtain a new authentication token from VSP Legacy by calling the /api/v1/auth/login endpoint.
	 * 
	 * @return Token containing the authentication token and expiration time
	 * @throws TokenProviderException if authentication fails or response is invalid
	 */
	@Override
	public Token getNewToken() throws TokenProviderException {
		log.info("Fetching authentication token from VSP Legacy for user: {}", username);
		
		try {
			// Build the login URL
			String url = buildUrl(LOGIN_ENDPOINT);
			
			// Create request body
			Map<String, String> body = Map.of("username", username, "password", password);
			
			// Send POST request
			String response = sendJsonPost(url, body);
			
			// Parse the response and extract the "token" and "expiresIn" fields
			Token token = parseToken(response, "token", "expiresIn");
			
			// Measured from now to the stored expiry, so any delay after parsing makes the logged
			// figure smaller.
			log.info("Successfully obtained authentication token from VSP Legacy, expires in {} seconds",
				Duration.between(Instant.now(), token.getExpiresAt()).getSeconds());
			
			return token;
			
		} catch (TokenProviderException e) {
			// Rethrown unchanged, without a stack trace in the log.
			log.error("Failed to obtain authentication token from VSP Legacy: {}", e.getMessage());
			throw e;
		} catch (Exception e) {
			log.error("Unexpected error obtaining authentication token from VSP Legacy: {}", e.getMessage(), e);
			// Any other failure is wrapped with its cause kept.
			throw new TokenProviderException(
				"Failed to obtain authentication token from VSP Legacy: " + e.getMessage(), e);
		}
	}
}
