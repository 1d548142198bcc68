package com.elberen.vcf.trust.authzn.model;

import com.elberen.vcf.lcm.build.api.model.ComponentType;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Component type enum used for authorization role generation.
 * This includes build components (with ComponentType mapping) and auth-only components (without mapping).
 * Enum value is used in authorization role names and other.
 */
public enum AuthComponentType {
    // Build components - have corresponding ComponentType
    OPS(ComponentType.OPS, "ops"),
    /**
     * Lookups by value must use these exact strings, which do not always follow the constant name,
     * e.g. OPS_DATA_PLATFORM is "vcf-obs-data-platform".
     */
    OPS_DATA_PLATFORM(ComponentType.OPS_DATA_PLATFORM, "vcf-obs-data-platform"),
    OPS_NETWORKS(ComponentType.OPS_NETWORKS, "ops-networks"),
    OPS_LOGS(ComponentType.OPS_LOGS, "ops-logs"),
    VCFA(ComponentType.VCFA, "vcfa"),
    VIDB(ComponentType.VIDB, "vidb"),
    VSP(ComponentType.VSP, "vsp"),
    VCF_FLEET_LCM(ComponentType.VCF_FLEET_LCM, "vcf-fleet-lcm"),
    VCF_SDDC_LCM(ComponentType.VCF_SDDC_LCM, "vcf-sddc-lcm"),
    VCF_FLEET_DEPOT(ComponentType.VCF_FLEET_DEPOT, "vcf-fleet-depot"),
    SALT_RAAS(ComponentType.SALT_RAAS, "salt-raas"),
    SALT(ComponentType.SALT, "salt"),
    TELEMETRY_ACCEPTOR(ComponentType.TELEMETRY_ACCEPTOR, "telemetry-acceptor"),
    VCFMS_METRICS_STORE(ComponentType.VCFMS_METRICS_STORE, "vcfms-metrics-store"),
    VCF_OPS_CLOUD_PROXY(ComponentType.VCF_OPS_CLOUD_PROXY, "vcf-ops-cloud-proxy"),
    VCD_MIGRATOR(ComponentType.VCD_MIGRATOR, "vcd-migrator"),

    // Auth-only components - no corresponding ComponentType
    SDDC_MANAGER(null, "sddc-manager"),
    /**
     * Auth-only constants carry a null ComponentType, so fromComponentType never returns them.
     */
    VCENTER(null, "vcenter");

    private final ComponentType buildComponentType;
    private final String value;

    // Reverse lookup maps
    private static final Map<ComponentType, AuthComponentType> BUILD_TO_AUTH_MAP =
            Arrays.stream(values())
                    .filter(AuthComponentType::isBuildComponent)
                    .collect(Collectors.toMap(
                            AuthComponentType::getBuildComponentType,
                            Function.identity()
                    ));

    /**
     * Both maps are built with toMap during class init, which throws on a duplicate key. Two
     * constants sharing a value, or two build constants sharing a ComponentType, make the enum
     * fail to load.
     */
    private static final Map<String, AuthComponentType> VSP_TO_AUTH_MAP =
            Arrays.stream(values())
                    .collect(Collectors.toMap(
                            AuthComponentType::getValue,
                            Function.identity()
                    ));

    AuthComponentType(ComponentType buildComponentType, String value) {
        this.buildComponentType = buildComponentType;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public ComponentType getBuildComponentType() {
        return buildComponentType;
    }

    /**
     * Checks if this component type is a build component (has corresponding ComponentType)
     *
     * @return true if this has a buildComponentType
     */
    public boolean isBuildComponent() {
        return buildComponentType != null;
    }

    /**
     * Checks if this component type is auth-only (no corresponding ComponentType)
     *
     * @return true if this has no buildComponentType
     */
    public boolean isAuthOnly() {
        return buildComponentType == null;
    }

    /**
     * Gets AuthComponentType which corresponding to ComponentType
     *
     * @param componentType The build component type
     * @return corresponding AuthComponentType
     * @throws IllegalArgumentException if no component found
     */
    public static AuthComponentType fromComponentType(ComponentType componentType) {
        // A non-null ComponentType with no constant here also throws rather than returning null.
        if (componentType == null) {
            throw new IllegalArgumentException("ComponentType cannot be null");
        }
        AuthComponentType authType = BUILD_TO_AUTH_MAP.get(componentType);
        if (authType == null) {
            throw new IllegalArgumentException("No AuthComponentType mapping for ComponentType: " + componentType);
        }
        return authType;
    }

    /**
     * Gets AuthComponentType by value
     *
     * @param value Component type value
     * @return the corresponding AuthComponentType
     * @throws IllegalArgumentException if no component found
     */
    public static AuthComponentType fromValue(String value) {
        // Blank and whitespace-only values are rejected. Matching is exact and case-sensitive with
        // no trimming: "vsp" resolves, "VSP" and " vsp" throw.
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("Component type value cannot be null or empty");
        }
        AuthComponentType authType = VSP_TO_AUTH_MAP.get(value);
        if (authType == null) {
            throw new IllegalArgumentException("No AuthComponentType mapping for value: " + value);
        }
        return authType;
    }

}
