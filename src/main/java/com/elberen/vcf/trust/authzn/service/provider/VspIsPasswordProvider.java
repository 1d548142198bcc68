package com.elberen.vcf.trust.authzn.service.provider;

import com.elberen.vcf.trust.authzn.common.Utils;
import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/**
 * JWT token provider for VCF Services Platform (VSP) using password grant authentication.
 * Obtains JWT tokens using the OAuth2 Password Grant Flow.
 * 
 * Unlike VSP IMDS, this provider requires username and password credentials.
 */
@Slf4j
public class VspIsPasswordProvider extends BaseTokenProvider {
    
    /**
     * Create a new VSP IS password provider.
     * 
     * @param restClient RestClient for HTTP operations
     * @param protocol Protocol (http or https)
     * @param fqdn FQDN or IP address of the VSP appliance
     * @param username Username for authentication
     * @param password Password for authentication
	 * @param targetComponentType target component type
	 * @param authznTrustService authzn trust service instance
     */
    public VspIsPasswordProvider(RestClient restClient,
                                String protocol,
                                String fqdn,
                                String username,
                                String password,
								AuthComponentType targetComponentType, AuthznTrustService authznTrustService) {
        // The super call must come first, so null arguments reach the base class before this
        // check.
        super(restClient, protocol, fqdn, username, password,targetComponentType, authznTrustService);
        
        // Only null is rejected; empty username or password pass.
        if (username == null || password == null) {
            throw new IllegalArgumentException("VSP IS password provider requires username and password");
        }
    }
	
	/**
	 * Obtain a new JWT token from VSP using the password grant flow.
	 *
	 * @return Token containing the JWT and expiration time
	 * @throws TokenProviderException if token acquisition fails
	 */
	@Override
	public Token getNewToken() throws TokenProviderException {
		setCredentials();
		log.info("Fetching authentication token from VSP IS using password grant for user: {}", this.username);
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "password");
		form.add("username", this.username);
		form.add("password", this.password);
		try {
			String response = restClient.post()
					.uri(Utils.getVMSPTokenEndpoint(this.fqdn, this.protocol))
					.contentType(MediaType.APPLICATION_FORM_URLENCODED)
					.body(form)
					.retrieve()
					.body(String.class);
			return fromOAuth2Tokens(AccessTokenResponse.parse(JSONObjectUtils.parse(response)).getTokens());
		} catch (RestClientException | ParseException e) {
			throw new TokenProviderException("Failed to fetch JWT using password grant: " + e.getMessage(), e);
		}
	}
}
