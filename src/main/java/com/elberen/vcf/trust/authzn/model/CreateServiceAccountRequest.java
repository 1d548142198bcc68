package com.elberen.vcf.trust.authzn.model;

import lombok.Builder;
import lombok.Value;

/**
 * What a caller asks for when it creates a service account in VSP, and whether to keep it in a Secret.
 */
@Value
@Builder
public class CreateServiceAccountRequest {
    String clientName;
    AuthComponentType componentType;
    String componentId;
    String role;
    Integer accessTokenTtl;
    boolean saveToKubernetes;
    boolean forceCreate;
}
