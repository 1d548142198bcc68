/*
 * Tests outbound authentication. HttpClientConfigurator and InterceptorFactory attach credentials
 * for each IdentityProvider to OkHttp, RestTemplate and RestClient clients. Each client then calls
 * the STAND_INS /downstream endpoint, whose JSON reply carries a principal field. Service accounts
 * are first created in VSP and saved to a Secret through AuthznTrustService, and the tests compare
 * the principal with that account's client id. Further tests cover token caching and refetch,
 * rejected combinations and credentials, JwtFetchService for client credentials and IMDS, and SSL
 * setup with and without a TrustStoreConfiguration.
 */
package com.elberen.vcf.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elberen.vcf.trust.authzn.exception.IMDSClientException;
import com.elberen.vcf.trust.authzn.exception.JWTFetchException;
import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.jwt.IMDSClient;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.AuthorizationGrantType;
import com.elberen.vcf.trust.authzn.model.CreateServiceAccountRequest;
import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.authzn.model.ServiceAccount;
import com.elberen.vcf.trust.authzn.model.VspConnection;
import com.elberen.vcf.trust.authzn.service.HttpClientConfigurator;
import com.elberen.vcf.trust.authzn.service.OpsNetworksAuthHelper;
import com.elberen.vcf.trust.authzn.service.impl.VspJwtFetchServiceImpl;
import com.elberen.vcf.trust.authzn.service.interceptor.InterceptorFactory;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;
import com.elberen.vcf.trust.authzn.service.spi.JwtFetchService;
import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;

class OutboundAuthenticationTest extends ExampleHostTestBase {

    @Autowired
    private HttpClientConfigurator configurator;
    @Autowired
    private InterceptorFactory interceptorFactory;
    @Autowired
    private AuthznTrustService authznTrustService;
    @Autowired
    private JwtFetchService jwtFetchService;
    @Autowired
    private TrustStoreConfiguration trustStoreConfiguration;

    private static String host() {
        return STAND_INS.https.hostAndPort();
    }

    private static String downstream() {
        return STAND_INS.https.baseUrl() + "/downstream";
    }

    /** Creates the component's account in VSP and stores it in a Secret, where the providers look it up. */
    private ServiceAccount account(AuthComponentType type) {
        // Every call uses clientName outbound, componentId outbound-1 and role admin, varying only
        // the component type. The tests compare the downstream principal with the client id
        // returned here.
        return authznTrustService.createServiceAccount(
                VspConnection.of(host(), STAND_INS.https.adminUser, STAND_INS.https.adminPassword),
                CreateServiceAccountRequest.builder().clientName("outbound").componentType(type)
                        .componentId("outbound-1").role("admin").saveToKubernetes(true).forceCreate(true).build());
    }

    private static Object principal(RestClient client) {
        return client.get().uri(downstream()).retrieve().body(Map.class).get("principal");
    }

    private static Object principal(RestTemplate template) {
        return template.getForObject(downstream(), Map.class).get("principal");
    }

