package com.elberen.vcf.trust.authzn.model;

/**
 * The identity providers an outbound call can authenticate against.
 */
public enum IdentityProvider {
    VSP_LEGACY, VSP_IMDS, VSP_IS, OPS, VRNI, VRNI_91x
}
