package com.elberen.vcf.trust.certstore.exception;

/**
 * Thrown when the trust store cannot be merged, loaded or reloaded.
 */
public class TrustStoreException extends RuntimeException {
    public TrustStoreException( String message ) {
        super(message);
    }

    public TrustStoreException( String message, Throwable cause ) {
        super(message, cause);
    }
}
