/*
 * Two-value enum naming the password and client-credentials grant types.
 */
package com.elberen.vcf.trust.authzn.model;

public enum AuthorizationGrantType {
    PASSWORD, CLIENT_CREDENTIALS
}
