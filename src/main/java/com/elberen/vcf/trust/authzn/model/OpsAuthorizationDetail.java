package com.elberen.vcf.trust.authzn.model;

import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One authorization_details entry of a VCF Operations token: a type and its permissions.
 */
@Getter
@Setter
@NoArgsConstructor
public class OpsAuthorizationDetail {
	private String type;
	private List<String> permissions;
}
