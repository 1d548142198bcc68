package com.elberen.vcf.trust.authzn.exception;

/**
 * Exception thrown by IMDSClient operations.
 */
public class IMDSClientException extends Exception {

    /**
     * Constructs a new IMDSClientException with the specified detail message.
     * 
     * @param message The detail message
     */
    public IMDSClientException(final String message) {
        // Checked, unlike AuthznTrustServiceException, so callers must catch or declare it.
        super(message);
    }

    /**
     * Constructs a new IMDSClientException with the specified detail message and cause.
     * 
     * @param message The detail message
     * @param cause   The cause of the exception
     */
    public IMDSClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
