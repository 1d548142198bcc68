/*
 * Unit checks of static helpers, run without a Spring context. They cover CertificateUtil parsing,
 * comparison, thumbprints and aliases, using two certificates read from the JDK cacerts. They also
 * cover RetryHelper's retry limit and how it classifies Kubernetes and network errors,
 * HttpClientInterceptorUtil's refusal to add a second interceptor and its TLS error detection, and
 * Utils' token endpoint building.
 */
package com.elberen.vcf.trust;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

import com.elberen.vcf.trust.authzn.common.RetryHelper;
import com.elberen.vcf.trust.authzn.common.Utils;
import com.elberen.vcf.trust.certstore.interceptor.OkHttpCertificateRetrustInterceptor;
import com.elberen.vcf.trust.certstore.interceptor.OkHttpTrustStoreReloadInterceptor;
import com.elberen.vcf.trust.certstore.service.spi.TrustStoreReloadService;
import com.elberen.vcf.trust.certstore.util.CertificateUtil;
import com.elberen.vcf.trust.certstore.util.HttpClientInterceptorUtil;
import io.kubernetes.client.openapi.ApiException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.OkHttpClient;
import org.junit.jupiter.api.Test;

class HelperRulesTest {

    private static List<X509Certificate> jdkCertificates() throws Exception {
        KeyStore cacerts = KeyStore.getInstance("JKS");
        // Reads the running JDK's cacerts with its default password changeit and keeps the
        // certificates under its first two aliases; subList throws if the store holds fewer than
        // two entries.
        try (InputStream in = new FileInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts").toFile())) {
            cacerts.load(in, "changeit".toCharArray());
        }
        List<X509Certificate> certificates = new ArrayList<>();
        for (String alias : Collections.list(cacerts.aliases()).subList(0, 2)) {
            certificates.add((X509Certificate) cacerts.getCertificate(alias));
        }
        return certificates;
    }

    @Test
    void certificateUtilParsesComparesAndNamesCertificates() throws Exception {
        List<X509Certificate> certificates = jdkCertificates();
        String first = CertificateUtil.pemEncode(certificates.get(0), false);
        String second = CertificateUtil.pemEncode(certificates.get(1), false);

        // Concatenated PEMs parse in order, and a blank string yields an empty list. A body
        // without the BEGIN and END lines is reported invalid, and parsing it throws
        // CertificateException.
        assertThat(CertificateUtil.getCertificatesFromPem(first + "\n" + second)).containsExactlyElementsOf(certificates);
        assertThat(CertificateUtil.getCertificatesFromPem(" ")).isEmpty();
        String body = first.replaceAll("-----[A-Z ]+-----", "");
        assertThat(CertificateUtil.isValidPemFormat(body)).isFalse();
        assertThatThrownBy(() -> CertificateUtil.getCertificatesFromPem(body)).isInstanceOf(CertificateException.class);

        // Identity is judged on the certificates, so the encodings produced with either value of
        // pemEncode's boolean flag still match.
        assertThat(CertificateUtil.areCertificatesIdentical(first, CertificateUtil.pemEncode(certificates.get(0), true))).isTrue();
        assertThat(CertificateUtil.areCertificatesIdentical(first, second)).isFalse();
        String thumbprint = CertificateUtil.getThumbprint(certificates.get(0));
        // The thumbprint is 32 uppercase hex bytes joined by colons. The alias ends with it
        // lowercased, with dashes for colons, so AB:01:… becomes _ab-01-….
        assertThat(thumbprint).matches("([0-9A-F]{2}:){31}[0-9A-F]{2}");
        assertThat(CertificateUtil.generateCertificateAlias(certificates.get(0)))
                .matches("[a-z0-9_-]+").endsWith("_" + thumbprint.toLowerCase().replace(':', '-'));
    }

    @Test
    void retryHelperRetriesOnlyRetryableErrorsWithinTheLimit() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // The action fails with 503 on attempts one and two and succeeds on the third. With a
        // limit of 3, the result is done after exactly three calls.
        assertThat(RetryHelper.executeWithRetry(() -> {
            if (attempts.incrementAndGet() < 3) {
                throw new ApiException(503, "unavailable");
            }
            return "done";
        }, "flaky", RetryHelper::isRetryableKubernetesApiError, 3, 1)).isEqualTo("done");
        assertThat(attempts).hasValue(3);

        attempts.set(0);
        // A 404 is not retryable, so the first failure is rethrown at once and the counter stays
        // at 1.
        assertThatThrownBy(() -> RetryHelper.executeWithRetry(() -> {
            attempts.incrementAndGet();
            throw new ApiException(404, "missing");
        }, "missing", RetryHelper::isRetryableKubernetesApiError, 3, 1)).isInstanceOf(ApiException.class);
        assertThat(attempts).hasValue(1);

        // A 429 counts as retryable and a 403 does not. A RuntimeException caused by an
        // IOException counts as a network error, but a plain IllegalStateException does not.
        assertThat(RetryHelper.isRetryableKubernetesApiError(new ApiException(429, "slow down"))).isTrue();
        assertThat(RetryHelper.isRetryableKubernetesApiError(new ApiException(403, "forbidden"))).isFalse();
        assertThat(RetryHelper.isRetryableNetworkError(new RuntimeException(new IOException("reset")))).isTrue();
        assertThat(RetryHelper.isRetryableNetworkError(new IllegalStateException("bug"))).isFalse();
    }

    @Test
    void interceptorsAreAddedOnceAndTlsFailuresAreRecognised() {
        OkHttpTrustStoreReloadInterceptor reload = new OkHttpTrustStoreReloadInterceptor(mock(TrustStoreReloadService.class));
        // Adding the same reload interceptor twice leaves one. A client that already holds a
        // retrust interceptor gets no reload interceptor either, so it still has exactly one.
        OkHttpClient once = HttpClientInterceptorUtil.addReloadInterceptorIfAbsent(new OkHttpClient(), reload);
        assertThat(HttpClientInterceptorUtil.addReloadInterceptorIfAbsent(once, reload).interceptors()).hasSize(1);
        OkHttpClient retrusting = new OkHttpClient.Builder().addInterceptor(mock(OkHttpCertificateRetrustInterceptor.class)).build();
        assertThat(HttpClientInterceptorUtil.addReloadInterceptorIfAbsent(retrusting, reload).interceptors()).hasSize(1);

        // A CertificateException as the cause makes this an SSL error; a plain connection refusal
        // does not.
        assertThat(HttpClientInterceptorUtil.isSslError(new IOException("call failed", new CertificateException("expired")))).isTrue();
        assertThat(HttpClientInterceptorUtil.isSslError(new IOException("Connection refused"))).isFalse();

        // The trailing slash of the base URL is dropped before the token path is appended. A blank
        // value in the one-argument form is refused with IllegalArgumentException.
        assertThat(Utils.getVMSPTokenEndpoint("https://vsp.local:8443/", "https"))
                .isEqualTo("https://vsp.local:8443/api/v1/identity/token");
        assertThatThrownBy(() -> Utils.getVMSPTokenEndpoint(" ")).isInstanceOf(IllegalArgumentException.class);
    }
}
