package com.elberen.vcf.trust.authzn.model;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AuthorizationRole {
	public enum Provider {
		VSP, OPS;

		/**
		 * Converts string to Provider enum value
		 * Returns null if string doesn't match any known provider
		 */
		public static Provider fromString(String value) {
			if (value == null) {
				return null;
			}
			// Trimmed and upper-cased, so " vsp " gives VSP. Unknown strings give null instead of
			// throwing.
			String normalized = value.toUpperCase().trim();
			if (normalized.equals("VSP")) {
				return VSP;
			} else if (normalized.equals("OPS")) {
				return OPS;
			}
			return null;
		}
	}

	private Provider provider;
	private String type;
	private String name;

	/**
	 * Generates a Spring Security authority name from this authorization role.
	 * Pattern: ROLE_{PROVIDER}_{TYPE}_{NAME}
	 *
	 * Examples:
	 * - provider=VSP, type=CATALOG, name=MANAGE → ROLE_VSP_CATALOG_MANAGE
	 * - provider=VSP, type=BLUEPRINT, name=ADMIN → ROLE_VSP_BLUEPRINT_ADMIN
	 * - provider=OPS, type=vcf_ops/ALERT, name=admin → ROLE_OPS_ALERT_ADMIN
	 *
	 * @return Spring Security authority role name
	 * @throws IllegalStateException if provider is null
	 */
	public String toAuthorityName() {
		if (provider == null) {
			throw new IllegalStateException("Provider must be set before generating authority name");
		}

		// Convert provider: VSP -> VSP, OPS -> OPS
		String providerStr = provider.name();

		// Normalize type: remove vcf_ops/ prefix, convert to uppercase, replace dashes with underscores
		String normalizedType = normalizeType(type);

		// Normalize name: convert to uppercase
		String normalizedName = normalizeName(name);

		// Worked example: OPS, type "vcf_ops/alert-def", name "read" gives
		// ROLE_OPS_ALERT_DEF_READ. A null or empty type or name becomes UNKNOWN, e.g.
		// ROLE_VSP_UNKNOWN_UNKNOWN.
		return "ROLE_" + providerStr + "_" + normalizedType + "_" + normalizedName;
	}

	/**
	 * Normalizes type by removing vcf_ops/ prefix and converting to uppercase.
	 * Also replaces slashes and dashes with underscores for valid authority format.
	 */
	private String normalizeType(String type) {
		if (type == null || type.isEmpty()) {
			return "UNKNOWN";
		}

		String normalized = type;

		// Remove vcf_ops/ prefix if present
		if (normalized.startsWith("vcf_ops/")) {
			// The prefix check is case-sensitive and strips one occurrence only, so "VCF_OPS/x"
			// becomes VCF_OPS_X.
			normalized = normalized.substring("vcf_ops/".length());
		}

		// Replace dashes and slashes with underscores and convert to uppercase
		return normalized.replace("-", "_").replace("/", "_").toUpperCase();
	}

	/**
	 * Normalizes name by converting to uppercase.
	 */
	private String normalizeName(String name) {
		if (name == null || name.isEmpty()) {
			return "UNKNOWN";
		}
		// Unlike the type, the name keeps dashes and slashes, so "read-only" becomes READ-ONLY.
		return name.toUpperCase();
	}

	/**
	 * Explicit equals and hashCode replace the Lombok-generated ones. Roles differing only by
	 * provider compare equal and collapse in sets, although their authority names differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AuthorizationRole that = (AuthorizationRole) o;
		// Don't include provider - we only care about type and name
		return Objects.equals(type, that.type) && Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		// Don't include provider - we only care about type and name
		return Objects.hash(type, name);
	}

	@Override
	public String toString() {
		// Provider is left out of the text, matching equals.
		return "AuthorizationRole{type='" + type + "', name='" + name + "'}";
	}
}
