// Stand-in for the maker's build API model: the component types of a VCF build.
package com.elberen.vcf.lcm.build.api.model;

public enum ComponentType {
    OPS,
    OPS_DATA_PLATFORM,
    OPS_NETWORKS,
    OPS_LOGS,
    VCFA,
    VIDB,
    VSP,
    VCF_FLEET_LCM,
    VCF_SDDC_LCM,
    VCF_FLEET_DEPOT,
    SALT_RAAS,
    SALT,
    TELEMETRY_ACCEPTOR,
    VCFMS_METRICS_STORE,
    VCF_OPS_CLOUD_PROXY,
    VCD_MIGRATOR
}
