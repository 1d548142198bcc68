package com.elberen.vcf.trust.authzn.service.provider;

import com.elberen.vcf.trust.authzn.exception.JWTFetchException;
import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;
import com.elberen.vcf.trust.authzn.service.spi.JwtFetchService;
import com.nimbusds.oauth2.sdk.token.Tokens;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.client.RestClient;

/**
 * JWT token provider for VCF Services Platform (VSP) using OAuth2 Client Credentials Grant Flow.
 * This provider acts as a facade that delegates token fetching to JwtFetchService,
 * then builds the token with its expiration time.
 * 
 * Authentication Flow:
 * 1. Delegate to JwtFetchService.fetchJWT() to get OAuth2 Tokens
 * 2. Extract access token from OAuth2 Tokens object
 * 3. Build the token with its expiration time
 * 
 * Unlike VSP IMDS, this provider requires username (client_id) and password (client_secret).
 */
@Slf4j
public class VspIsClientCredentialsProvider extends BaseTokenProvider {
    
    /**
     * JwtFetchService for actual token fetching via OAuth2 client credentials grant flow.
     */
    private final JwtFetchService jwtFetchService;
    
    /**
     * Create a new VSP IS client credentials provider with JwtFetchService injection.
     * 
     * @param restClient RestClient for HTTP operations
     * @param protocol Protocol (http or https)
     * @param fqdn FQDN or IP address of the VSP appliance
     * @param clientId OAuth2 client ID for authentication
     * @param clientSecret OAuth2 client secret for authentication
	 * @param targetComponentType The target component type for service provisioning
     * @param jwtFetchService JwtFetchService for delegating actual token fetching
	 * @param authznTrustService The service for fetching service accounts
     */
    public VspIsClientCredentialsProvider(RestClient restClient,
                                         String protocol,
                                         String fqdn,
                                         String clientId,
                                         String clientSecret,
										 AuthComponentType targetComponentType,
                                         JwtFetchService jwtFetchService, AuthznTrustService authznTrustService) {
        // Validation follows super because the super call must come first, so the base class
        // receives the values before they are checked.
        super(restClient, protocol, fqdn, clientId, clientSecret, targetComponentType, authznTrustService);
        
        // Unlike OpsNetworksProvider, trim is applied, so whitespace-only clientId or clientSecret
        // is rejected.
        if (clientId == null || clientId.trim().isEmpty()) {
            throw new IllegalArgumentException("VSP IS client credentials provider requires clientId");
        }
        
        if (clientSecret == null || clientSecret.trim().isEmpty()) {
            throw new IllegalArgumentException("VSP IS client credentials provider requires clientSecret");
        }
        
        if (jwtFetchService == null) {
            throw new IllegalArgumentException("JwtFetchService cannot be null for VSP IS client credentials provider");
        }
        this.jwtFetchService = jwtFetchService;
        log.debug("Created VspIsClientCredentialsProvider with JwtFetchService for clientId: {}", clientId);
    }
    
	/**
	 * Obtain a new JWT token from VSP using the client credentials grant flow.
	 * This method fetches the token directly via JwtFetchService, then extracts
	 * the token value and its expiration time.
	 *
	 * @return Token containing the access token from OAuth2 Tokens and its expiration time
	 * @throws TokenProviderException if token acquisition fails
	 */
	@Override
	public Token getNewToken() throws TokenProviderException {
		// Logged before setCredentials runs, so it shows the values held at that moment.
		log.info("Fetching JWT token from VSP IS using client credentials grant for clientId: {}, fdqn: {}", this.username,this.fqdn);
		try {
			// Inside the try, so a failure in setCredentials is wrapped as TokenProviderException
			// by the last catch.
			setCredentials();
			// Argument order is username, password, fqdn, protocol. The credentials are read after
			// setCredentials.
			Tokens tokens = jwtFetchService.fetchJWT(this.username, this.password,this.fqdn, this.protocol);
			// Extract the access token from OAuth2 Tokens
			Token token = fromOAuth2Tokens(tokens);
			log.info("Successfully fetched JWT token via client credentials (expires at: {})",
				token.getExpiresAt());
			return token;

		} catch (JWTFetchException e) {
			// JWT fetch failures get their own message; every other exception reaches the generic
			// catch below.
			log.error("JWT fetch error using client credentials for clientId {}: {}", this.username, e.getMessage(), e);
			throw new TokenProviderException("Failed to fetch JWT using client credentials: " + e.getMessage(), e);
		} catch (Exception e) {
			log.error("Unexpected error fetching JWT via client credentials for clientId {}: {}", this.username, e.getMessage(), e);
			throw new TokenProviderException("Unexpected error during client credentials JWT fetch: " + e.getMessage(), e);
		}
	}

	// setCredentials implementation is defined in BaseTokenProvider
}
