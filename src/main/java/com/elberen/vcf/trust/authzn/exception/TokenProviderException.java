package com.elberen.vcf.trust.authzn.exception;

/**
 * Thrown when a token provider cannot obtain a token.
 */
public class TokenProviderException extends Exception {
    public TokenProviderException(final String message) {
        super(message);
    }

    public TokenProviderException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
