/*
 * A checked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package com.elberen.vcf.trust.certstore.exception;

public class CertificateConfigMapException extends Exception {

    public CertificateConfigMapException( String message ) {
        super(message);
    }

    public CertificateConfigMapException( String message, Throwable cause ) {
        super(message, cause);
    }
}
