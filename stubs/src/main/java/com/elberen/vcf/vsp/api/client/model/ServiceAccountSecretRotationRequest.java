// Stand-in for the maker's VSP API client: the JSON model ServiceAccountSecretRotationRequest.
package com.elberen.vcf.vsp.api.client.model;

import lombok.Data;

@Data
public class ServiceAccountSecretRotationRequest {
    private String clientId;
    private String clientSecret;
}
