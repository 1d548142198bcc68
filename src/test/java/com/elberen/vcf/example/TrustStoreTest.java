/*
 * Drives the host's trust-store services against two HTTPS servers. The one in STAND_INS has a
 * certificate the store trusts from start-up; SECOND gets a new certificate on each
 * switchCertificate, so a client must reload or re-trust before its calls succeed. Certificates
 * live in the Kubernetes ConfigMap example-certificate-store, and storeFromOutside writes to it
 * past the injected service to exercise change detection. A 401 from /downstream means the TLS
 * handshake completed, while an untrusted certificate fails with certificate_unknown. The last
 * test starts a separate context whose merge fails.
 */
package com.elberen.vcf.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elberen.vcf.common.k8s.K8sClient;
import com.elberen.vcf.lcm.common.util.HttpUtils;
import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.authzn.service.HttpClientConfigurator;
import com.elberen.vcf.trust.authzn.service.interceptor.InterceptorFactory;
import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;
import com.elberen.vcf.trust.certstore.config.TrustStoreProperties;
import com.elberen.vcf.trust.certstore.config.TrustStoreSslContextProvider;
import com.elberen.vcf.trust.certstore.exception.CertificateConfigMapException;
import com.elberen.vcf.trust.certstore.exception.TrustStoreException;
import com.elberen.vcf.trust.certstore.service.CertificateBundleEndpointResolver;
import com.elberen.vcf.trust.certstore.service.impl.CertificateConfigMapServiceImpl;
import com.elberen.vcf.trust.certstore.service.spi.CertificateConfigMapService;
import com.elberen.vcf.trust.certstore.service.spi.CertificateRetrustService;
import com.elberen.vcf.trust.certstore.service.spi.TrustStoreMergeService;
import com.elberen.vcf.trust.certstore.service.spi.TrustStoreReloadService;
import com.elberen.vcf.trust.certstore.util.CertificateUtil;
import com.elberen.vcf.trust.certstore.util.HttpClientInterceptorUtil;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import standin.HttpsStandIn;

/** Runs against a second HTTPS stand-in of its own, whose server certificate it switches. */
class TrustStoreTest extends ExampleHostTestBase {

    /**
     * The ConfigMap that storeFromOutside writes and the tests read back; it has to be the one the
     * host's store watches for the outside writes to be picked up.
     */
    private static final String CONFIG_MAP = "example-certificate-store";
    private static final HttpsStandIn SECOND;

