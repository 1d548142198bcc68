// Stand-in for the maker's VSP API client: the JSON model ServiceAccountSecretRotationResponse.
package com.elberen.vcf.vsp.api.client.model;

import lombok.Data;

@Data
public class ServiceAccountSecretRotationResponse {
    private String clientSecret;
}
