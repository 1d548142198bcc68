// Stand-in for the maker's common library: where a client takes its SSL context from.
package com.elberen.vcf.lcm.common.ssl;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public interface SslContextProvider {

    SSLContext getSSLContext();

    X509TrustManager getX509TrustManager();
}
