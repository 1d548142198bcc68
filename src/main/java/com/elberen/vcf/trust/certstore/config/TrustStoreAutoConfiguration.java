/*
 * Supplies default truststore beans whenever the consuming application has not defined its own,
 * and after startup hands an SSL context provider built from TrustStoreConfiguration to HttpUtils.
 * The whole class is active only when K8sClient and the certstore service interfaces are on the
 * classpath and vcf.truststore.enabled is true or unset. The beans form a chain: the config map
 * service feeds the merge service, and both feed TrustStoreConfiguration. The reload and retrust
 * services need a CertificateConfigMapService bean but accept missing configuration, properties or
 * reload beans as null.
 */
package com.elberen.vcf.trust.certstore.config;

import com.elberen.vcf.common.k8s.K8sClient;
import com.elberen.vcf.lcm.common.util.HttpUtils;
import com.elberen.vcf.trust.certstore.service.CertificateBundleEndpointResolver;
import com.elberen.vcf.trust.certstore.service.impl.CertificateConfigMapServiceImpl;
import com.elberen.vcf.trust.certstore.service.impl.CertificateRetrustServiceImpl;
import com.elberen.vcf.trust.certstore.service.impl.TrustStoreMergeServiceImpl;
import com.elberen.vcf.trust.certstore.service.impl.TrustStoreReloadServiceImpl;
import com.elberen.vcf.trust.certstore.service.spi.CertificateConfigMapService;
import com.elberen.vcf.trust.certstore.service.spi.CertificateRetrustService;
import com.elberen.vcf.trust.certstore.service.spi.TrustStoreMergeService;
import com.elberen.vcf.trust.certstore.service.spi.TrustStoreReloadService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;

/**
 * Auto-configuration for truststore management with unified property support.
 * Enable/disable features using vcf.truststore.* properties.
 * Integrates TrustStoreSslContextProvider for HTTP client SSL context management.
 */
@Configuration
@ConditionalOnClass({K8sClient.class, CertificateConfigMapService.class, TrustStoreMergeService.class})
@ConditionalOnProperty(name = "vcf.truststore.enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(value = {TrustStoreProperties.class})
@Slf4j
public class TrustStoreAutoConfiguration implements SmartInitializingSingleton {

    // Kept so that the TrustStoreConfiguration lookup can wait until afterSingletonsInstantiated
    // instead of forcing that bean at construction time.
    private final ApplicationContext applicationContext;

    public TrustStoreAutoConfiguration(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    // Spring calls this once, after every non-lazy singleton exists, so TrustStoreConfiguration
    // has already run its initial merge if it was registered at all.
    @Override
    public void afterSingletonsInstantiated() {
        try {
            // getBean throws when no TrustStoreConfiguration bean exists, for example when
            // vcf.truststore.configurationEnabled is false. The catch below turns that into a
            // warning, so startup continues and this class never configures HttpUtils.
            TrustStoreConfiguration trustStoreConfiguration =
                    applicationContext.getBean(TrustStoreConfiguration.class);

            TrustStoreSslContextProvider provider =
                    new TrustStoreSslContextProvider(trustStoreConfiguration);

            // This is a static call, so the provider is set on the HttpUtils class itself and not
            // on an injected instance.
            HttpUtils.setSslContextProvider(provider);

            log.info("HttpUtils configured with TrustStoreSslContextProvider");

        } catch (Exception e) {
            // Every Exception lands here, including any failure inside the provider constructor.
            // Only the message is logged, without the stack trace.
            log.warn("TrustStoreConfiguration bean not available: {}", e.getMessage());
        }
    }

    /**
     * Default CertificateConfigMapService if none provided by consumer
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "vcf.truststore.certstoreEnabled", havingValue = "true", matchIfMissing = true)
    public CertificateConfigMapService certificateConfigMapService(
            K8sClient k8sClient,
            TrustStoreProperties properties) {
        // The service works on the single ConfigMap named under vcf.truststore.certstore. It is
        // skipped when another CertificateConfigMapService bean exists or when certstoreEnabled is
        // set to anything but true.
        return new CertificateConfigMapServiceImpl(k8sClient, properties.getCertstore().getConfigMapName());
    }

    /**
     * Default TrustStoreMergeService if none provided by consumer
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "vcf.truststore.mergeEnabled", havingValue = "true", matchIfMissing = true)
    public TrustStoreMergeService trustStoreMergeService(
            CertificateConfigMapService certificateConfigMapService) {
        // The merge service gets the certificate store only through the config map service passed
        // here.
        return new TrustStoreMergeServiceImpl(certificateConfigMapService);
    }

    /**
     * Default TrustStoreConfiguration if none provided by consumer
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "vcf.truststore.configurationEnabled", havingValue = "true", matchIfMissing = true)
    public TrustStoreConfiguration trustStoreConfiguration(
            TrustStoreMergeService trustStoreMergeService,
            CertificateConfigMapService certificateConfigMapService,
            TrustStoreProperties properties) {
        // Spring runs the @PostConstruct initializeTrustStore on this object, so a failed first
        // merge aborts context startup.
        return new TrustStoreConfiguration(
                trustStoreMergeService,
                certificateConfigMapService,
                properties);
    }

    /**
     * Default TrustStoreReloadService if none provided by consumer
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(CertificateConfigMapService.class)
    public TrustStoreReloadService trustStoreReloadService(
            CertificateConfigMapService certificateConfigMapService,
            @Autowired(required = false) @Nullable TrustStoreConfiguration trustStoreConfiguration,
            @Autowired(required = false) @Nullable TrustStoreProperties trustStoreProperties) {
        // If the configuration or properties beans are absent, the impl receives null for them.
        return new TrustStoreReloadServiceImpl(
                certificateConfigMapService,
                trustStoreConfiguration,
                trustStoreProperties);
    }

    /**
     * Default CertificateRetrustService if none provided by consumer
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(CertificateConfigMapService.class)
    public CertificateRetrustService certificateRetrustService(
            CertificateConfigMapService certificateConfigMapService,
            @Autowired(required = false) @Nullable TrustStoreConfiguration trustStoreConfiguration,
            @Autowired(required = false) @Nullable TrustStoreReloadService trustStoreReloadService) {
        // The configuration and reload service may both be null here, for example when
        // configurationEnabled is false.
        return new CertificateRetrustServiceImpl(
                certificateConfigMapService,
                trustStoreConfiguration,
                trustStoreReloadService);
    }

    /**
     * Default CertificateBundleEndpointResolver
     */
    @Bean
    @ConditionalOnMissingBean
    public CertificateBundleEndpointResolver certificateBundleEndpointResolver() {
        // It has no property condition, so it is created unless the application supplies its own
        // resolver.
        return new CertificateBundleEndpointResolver();
    }

}
