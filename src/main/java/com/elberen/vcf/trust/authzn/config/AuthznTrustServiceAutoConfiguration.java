package com.elberen.vcf.trust.authzn.config;

import com.elberen.vcf.common.k8s.K8sClient;
import com.elberen.vcf.common.k8s.K8sClientFactory;
import com.elberen.vcf.lcm.common.config.SecurityConfigurationService;
import com.elberen.vcf.lcm.sdk.common.OkHttpClientFactory;
import com.elberen.vcf.trust.authzn.jwt.IMDSClient;
import com.elberen.vcf.trust.authzn.service.HttpClientConfigurator;
import com.elberen.vcf.trust.authzn.service.impl.AuthznTrustServiceImpl;
import com.elberen.vcf.trust.authzn.service.impl.VspJwtFetchServiceImpl;
import com.elberen.vcf.trust.authzn.service.interceptor.InterceptorFactory;
import com.elberen.vcf.trust.authzn.service.manager.TokenManager;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;
import com.elberen.vcf.trust.authzn.service.spi.JwtFetchService;
import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;
import com.elberen.vcf.trust.certstore.service.CertificateBundleEndpointResolver;
import com.elberen.vcf.trust.certstore.service.spi.CertificateRetrustService;
import com.elberen.vcf.trust.certstore.service.spi.TrustStoreReloadService;
import com.elberen.vcf.vsp.client.VspClientFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

/**
 * Auto-configuration for VCF Trust Authentication Service.
 * 
 * <p>This configuration sets up, unless already defined:
 * <ul>
 *   <li>AuthznTrustService - Main identity service</li>
 *   <li>TokenManager - Token management service</li>
 *   <li>JwtFetchService - Service for JWT token fetching</li>
 *   <li>InterceptorFactory - Factory for authentication interceptors</li>
 *   <li>HttpClientConfigurator - HTTP client configuration</li>
 *   <li>IMDSClient - Instance Metadata Service client</li>
 *   <li>OkHttpClientFactory - OkHttp client factory</li>
 *   <li>VspClientFactory - VSP client factory</li>
 *   <li>K8sClient - Kubernetes client</li>
 * </ul>
 */
@AutoConfiguration
@ConditionalOnClass({AuthznTrustService.class, VspClientFactory.class, K8sClient.class})
public class AuthznTrustServiceAutoConfiguration {

    /**
     * Creates an OkHttpClientFactory bean. This factory is used by VspClientFactory.
     * 
     * @return OkHttpClientFactory instance
     */
    @Bean
    @ConditionalOnMissingBean
    public OkHttpClientFactory okHttpClientFactory() {
        // Default factory, created only when the application defines no OkHttpClientFactory of its
        // own. vspClientFactory receives whichever bean wins.
        return new OkHttpClientFactory();
    }

    /**
     * Creates a TokenManager bean for token management.
     * 
     * @param certificateRetrustService Service for re-trusting certificates in token manager operations
     * @param endpointResolver Resolver for VCF service endpoints
     * @return TokenManager instance
     * @throws IllegalArgumentException if any required parameter is null
     */
    @Bean
    @ConditionalOnMissingBean
    public TokenManager tokenManager(
            CertificateRetrustService certificateRetrustService,
            CertificateBundleEndpointResolver endpointResolver) {
        
        // TokenManager needs both collaborators. These checks stop bean creation with a message
        // naming the missing type, and they also cover direct calls to this method outside the
        // container.
        if (certificateRetrustService == null) {
            throw new IllegalArgumentException("CertificateRetrustService cannot be null");
        }
        if (endpointResolver == null) {
            throw new IllegalArgumentException("CertificateBundleEndpointResolver cannot be null");
        }
        
        return new TokenManager(certificateRetrustService, endpointResolver);
    }

    /**
     * Creates an IMDSClient bean for Instance Metadata Service access.
     * 
     * @return IMDSClient instance
     */
    @Bean
    @ConditionalOnMissingBean
    public IMDSClient imdsClient() {
        // Any IMDSClient bean the application provides replaces this one, and jwtFetchService then
        // receives that bean instead.
        return new IMDSClient();
    }

