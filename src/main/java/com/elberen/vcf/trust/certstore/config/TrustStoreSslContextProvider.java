/*
 * Exposes trust store SSL material through the shared SslContextProvider interface. Both calls
 * delegate to the injected TrustStoreConfiguration and add no caching or logic of their own. Any
 * TrustStoreException from that configuration passes straight through to the caller.
 */
package com.elberen.vcf.trust.certstore.config;

import com.elberen.vcf.lcm.common.ssl.SslContextProvider;
import com.elberen.vcf.trust.certstore.exception.TrustStoreException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TrustStoreSslContextProvider implements SslContextProvider {

    private final TrustStoreConfiguration trustStoreConfiguration;

    /**
     * As a component with a single constructor, Spring supplies the configuration bean here.
     */
    public TrustStoreSslContextProvider( TrustStoreConfiguration trustStoreConfiguration ) {
        this.trustStoreConfiguration = trustStoreConfiguration;
        log.info( "TrustStoreSslContextProvider initialized" );
    }

    @Override
    public SSLContext getSSLContext() throws TrustStoreException {
        return trustStoreConfiguration.getSSLContext();
    }

    @Override
    public X509TrustManager getX509TrustManager() throws TrustStoreException {
        return trustStoreConfiguration.getX509TrustManager();
    }
}
