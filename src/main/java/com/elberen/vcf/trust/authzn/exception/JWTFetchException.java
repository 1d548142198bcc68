package com.elberen.vcf.trust.authzn.exception;

/**
 * Exception when fetching a JWT token fails.
 */
public class JWTFetchException extends Exception {

    public JWTFetchException(final String msg) {
        // Adds a fixed prefix, e.g. "timeout" becomes "Error while fetching JWT Token: timeout".
        super(String.format("Error while fetching JWT Token: %s", msg));
    }
}
