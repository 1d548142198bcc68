// Stand-in for the maker's SDK library: builds the OkHttp clients of the SDK clients, with the service's SSL context when one is set.
package com.elberen.vcf.lcm.sdk.common;

import com.elberen.vcf.lcm.common.ssl.SslContextProvider;
import com.elberen.vcf.lcm.common.util.HttpUtils;
import okhttp3.OkHttpClient;

public class OkHttpClientFactory {

    public OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        SslContextProvider provider = HttpUtils.getSslContextProvider();
        if (provider != null) {
            builder.sslSocketFactory(provider.getSSLContext().getSocketFactory(), provider.getX509TrustManager());
        }
        return builder.build();
    }
}
