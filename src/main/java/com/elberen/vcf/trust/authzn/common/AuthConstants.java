package com.elberen.vcf.trust.authzn.common;

/**
 * Constants used throughout the authorization module.
 */
public class AuthConstants {
    // Authentication scheme constants
    public static final String BASIC = "Basic";
    public static final String BEARER = "Bearer";
    
    // Token type constants
    public static final String VSP_TOKEN = "Vsp";
    public static final String VSP_BG_TOKEN = "VspBG";
    public static final String VCF_OPS_TOKEN = "Ops";
    public static final String VROPS_TOKEN = "vROps";
    public static final String UNKNOWN_TOKEN = "Unknown";

    // Principal names
    public static final String INTERNAL_SYSTEM_PRINCIPAL = "internal-system";

    // JWT claim keys
    public static final String CLAIM_ACCT = "acct";
    public static final String CLAIM_TOKEN_TYPE = "tokenType";
}
