package com.elberen.vcf.trust.authzn.model;

import java.time.Instant;
import lombok.Value;

/**
 * An access credential for outbound calls and the instant it stops being valid.
 */
@Value
public class Token {
    String value;
    Instant expiresAt;

    public boolean isExpired() {
        // Compared, not subtracted, so Instant.MAX never overflows.
        return !Instant.now().isBefore(expiresAt);
    }
}
