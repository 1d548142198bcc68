package com.elberen.vcf.trust.authzn.service.provider;

import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.ServiceAccount;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Basic Auth token provider for OPS (Operations) component.
 * This provider implements HTTP Basic Authentication by encoding credentials.
 * 
 * Uses Basic Auth with base64-encoded credentials.
 * 
 */
@Slf4j
public  class OpsTokenProvider implements TokenProvider {
    
    private  String username;
    private  String password;
	protected AuthComponentType targetComponentType;
	protected final AuthznTrustService authznTrustService;

    /**
     * Create a new OPS token provider.
     * 
     * @param protocol Protocol (not used for OPS, but kept for consistency)
     * @param fqdn FQDN (not used for OPS, but kept for consistency)
     * @param username OPS username
     * @param password OPS password
	 * @param targetComponentType The target component type for token acquisition
	 * @param authznTrustService The service for fetching service accounts
     * @throws IllegalArgumentException if credentials are null
     */
    public OpsTokenProvider(String protocol, String fqdn, String username, String password, AuthComponentType targetComponentType, AuthznTrustService authznTrustService) {
        // Only null is rejected; empty strings pass. Both values are replaced by setCredentials on
        // every getNewToken.
        if (username == null || password == null) {
            throw new IllegalArgumentException("OPS provider requires username and password");
        }

        this.username = username;
        this.password = password;
		this.targetComponentType = targetComponentType;
		this.authznTrustService = authznTrustService;
        log.debug("Created OpsTokenProvider for user: {} (protocol and fqdn unused for Basic Auth)", username);
    }
    
	/**
	 * Overwrites the constructor credentials with the first service account found for
	 * targetComponentType.
	 */
	public void setCredentials() {
		log.debug("Fetching Target service account");
		ServiceAccount serviceAccount = fetchServiceAccount(authznTrustService, targetComponentType);
		this.username = serviceAccount.getClientId();
		this.password = serviceAccount.getClientSecret();
	}

	public static ServiceAccount fetchServiceAccount(AuthznTrustService authznTrustService, 	AuthComponentType targetComponentType) {

		List<ServiceAccount> serviceAccounts = authznTrustService.fetchServiceAccount(targetComponentType, "");
		// No account raises an unchecked IllegalStateException, not a TokenProviderException, so
		// it escapes getNewToken unwrapped.
		if (serviceAccounts.isEmpty()) {
			throw new IllegalStateException("No service accounts found . "
					+ "Please ensure a service account is configured for target  " +
					targetComponentType.toString());
		}else if (serviceAccounts.size() > 1) {
			// With several accounts, the order of the returned list decides which one is used.
			log.warn("Multiple service accounts found for {} using the first one: {}", targetComponentType.toString(),
					serviceAccounts.get(0).getClientName());
		}
		return serviceAccounts.get(0);
	}
	
    @Override
    public Token getNewToken() throws TokenProviderException {
        // The account is looked up again on each call, so a changed client secret is used by the
        // next token.
        setCredentials();
        log.debug("Providing Basic Auth credentials for OPS user: {}", username);
        
        // Encode credentials as Base64
        String credentials = username + ":" + password;
        // For example, "user:pass" encodes to "dXNlcjpwYXNz". The header adds only the "Basic "
        // prefix.
        String encodedCredentials = Base64.getEncoder()
                .encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        
        // For Basic Auth, we create a "token" that represents the credentials
        // We use Instant.MAX because Basic Auth credentials don't expire
        // (though the underlying password might be changed separately)
        return new Token(encodedCredentials, Instant.MAX);
    }
    
    @Override
    public Map<String, String> formatHeaders(Token token) {
        // Overrides the Bearer default; the token value is already Base64, so only the scheme is
        // prepended.
        return Map.of("Authorization", "Basic " + token.getValue());
    }
}
