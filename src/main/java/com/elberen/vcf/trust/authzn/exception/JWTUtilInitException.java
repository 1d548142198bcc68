/*
 * Checked exception for a failed JWT utility setup, built either from a utility type and message
 * or from a message with its cause.
 */
package com.elberen.vcf.trust.authzn.exception;

import com.elberen.vcf.trust.authzn.common.UtilType;

/**
 * Exception thrown when JWT utility initialization fails.
 */
public class JWTUtilInitException extends Exception {

    public JWTUtilInitException(final UtilType type, final String message) {
        // The type's text is lowercased into the message, so a null type throws
        // NullPointerException here.
        super(String.format("JWT %s init failed: %s", type.toString().toLowerCase(), message));
    }

    public JWTUtilInitException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
