// Stand-in for the maker's VSP API client: the JSON model ServiceAccountRequest.
package com.elberen.vcf.vsp.api.client.model;

import java.util.List;
import lombok.Data;

@Data
public class ServiceAccountRequest {
    private String clientName;
    private String componentType;
    private String componentId;
    private Integer accessTokenTtl;
    private List<Role> roles;
}
