/*
 * Fixed error-message templates kept as interface constants, which are implicitly public, static
 * and final; most contain %s placeholders filled by String.format, as Utils does with
 * SSL_CONTEXT_CREATE_ERR and an exception message.
 */
package com.elberen.vcf.trust.authzn.common;

public interface ErrorMessages {

    String SSL_CONTEXT_CREATE_ERR = "Error while creating SSL context: %s";
    String OPENID_PROVIDER_METADATA_FETCH_ERR = "Error while fetching OpenID Provider Metadata: %s";
    String OPENID_PROVIDER_METADATA_PARSE_ERR = "Error while parsing OpenID Provider Metadata: %s";
    String OPENID_PROVIDER_METADATA_DOWNLOAD_ERR = "Couldn't download OpenID Provider metadata from %s: Status code: %s";
    String JWKSET_DOWNLOAD_ERR = "Couldn't fetch JWK Set from %s: Status code: %s";
    /**
     * Arguments go in order: the issuer actually returned, then the expected one.
     */
    String ISSUER_DOES_NOT_MATCH_ERR = "The returned issuer (%s) doesn't match the expected: %s";
    String ISSUER_URL_INVALID_ERR = "Invalid issuer url provided: %s";
    /**
     * Takes three arguments in order: URL, HTTP method, then error text.
     */
    String HTTP_REQUEST_INVOKE_ERR = "Error while invoking http request. URL: %s, METHOD: %s, ERROR: %s";
    /**
     * These four carry no placeholders, so they can be used as they stand.
     */
    String CLIENT_ID_NULL_OR_EMPTY_ERR = "clientID cannot be null or empty";
    String CLIENT_SECRET_NULL_OR_EMPTY_ERR = "clientSecret cannot be null or empty";
    String VMSP_FQDN_NULL_OR_EMPTY_ERR = "VMSP FQDN cannot be null or empty";
    String VMSP_INVALID_PROTOCOL_ERR = "VMSP protocol is invalid";
    String JWT_FETCH_ERR_HEADER = "Error while fetching JWT Token: %s";
    String JWT_UTIL_INIT_ERR_HEADER = "JWT %s init failed: %s";

    String TOKEN_FETCH_REQUEST_ERR = "Couldn't fetch auth token from %s: Status code: %s";

    String GET_SESSION_TOKEN_ERR = "Failed to get IMDS session token: %s";
    String GET_TRUSTED_ISSUER_ERR = "Failed to get trusted Issuer: %s";
    String GET_ACCESS_TOKEN_ERR = "Failed to get IMDS access token: %s";
}
