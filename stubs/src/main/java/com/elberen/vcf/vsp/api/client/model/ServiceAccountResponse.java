// Stand-in for the maker's VSP API client: the JSON model ServiceAccountResponse.
package com.elberen.vcf.vsp.api.client.model;

import lombok.Data;

@Data
public class ServiceAccountResponse {
    private String clientId;
    private String clientSecret;
}
