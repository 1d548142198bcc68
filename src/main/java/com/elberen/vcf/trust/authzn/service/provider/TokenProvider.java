package com.elberen.vcf.trust.authzn.service.provider;

import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.Token;

import java.util.Map;

/**
 * Interface for token providers that obtain authentication tokens for different VCF components.
 * Each component type has its own authentication mechanism.
 */
public interface TokenProvider {
	
	/**
	 * Obtain a new authentication token from the component.
	 * 
	 * @return Token object containing the authentication token and expiration time
	 * @throws TokenProviderException if token acquisition fails
	 */
	Token getNewToken() throws TokenProviderException;
	
	/**
	 * Format authentication headers for HTTP requests.
	 * Different components may require different header formats.
	 * 
	 * @param token The token to format
	 * @return Map of header names to values (typically contains Authorization header)
	 */
	default Map<String, String> formatHeaders(Token token) {
		// Default scheme for providers that don't override it; OpsTokenProvider replaces it with
		// Basic. A null token throws NullPointerException here.
		return Map.of("Authorization", "Bearer " + token.getValue());
	}
	
}
