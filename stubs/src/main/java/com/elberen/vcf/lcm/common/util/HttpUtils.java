// Stand-in for the maker's common library: HTTP clients that use the SSL context the service hands in.
package com.elberen.vcf.lcm.common.util;

import com.elberen.vcf.lcm.common.ssl.SslContextProvider;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

public final class HttpUtils {

    private static volatile SslContextProvider sslContextProvider;

    private HttpUtils() {
    }

    public static void setSslContextProvider(SslContextProvider provider) {
        sslContextProvider = provider;
    }

    public static SslContextProvider getSslContextProvider() {
        return sslContextProvider;
    }

    public static RestClient createRestClient(int connectTimeoutSeconds, int readTimeoutSeconds) {
        PoolingHttpClientConnectionManagerBuilder connections = PoolingHttpClientConnectionManagerBuilder.create()
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                        .setConnectTimeout(Timeout.ofSeconds(connectTimeoutSeconds))
                        .setSocketTimeout(Timeout.ofSeconds(readTimeoutSeconds))
                        .build());
        SslContextProvider provider = sslContextProvider;
        if (provider != null) {
            connections.setTlsSocketStrategy(new DefaultClientTlsStrategy(provider.getSSLContext()));
        }
        return RestClient.builder()
                .requestFactory(new HttpComponentsClientHttpRequestFactory(
                        HttpClients.custom().setConnectionManager(connections.build()).build()))
                .build();
    }

    /** Retries a request that got a 5xx answer, or failed with an I/O error, up to maxRetries times. */
    public static class ServerErrorHttpRequestRetryStrategy extends DefaultHttpRequestRetryStrategy {

        private final int maxRetries;

        public ServerErrorHttpRequestRetryStrategy(int maxRetries, TimeValue interval) {
            super(maxRetries, interval);
            this.maxRetries = maxRetries;
        }

        @Override
        public boolean retryRequest(HttpResponse response, int execCount, HttpContext context) {
            // Unlike Apache's DefaultHttpRequestRetryStrategy, which retries an answer only for
            // 429 and 503, this retries every status from 500 up, 501 included, and never 429;
            // retries after an I/O error come unchanged from the parent class.
            return execCount <= maxRetries && response.getCode() >= 500;
        }
    }
}