    static {
        try {
            // SECOND is a static final field whose constructor throws checked exceptions, so it is
            // built in a static block, with its files under STAND_INS.dir/second.
            SECOND = new HttpsStandIn(STAND_INS.dir.resolve("second"), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    private TrustStoreConfiguration trustStoreConfiguration;
    @Autowired
    private TrustStoreProperties properties;
    @Autowired
    private TrustStoreMergeService mergeService;
    @Autowired
    private CertificateConfigMapService certificateStore;
    @Autowired
    private TrustStoreReloadService reloadService;
    @Autowired
    private CertificateRetrustService retrustService;
    @Autowired
    private CertificateBundleEndpointResolver endpointResolver;
    @Autowired
    private HttpClientConfigurator configurator;
    @Autowired
    private InterceptorFactory interceptorFactory;
    @Autowired
    private K8sClient k8sClient;

    @AfterAll
    static void stopSecond() {
        // SECOND is static and outlives every test, so it is stopped once after all of them.
        SECOND.stop();
    }

    private static int status(OkHttpClient client, String baseUrl) throws IOException {
        // Returns the status and closes the response through try-with-resources. A TLS failure
        // surfaces as an exception from execute, which the tests catch with assertThatThrownBy.
        try (Response response = client.newCall(new Request.Builder().url(baseUrl + "/downstream").build()).execute()) {
            return response.code();
        }
    }

    private static int status(RestClient client) {
        // exchange hands back the raw status without RestClient's default error handling, so a 401
        // comes back as a value instead of being thrown.
        return client.get().uri(SECOND.baseUrl() + "/downstream").exchange((request, response) -> response.getStatusCode().value());
    }

    /** A client on the store's SSL context, without interceptors. */
    private OkHttpClient plainClient() {
        // The socket factory and trust manager come from the store's context, so certificates
        // added to that context later are trusted by this client without rebuilding it.
        return new OkHttpClient.Builder().sslSocketFactory(trustStoreConfiguration.getSSLContext().getSocketFactory(),
                trustStoreConfiguration.getX509TrustManager()).build();
    }

    /** Writes the certificate to the ConfigMap as another replica would, unknown to this host's store service. */
    private static void storeFromOutside(K8sClient k8sClient, String key, String pem) throws Exception {
        new CertificateConfigMapServiceImpl(k8sClient, CONFIG_MAP).addOrUpdateCertificate(key, pem);
    }

    private boolean stored(String pem) throws Exception {
        // Compares certificate content rather than PEM text, so two encodings of one certificate
        // count as the same.
        return certificateStore.getAllCertificates().values().stream().anyMatch(p -> CertificateUtil.areCertificatesIdentical(p, pem));
    }

    /** Gives the second stand-in a new certificate, announced by a bundle signed with one the store trusts. */
    private void switchFromTrustedCertificate(String alias) throws Exception {
        // Order matters. After the first switch, the new certificate is added, so it is the
        // trusted one when the second switch takes effect. The reload then brings the store up to
        // date with the ConfigMap before any retrust is tried.
        SECOND.switchCertificate();
        trustStoreConfiguration.addCertificateAndReload(alias, SECOND.certificatePem());
        SECOND.switchCertificate();
        reloadService.checkConfigMapsAndReloadIfChanged();
    }

    @Test
    void startUpMergesTheSourcesAndClientsTrustExactlyTheStore() throws Exception {
        // Start-up must have registered the BCFIPS and BCJSSE providers and installed
        // TrustStoreSslContextProvider as the provider used by HttpUtils.
        assertThat(Security.getProvider("BCFIPS")).isNotNull();
        assertThat(Security.getProvider("BCJSSE")).isNotNull();
        assertThat(HttpUtils.getSslContextProvider()).isInstanceOf(TrustStoreSslContextProvider.class);
        assertThat(trustStoreConfiguration.getAllTrustedCertificates())
                .contains(CertificateUtil.getCertificatesFromPem(STAND_INS.https.certificatePem()).get(0));
        String cacerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts").toString();
        // Merging the JDK cacerts explicitly yields its full set of more than 100 certificates;
        // the check below shows the store itself does not take them in.
        assertThat(mergeService.mergeAllSources(cacerts, "changeit", null).size()).isGreaterThan(100);
        List<X509Certificate> trusted = trustStoreConfiguration.getAllTrustedCertificates();
        // Setting only the path must not change the trusted set while the cacerts source stays
        // disabled. The finally block restores the empty path because the properties object is
        // shared with the other tests.
        properties.getJavaCaCerts().setSourceCacertsPath(cacerts); // a path, but the source stays disabled
        try {
            assertThat(trustStoreConfiguration.getAllTrustedCertificates()).hasSameSizeAs(trusted);
        } finally {
            properties.getJavaCaCerts().setSourceCacertsPath("");
        }

        // A configureSsl client trusts exactly the store: the STAND_INS server answers 401, but
        // SECOND, just switched to an unknown certificate, fails the handshake.
        SECOND.switchCertificate();
        OkHttpClient client = configurator.configureSsl(new OkHttpClient());
        assertThat(status(client, STAND_INS.https.baseUrl())).isEqualTo(401);
        assertThatThrownBy(() -> status(client, SECOND.baseUrl())).hasMessageContaining("certificate_unknown");
    }

    @Test
    void certificateAddedAndReloadedIsTrustedByAnExistingContext() throws Exception {
        SECOND.switchCertificate();
        // This client has no interceptors, so the failure stands until the certificate is added to
        // the context.
        OkHttpClient client = plainClient();
        assertThatThrownBy(() -> status(client, SECOND.baseUrl())).hasMessageContaining("certificate_unknown");

        // addCertificateAndReload stores the certificate under the alias in the ConfigMap and
        // reloads the live context, so the same client succeeds on its next call.
        trustStoreConfiguration.addCertificateAndReload("second-added", SECOND.certificatePem());
        assertThat(status(client, SECOND.baseUrl())).isEqualTo(401);
        assertThat(k8sClient.getConfigMapInCurrentNamespace(CONFIG_MAP).getData()).containsKey("second-added");
    }

    @Test
    void reloadInterceptorsRecoverOnceTheConfigMapChanges() throws Exception {
        // Brings the reload service up to date with the ConfigMap first, so that only the outside
        // write below counts as a change.
        reloadService.checkConfigMapsAndReloadIfChanged();
        SECOND.switchCertificate();
        OkHttpClient okHttp = configurator.configureSsl(new OkHttpClient());
        assertThatThrownBy(() -> status(okHttp, SECOND.baseUrl())).hasMessageContaining("certificate_unknown");
        storeFromOutside(k8sClient, "second-okhttp", SECOND.certificatePem());
        // The same client succeeds after storeFromOutside with no explicit reload call, which
        // relies on what configureSsl attached to it.
        assertThat(status(okHttp, SECOND.baseUrl())).isEqualTo(401);

        SECOND.switchCertificate();
        RestClient restClient = configurator.configureSsl(RestClient.create());
        // With RestClient the handshake failure arrives wrapped in a ResourceAccessException
        // rather than as the raw I/O exception.
        assertThatThrownBy(() -> status(restClient)).isInstanceOf(ResourceAccessException.class);
        storeFromOutside(k8sClient, "second-spring", SECOND.certificatePem());
        assertThat(status(restClient)).isEqualTo(401);
    }

    @Test
    void retrustInterceptorsFetchTheSignedBundleAndTrustTheNewChain() throws Exception {
        // Each block leaves SECOND on an untrusted certificate whose predecessor is trusted, then
        // recovers a different way: the OkHttp retrust interceptor, the Spring one, and a direct
        // retrustWithTheServer call on a resolved endpoint.
        switchFromTrustedCertificate("second-okhttp-old");
        OkHttpClient okHttp = HttpClientInterceptorUtil.addRetrustInterceptorIfAbsent(plainClient(),
                interceptorFactory.createOkHttpRetrustInterceptor(IdentityProvider.VSP_IS));
        assertThat(status(okHttp, SECOND.baseUrl())).isEqualTo(401);
        // Retrust also writes the new certificate to the ConfigMap, not only into the live
        // context.
        assertThat(stored(SECOND.certificatePem())).isTrue();

        switchFromTrustedCertificate("second-spring-old");
        RestClient sslOnly = configurator.configureSsl(RestClient.create());
        RestClient restClient = HttpClientInterceptorUtil.addRetrustInterceptorIfAbsent(sslOnly,
                interceptorFactory.createSpringRetrustInterceptor(IdentityProvider.OPS));
        assertThat(status(restClient)).isEqualTo(401);

        switchFromTrustedCertificate("second-vrni-old");
        assertThat(retrustService.retrustWithTheServer(endpointResolver.resolve(IdentityProvider.VRNI_91x,
                URI.create(SECOND.baseUrl())))).isTrue();
        assertThat(status(plainClient(), SECOND.baseUrl())).isEqualTo(401);

        SECOND.switchCertificate();
        // addTrustedCertificates trusts a given chain directly, without fetching anything from the
        // server.
        retrustService.addTrustedCertificates(CertificateUtil.getCertificatesFromPem(SECOND.certificatePem()));
        assertThat(status(plainClient(), SECOND.baseUrl())).isEqualTo(401);
    }

    @Test
    void forgedOrExpiredBundlesAreRejectedAndNothingIsStored() throws Exception {
        switchFromTrustedCertificate("second-forged-old");
        Map<String, String> before = certificateStore.getAllCertificates();
        String endpoint = endpointResolver.resolve(IdentityProvider.VSP_IS, URI.create(SECOND.baseUrl()));
        // Each fault value is passed to the server as a query parameter, and every one must make
        // retrustWithTheServer return false.
        for (String fault : new String[] {"kid", "signature", "sub", "expired"}) {
            assertThat(retrustService.retrustWithTheServer(endpoint + "?fault=" + fault)).as(fault).isFalse();
        }
        // Comparing the whole map before and after shows that no rejected bundle wrote anything.
        assertThat(certificateStore.getAllCertificates()).isEqualTo(before);
        assertThat(stored(SECOND.certificatePem())).isFalse();
    }

    @Test
    void certificateStoreKeepsCertificatesInTheNamedConfigMap() throws Exception {
        String first = SECOND.certificatePem();
        String other = STAND_INS.https.certificatePem();
        // Starts from no ConfigMap: a missing one reads as empty rather than failing.
        certificateStore.deleteConfigMap();
        assertThat(certificateStore.configMapExists()).isFalse();
        assertThat(certificateStore.getAllCertificates()).isEmpty();

        // addOrUpdateCertificate returns true only when it writes. The same PEM again gives false;
        // a different PEM under the same key gives true.
        assertThat(certificateStore.addOrUpdateCertificate("a", first)).isTrue();
        assertThat(k8sClient.getConfigMapInCurrentNamespace(CONFIG_MAP).getData()).containsEntry("a", first);
        assertThat(certificateStore.addOrUpdateCertificate("a", first)).isFalse();
        assertThat(certificateStore.addOrUpdateCertificate("a", other)).isTrue();
        assertThat(certificateStore.getCertificate("a")).isEqualTo(other);

        // hasConfigMapChanged reports false after this service's own writes, reports true once
        // after an outside write, and then false again until the next change.
        assertThat(certificateStore.hasConfigMapChanged()).isFalse();
        storeFromOutside(k8sClient, "b", first);
        assertThat(certificateStore.hasConfigMapChanged()).isTrue();
        assertThat(certificateStore.hasConfigMapChanged()).isFalse();
        assertThat(certificateStore.getAllCertificates()).containsOnlyKeys("a", "b");

        // After an outside write, a delete through this service does not hide the change; the next
        // check still reports true.
        storeFromOutside(k8sClient, "d", first);
        certificateStore.deleteCertificate("a");
        assertThat(certificateStore.hasConfigMapChanged()).isTrue();
        assertThat(certificateStore.getCertificate("a")).isNull();
        assertThat(certificateStore.configMapExists()).isTrue();
        // Stripping the BEGIN and END lines leaves text that is not PEM, which is refused with
        // CertificateConfigMapException.
        assertThatThrownBy(() -> certificateStore.addOrUpdateCertificate("c", first.replaceAll("-----[A-Z ]+-----", "")))
                .isInstanceOf(CertificateConfigMapException.class);
    }

    @Test
    void mergeFailureAtStartUpStopsTheContext() throws Exception {
        // A cacerts source holding a secret key: the entry has no certificate to merge.
        KeyStore cacerts = KeyStore.getInstance("PKCS12", "SUN");
        // load(null, null) initialises an empty keystore so that the entry can be added.
        cacerts.load(null, null);
        cacerts.setEntry("key", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection("changeit".toCharArray()));
        Path file = STAND_INS.dir.resolve("secret-key-cacerts.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            cacerts.store(out, "changeit".toCharArray());
        }
        // A fresh context with the cacerts source enabled and pointed at this file must fail to
        // start, with TrustStoreException somewhere in the cause chain. server.port=0 lets it take
        // a random port, away from the running context.
        assertThatThrownBy(() -> new SpringApplicationBuilder(ExampleApplication.class).run("--server.port=0",
                "--internal.server.port=0", "--vcf.authzn.imds-endpoint=" + STAND_INS.imds.baseUrl(),
                "--vcf.truststore.java-ca-certs.enabled=true", "--vcf.truststore.java-ca-certs.source-cacerts-path=" + file))
                .satisfies(e -> assertThat(ExceptionUtils.getThrowableList(e)).hasAtLeastOneElementOfType(TrustStoreException.class));
    }
}