    /**
     * RestTemplate and RestClient throw on error statuses, but OkHttp returns any status. This
     * overload therefore asserts 200 itself before reading the body.
     */
    private static Object principal(OkHttpClient client) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(downstream()).build()).execute()) {
            assertThat(response.code()).isEqualTo(200);
            return new ObjectMapper().readValue(response.body().string(), Map.class).get("principal");
        }
    }

    @Test
    void everyIdentityProviderReachesTheDownstreamWithItsOwnCredential() throws Exception {
        // VSP_LEGACY with PASSWORD sends the admin user and password as given, and the downstream
        // sees that user name. The component type argument is null here.
        OkHttpClient legacy = configurator.configure(new OkHttpClient(), IdentityProvider.VSP_LEGACY,
                AuthorizationGrantType.PASSWORD, "https", host(), STAND_INS.https.adminUser,
                STAND_INS.https.adminPassword, null);
        assertThat(principal(legacy)).isEqualTo(STAND_INS.https.adminUser);

        // No credentials are passed. The principal is the IMDS identity, the same subject that
        // fetchJWTFromInternal returns later.
        RestTemplate imds = configurator.configureWithVspImds(new RestTemplate());
        assertThat(principal(imds)).isEqualTo("vcf-fleet-lcm/instance-1/imds");

        ServiceAccount vcfa = account(AuthComponentType.VCFA);
        // Client credentials use the VCFA account's own id and secret, so the downstream sees that
        // client id.
        RestClient clientCredentials = configurator.configure(RestClient.create(), IdentityProvider.VSP_IS,
                AuthorizationGrantType.CLIENT_CREDENTIALS, "https", host(), vcfa.getClientId(), vcfa.getClientSecret(),
                AuthComponentType.VCFA, Duration.ofSeconds(10), Duration.ofSeconds(10));
        assertThat(principal(clientCredentials)).isEqualTo(vcfa.getClientId());

        ServiceAccount vsp = account(AuthComponentType.VSP);
        // The "user" and "password" passed here are not the account's. The principal still turns
        // out to be the VSP account's client id, so the request went out under the stored service
        // account for AuthComponentType.VSP. The OPS and VRNI cases below work the same way.
        RestTemplate password = configurator.configureAuth(configurator.configureSsl(new RestTemplate()),
                IdentityProvider.VSP_IS, AuthorizationGrantType.PASSWORD, "https", host(), "user", "password",
                AuthComponentType.VSP);
        assertThat(principal(password)).isEqualTo(vsp.getClientId());

        ServiceAccount ops = account(AuthComponentType.OPS);
        RestClient opsClient = configurator.configure(RestClient.create(), IdentityProvider.OPS,
                AuthorizationGrantType.PASSWORD, "https", host(), "user", "password", AuthComponentType.OPS);
        assertThat(principal(opsClient)).isEqualTo(ops.getClientId());

        ServiceAccount networks = account(AuthComponentType.OPS_NETWORKS);
        RestTemplate vrni = configurator.configure(new RestTemplate(), IdentityProvider.VRNI,
                AuthorizationGrantType.PASSWORD, "https", host(), "user", "password", AuthComponentType.OPS_NETWORKS);
        assertThat(principal(vrni)).isEqualTo(networks.getClientId());

        RestClient sslOnly = configurator.configureSsl(RestClient.create());
        // OpsNetworksAuthHelper returns headers outside any interceptor. The client has only SSL
        // configured, so these headers, set per request, are its only credentials, and they
        // resolve to the OPS_NETWORKS account.
        Map<String, String> headers = new OpsNetworksAuthHelper(sslOnly, "https", host(), "user", "password",
                authznTrustService).getAuthHeaders();
        assertThat(sslOnly.get().uri(downstream()).headers(h -> headers.forEach(h::set)).retrieve().body(Map.class))
                .containsEntry("principal", networks.getClientId());
    }

    @Test
    void tokenIsCachedAndRefetchedAfterTheServerRejectsIt() {
        // The client is configured before the account exists. The account is created after
        // configure and before the first request, and the request still succeeds.
        RestClient client = configurator.configure(RestClient.create(), IdentityProvider.VRNI_91x,
                AuthorizationGrantType.PASSWORD, "https", host(), "user", "password", AuthComponentType.OPS_NETWORKS);
        account(AuthComponentType.OPS_NETWORKS);
        // Two requests raise the issued count by one, because the second reuses the cached token.
        int issued = STAND_INS.https.networksTokensIssued();
        principal(client);
        principal(client);
        assertThat(STAND_INS.https.networksTokensIssued()).isEqualTo(issued + 1);

        // After the server sessions restart, the cached token is refused. The call still succeeds
        // and the counter reads exactly 1, so one new token was fetched after the reset.
        STAND_INS.https.restartNetworksSessions();
        assertThat(principal(client)).isNotNull();
        assertThat(STAND_INS.https.networksTokensIssued()).isEqualTo(1);
    }

    @Test
    void rejectedCombinationsAndCredentialsFailAsTheCodeChose() {
        // The factory refuses VRNI for an OkHttpClient with IllegalArgumentException, while the
        // same provider works on a RestTemplate above.
        assertThatThrownBy(() -> interceptorFactory.create(new OkHttpClient(), IdentityProvider.VRNI, "https", host(),
                "user", "password", AuthComponentType.OPS_NETWORKS))
                .isInstanceOf(IllegalArgumentException.class);

        OkHttpClient wrongPassword = configurator.configure(new OkHttpClient(), IdentityProvider.VSP_LEGACY,
                AuthorizationGrantType.PASSWORD, "https", host(), STAND_INS.https.adminUser, "wrong", null);
        // OkHttp interceptors may throw only IOException, so the TokenProviderException for a
        // wrong password arrives as the cause of an IOException.
        assertThatThrownBy(() -> principal(wrongPassword))
                .isInstanceOf(IOException.class).hasCauseInstanceOf(TokenProviderException.class);
    }

    @Test
    void jwtFetchServiceFetchesClientCredentialTokensAndTheImdsIdentity() throws Exception {
        ServiceAccount vcfa = account(AuthComponentType.VCFA);
        // Valid client credentials give a non-blank access token, and a wrong secret raises
        // JWTFetchException instead.
        assertThat(jwtFetchService.fetchJWT(vcfa.getClientId(), vcfa.getClientSecret(), host(), "https")
                .getAccessToken().getValue()).isNotBlank();
        assertThatThrownBy(() -> jwtFetchService.fetchJWT(vcfa.getClientId(), "wrong", host(), "https"))
                .isInstanceOf(JWTFetchException.class);

        assertThat(jwtFetchService.fetchJWTFromInternal().getJWTClaimsSet().getSubject())
                .isEqualTo("vcf-fleet-lcm/instance-1/imds");
        // An IMDS client at a refused port, with two retries and a 10 ms base delay, fails
        // quickly. The service, built with nulls elsewhere, lets IMDSClientException through as
        // thrown.
        IMDSClient unreachable = new IMDSClient();
        ReflectionTestUtils.setField(unreachable, "imdsBaseUrl", "http://127.0.0.1:" + freePort());
        ReflectionTestUtils.setField(unreachable, "maxRetries", 2);
        ReflectionTestUtils.setField(unreachable, "baseDelayMs", 10);
        assertThatThrownBy(() -> new VspJwtFetchServiceImpl(unreachable, null, null, null, null, 2).fetchJWTFromInternal())
                .isInstanceOf(IMDSClientException.class);
    }

    @Test
    void sslConfigurationNeedsNoSecurityConfigurationService() throws Exception {
        // Only the trust store is supplied, so the TLS handshake with the STAND_INS server
        // succeeds but no credentials are sent. OkHttp returns the 401, while RestTemplate throws
        // HttpClientErrorException.Unauthorized.
        HttpClientConfigurator withStore = new HttpClientConfigurator(interceptorFactory, trustStoreConfiguration, null, null);
        OkHttpClient okHttp = withStore.configureSsl(new OkHttpClient());
        try (Response response = okHttp.newCall(new Request.Builder().url(downstream()).build()).execute()) {
            assertThat(response.code()).isEqualTo(401);
        }
        RestTemplate template = withStore.configureSsl(new RestTemplate());
        assertThatThrownBy(() -> principal(template)).isInstanceOf(HttpClientErrorException.Unauthorized.class);

        // Without a TrustStoreConfiguration the client keeps the JVM's default trust. The call
        // fails before any HTTP status arrives, and RestClient reports it as
        // ResourceAccessException.
        RestClient jvmDefaults = new HttpClientConfigurator(interceptorFactory, null, null, null)
                .configureSsl(RestClient.create());
        assertThatThrownBy(() -> principal(jvmDefaults)).isInstanceOf(ResourceAccessException.class);
    }
}
