// Stand-in for the maker's VSP API client: the JSON model Role.
package com.elberen.vcf.vsp.api.client.model;

import lombok.Data;

@Data
public class Role {
    private String name;
    private String type;
}