    /**
     * Creates a JwtFetchService bean for JWT token fetching.
     * 
     * <p>The maximum number of token fetch retries is loaded from the vcf.jwt.max-retries
     * property (default: 2)
     * 
     * @param imdsClient The IMDS client
     * @param trustStoreConfiguration Optional trust store configuration
     * @param certificateRetrustService Optional certificate retrust service
     * @param endpointResolver Optional endpoint resolver for VCF service endpoints
     * @param httpClientConfigurator Optional, lazily resolved HttpClientConfigurator
     * @param securityConfigurationService Optional SecurityConfigurationService (not passed on)
     * @param maxRetries Maximum number of retry attempts for token fetch operations
     * @return JwtFetchService instance
     */
    @Bean
    @ConditionalOnMissingBean
    public JwtFetchService jwtFetchService(
            IMDSClient imdsClient,
            @Autowired(required = false) TrustStoreConfiguration trustStoreConfiguration,
            @Autowired(required = false) CertificateRetrustService certificateRetrustService,
            @Autowired(required = false) CertificateBundleEndpointResolver endpointResolver,
            @Lazy @Autowired(required = false) HttpClientConfigurator httpClientConfigurator,
            @Autowired(required = false) SecurityConfigurationService securityConfigurationService,
            @Value("${vcf.jwt.max-retries:2}") int maxRetries) {

        // Argument order must match the VspJwtFetchServiceImpl constructor.
        // securityConfigurationService is injected but not forwarded. maxRetries comes from
        // vcf.jwt.max-retries and is 2 when unset; a value that is not an integer fails startup
        // when the placeholder is converted to int. httpClientConfigurator must stay @Lazy:
        // httpClientConfigurator needs interceptorFactory, which needs jwtFetchService, which
        // needs httpClientConfigurator. An eager parameter closes that cycle at startup, while the
        // lazy proxy looks up the real bean only on first use.
        return new VspJwtFetchServiceImpl(
                imdsClient,
                trustStoreConfiguration,
                certificateRetrustService,
                endpointResolver,
                httpClientConfigurator,
                maxRetries
        );
    }

    /**
     * Creates an InterceptorFactory bean for creating OkHttp interceptors.
     *
     * @param tokenManager Required token manager
     * @param jwtFetchService Required JWT fetch service
     * @param authznTrustService Required identity service
     * @param certificateRetrustService Optional certificate retrust service
     * @param endpointResolver Optional endpoint resolver
     * @return InterceptorFactory instance
     * @throws Exception if the InterceptorFactory cannot be created
     */
    @Bean
    @ConditionalOnMissingBean
    public InterceptorFactory interceptorFactory(
            TokenManager tokenManager,
            JwtFetchService jwtFetchService,
            @Autowired AuthznTrustService authznTrustService,
            @Autowired(required = false) CertificateRetrustService certificateRetrustService,
            @Autowired(required = false) CertificateBundleEndpointResolver endpointResolver
    ) throws Exception {

        // The two trailing collaborators are optional here, but the default tokenManager requires
        // both. They can only be null when TokenManager is defined by another bean. Any exception
        // from this constructor aborts context startup.
        return new InterceptorFactory(tokenManager, jwtFetchService, authznTrustService, certificateRetrustService, endpointResolver);
    }

    /**
     * Creates an HttpClientConfigurator bean for creating HTTP clients.
     * 
     * @param interceptorFactory The interceptor factory
     * @param trustStoreConfiguration Optional trust store configuration
     * @param securityConfigurationService Optional security configuration service
     * @param trustStoreReloadService Optional service for triggering trust store reload
     * @return HttpClientConfigurator instance
     */
    @Bean
    @ConditionalOnMissingBean
    public HttpClientConfigurator httpClientConfigurator(
            InterceptorFactory interceptorFactory,
            @Autowired(required = false) TrustStoreConfiguration trustStoreConfiguration,
            @Autowired(required = false) SecurityConfigurationService securityConfigurationService,
            @Autowired(required = false) TrustStoreReloadService trustStoreReloadService) {

        // This bean is the eager side of the cycle through interceptorFactory and jwtFetchService.
        // jwtFetchService sees it only through its lazy proxy.
        return new HttpClientConfigurator(interceptorFactory, trustStoreConfiguration, securityConfigurationService, trustStoreReloadService);
    }

    /**
     * Creates a VspClientFactory bean for creating VSP clients.
     * 
     * @param okHttpClientFactory The OkHttp client factory
     * @return VspClientFactory instance
     */
    @Bean
    @ConditionalOnMissingBean
    public VspClientFactory vspClientFactory(OkHttpClientFactory okHttpClientFactory) {
        // Receives the okHttpClientFactory bean in effect, which may be one the application
        // defined instead of the default above.
        return new VspClientFactory(okHttpClientFactory);
    }

    /**
     * Creates an in-cluster K8sClient bean.
     * @return K8sClient instance
     */
    @Bean
    @ConditionalOnMissingBean
    public K8sClient k8sClient() {
        // Any K8sClient bean defined elsewhere suppresses this in-cluster client.
        return K8sClientFactory.createInClusterClient();
    }

    /**
     * Creates an AuthznTrustService bean for identity service operations.
     *
     * @param vspClientFactory The VSP client factory
     * @param k8sClient The Kubernetes client
     * @return AuthznTrustService instance
     */
    @Bean
    @ConditionalOnMissingBean
    public AuthznTrustService identityService(
            VspClientFactory vspClientFactory,
            K8sClient k8sClient) {

        // The bean is named identityService rather than after its type. @ConditionalOnMissingBean
        // matches on the return type, so any AuthznTrustService bean suppresses this one. Lookups
        // by name must use identityService.
        return new AuthznTrustServiceImpl(vspClientFactory, k8sClient);
    }

}
