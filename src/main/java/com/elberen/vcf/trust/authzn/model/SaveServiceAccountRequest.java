package com.elberen.vcf.trust.authzn.model;

import java.time.Instant;
import lombok.Builder;
import lombok.Value;

/**
 * A service account's credentials and dates, to be kept in a Kubernetes Secret.
 */
@Value
@Builder
public class SaveServiceAccountRequest {
    String clientId;
    String clientSecret;
    String clientName;
    AuthComponentType componentType;
    String componentId;
    String role;
    Instant createdDate;
    Instant expiryDate;
    Instant lastRotatedDate;
}
