/*
 * Wraps an X509ExtendedTrustManager and forwards every trust check and getAcceptedIssuers to
 * whichever delegate is current. An SSLContext built once with this wrapper keeps holding it.
 * Calling updateDelegate therefore changes the trust decisions of later handshakes without
 * rebuilding any client or context.
 */
package com.elberen.vcf.trust.certstore.service.impl;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A trust manager that hands every check to its current delegate, so a reload changes what an
 * existing SSLContext trusts.
 */
public class DynamicX509TrustManager extends X509ExtendedTrustManager {

    /**
     * volatile, so a delegate set by updateDelegate on one thread is seen by handshake threads
     * without locking. Each method reads the field once, so a single check uses one delegate
     * throughout.
     */
    private volatile X509ExtendedTrustManager delegate;

    public DynamicX509TrustManager( X509ExtendedTrustManager delegate ) {
        this.delegate = delegate;
    }

    /**
     * A check that has already read the old delegate finishes with it; only checks that start
     * afterwards use the new one.
     */
    public void updateDelegate( X509ExtendedTrustManager newDelegate ) {
        this.delegate = newDelegate;
    }

    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType, Socket socket ) throws CertificateException {
        delegate.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType, Socket socket ) throws CertificateException {
        delegate.checkServerTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType, SSLEngine engine ) throws CertificateException {
        delegate.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType, SSLEngine engine ) throws CertificateException {
        delegate.checkServerTrusted(chain, authType, engine);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
