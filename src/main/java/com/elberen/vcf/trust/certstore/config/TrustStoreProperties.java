/*
 * Binds settings under the vcf.truststore prefix into one validated object: four on/off switches
 * plus three nested groups for the certificate store config map, Java CA certificates and a
 * mounted config map file. Lombok generates the getters and setters Spring uses to fill each
 * field. Every boolean defaults to false, so a feature stays off unless configuration turns it on.
 */
package com.elberen.vcf.trust.certstore.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.validation.annotation.Validated;

@Data
@Validated
@ConfigurationProperties(prefix = "vcf.truststore")
public class TrustStoreProperties {

    private boolean enabled = false;
    private boolean certstoreEnabled = false;
    private boolean mergeEnabled = false;
    private boolean configurationEnabled = false;

    /**
     * Each nested group starts as a default instance, so its field defaults apply when no matching
     * keys are set.
     */
    @NestedConfigurationProperty
    private CertStoreProperties certstore = new CertStoreProperties();

    @NestedConfigurationProperty
    private JavaCacertProperties javaCaCerts = new JavaCacertProperties();

    @NestedConfigurationProperty
    private MountedConfigMapProperties mountedConfigMap = new MountedConfigMapProperties();
    
    @Data
    public static class CertStoreProperties {
        private String configMapName = "certificate-store";
    }

    @Data
    public static class JavaCacertProperties {
        private boolean enabled = false;
        private String sourceCacertsPath = "";
        private String sourceCacertsPassword = "changeit";
    }

    @Data
    public static class MountedConfigMapProperties {
        /**
         * The default points at a file with a JKS keystore extension.
         */
        private String path = "/etc/security/cacerts/trusted-cacerts.jks";
    }
}
