package com.elberen.vcf.trust.authzn.service.spi;

import com.elberen.vcf.trust.authzn.exception.IMDSClientException;
import com.elberen.vcf.trust.authzn.exception.JWTFetchException;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.token.Tokens;

/**
 * Fetches JWTs either from a remote endpoint given by host and a String port, or from an internal
 * service. DEFAULT_PROTOCOL is implicitly public static final, as every interface field is.
 */
public interface JwtFetchService {

    /**
     * Default protocol for JWT fetch.
     *
     */
    String DEFAULT_PROTOCOL = "https";

    /**
     *
     * Fetch JWT token.
     *
     * @param authClientId client id.
     * @param accessToken  access token for fetching client id.
     * @param host  host.
     * @param port  port.
     * @return tokens.
     *
     * @throws JWTFetchException in case of any issue with the JWT fetch.
     */
    Tokens fetchJWT(String authClientId, String accessToken, String host, String port)
            throws JWTFetchException;

    /**
     *
     * Fetch the JWT token from internal service.
     *
     * @return instance of signed JWT.
     *
     * @throws IMDSClientException in case of any issue while JWT fetching.
     */
    SignedJWT fetchJWTFromInternal() throws IMDSClientException, JWTFetchException;
}
