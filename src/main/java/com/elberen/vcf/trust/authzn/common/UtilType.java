/*
 * Enum with exactly two constants, VALIDATOR and FETCHER.
 */
package com.elberen.vcf.trust.authzn.common;

public enum UtilType {
    VALIDATOR,
    FETCHER
}
