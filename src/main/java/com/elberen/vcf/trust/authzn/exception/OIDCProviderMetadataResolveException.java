/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.elberen.vcf.trust.authzn.exception;

public class OIDCProviderMetadataResolveException extends Exception {

    public OIDCProviderMetadataResolveException(final String message) {
        super(message);
    }
}
