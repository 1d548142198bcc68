/*
 * Mutable holder pairing a type string with a list of role names, generated by Lombok.
 */
package com.elberen.vcf.trust.authzn.model;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-args constructor is package-private, so other packages use the builder or setters.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@NoArgsConstructor
public class AuthorizationDetail {
	private String type;
	private List<String> roles;
}
