package com.elberen.vcf.trust.authzn.service.provider;

import com.elberen.vcf.trust.authzn.exception.IMDSClientException;
import com.elberen.vcf.trust.authzn.exception.JWTFetchException;
import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.spi.JwtFetchService;
import com.nimbusds.jwt.SignedJWT;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.client.RestClient;

/**
 * JWT token provider for VCF Services Platform (VSP) using the Instance Metadata Service (IMDS).
 * This provider fetches JWT tokens from the IMDS internal endpoint.
 * 
 * The JWT is parsed to get its expiration time.
 * 
 * Authentication Flow:
 * 1. Fetch JWT from IMDS via JwtFetchService.fetchJWTFromInternal()
 * 2. Parse JWT to extract expiration time
 * 3. Return formatted token
 * 
 * No username/password credentials are required for this provider.
 */
@Slf4j
public class VspImdsProvider extends BaseTokenProvider {
    
    /**
     * JwtFetchService for direct JWT fetching from internal endpoint.
     */
    private final JwtFetchService jwtFetchService;
    
    /**
     * Create a new VSP IMDS provider with JwtFetchService injection.
     * No credentials required.
     * 
     * @param restClient RestClient for HTTP operations (not used in IMDS flow but kept for consistency)
     * @param protocol Protocol (not used in IMDS flow but kept for consistency)
     * @param fqdn FQDN (not used in IMDS flow but kept for consistency)
     * @param jwtFetchService JwtFetchService for direct JWT fetching from internal endpoint
     */
    public VspImdsProvider(RestClient restClient,
                          String protocol,
                          String fqdn,
                          JwtFetchService jwtFetchService) {
        // Username, password, target type and trust service are all null here. The setCredentials
        // override below does nothing, so none of them are read.
        super(restClient, protocol, fqdn, null, null,null,null); // No credentials needed for IMDS
        // Checked after super because the super call must come first.
        if (jwtFetchService == null) {
            throw new IllegalArgumentException("JwtFetchService cannot be null for VSP IMDS provider");
        }
        this.jwtFetchService = jwtFetchService;
        log.debug("Created VspImdsProvider with JwtFetchService");
    }
    
    /**
     * IMDS provider does not use username/password credentials.
     * This method is intentionally empty as authentication
     * is handled through the IMDS service.
     * 
     * @see JwtFetchService
     */
    @Override
    public void setCredentials() {
        // No username/password needed - authentication is handled via IMDS
    }

	
	
	/**
	 * Obtain a new JWT token from VSP via IMDS.
	 * This method fetches the token directly from the IMDS/internal endpoint,
	 * then parses the token to get the expiration time from the JWT itself.
	 * 
	 * @return Token containing the JWT and expiration time from JWT exp claim
	 * @throws TokenProviderException if token acquisition or parsing fails
	 */
	@Override
	public Token getNewToken() throws TokenProviderException {
		// Unlike the credential-based providers, no setCredentials call is made; the token depends
		// only on jwtFetchService.
		log.info("Fetching JWT token from VSP IMDS internal endpoint");
		
		// There is no separate catch for TokenProviderException. One raised inside this try,
		// unless it is one of the two exceptions caught first, is wrapped again by the last catch.
		// The specific catches must stay above the generic one.
		try {
			// Fetch JWT from IMDS/internal endpoint via JwtFetchService
			SignedJWT signedJWT = jwtFetchService.fetchJWTFromInternal();
			
			// Build the token from the SignedJWT, taking the expiration from its exp claim
			Token token = fromSignedJWT(signedJWT);
			
			log.info("Successfully fetched JWT token from VSP IMDS (expires at: {})", token.getExpiresAt());
			return token;
			
		} catch (IMDSClientException e) {
			log.error("IMDS client error while fetching JWT: {}", e.getMessage(), e);
			throw new TokenProviderException("Failed to fetch JWT from IMDS service: " + e.getMessage(), e);
		} catch (JWTFetchException e) {
			log.error("JWT fetch error from IMDS: {}", e.getMessage(), e);
			throw new TokenProviderException("Failed to fetch or parse JWT from IMDS: " + e.getMessage(), e);
		} catch (Exception e) {
			log.error("Unexpected error fetching JWT from IMDS: {}", e.getMessage(), e);
			throw new TokenProviderException("Unexpected error during IMDS JWT fetch: " + e.getMessage(), e);
		}
	}
}
