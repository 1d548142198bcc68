/*
 * Tests inbound token checks end to end. VSP and OPS tokens issued by the STAND_INS HTTPS server
 * are sent to the /example endpoints, and the tests check the status code, the resolved principal
 * and authorities, and the error code for each kind of rejected token. Other tests check that the
 * internal connector needs no token. The last two drive STSAdapter, IMDSClient and
 * JwtValidateServiceImpl directly, outside the Spring context, to check key reload and retry
 * timing.
 */
package com.elberen.vcf.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elberen.vcf.lcm.common.api.model.ErrorResponse;
import com.elberen.vcf.trust.authzn.common.UtilType;
import com.elberen.vcf.trust.authzn.exception.JWTValidationException;
import com.elberen.vcf.trust.authzn.jwt.IMDSClient;
import com.elberen.vcf.trust.authzn.jwt.STSAdapter;
import com.elberen.vcf.trust.authzn.service.impl.JwtValidateServiceImpl;
import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWTClaimsSet;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

class InboundAuthorizationTest extends ExampleHostTestBase {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private TrustStoreConfiguration trustStoreConfiguration;

    /**
     * A null token sends no Authorization header at all, which is how the missing-header case is
     * reached. Otherwise setBearerAuth writes "Bearer " followed by the token.
     */
    private <T> ResponseEntity<T> call(HttpMethod method, String url, String token, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.setBearerAuth(token);
        }
        return rest.exchange(url, method, new HttpEntity<>(headers), type);
    }

    /**
     * Always calls GET /example/fleet and fails the test unless the answer is 401, so callers
     * compare only the returned code.
     */
    private String errorCode(String token) {
        ResponseEntity<ErrorResponse> response = call(HttpMethod.GET, "/example/fleet", token, ErrorResponse.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        return response.getBody().getErrorCode();
    }

    @Test
    void vspFleetAdminTokenReachesViewerAndAdminMethods() throws Exception {
        // The first argument comes back as the principal. The role yields the single authority
        // ROLE_VSP_VCF_FLEET_LCM_ADMIN, which both the viewer GET and the admin POST accept.
        String token = STAND_INS.https.issueVspToken("vcf-fleet-lcm/fleet-1/app", "vcf-fleet-lcm:admin");

        ResponseEntity<Map> viewer = call(HttpMethod.GET, "/example/fleet", token, Map.class);
        assertThat(viewer.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(viewer.getBody()).containsEntry("principal", "vcf-fleet-lcm/fleet-1/app")
                .containsEntry("authorities", List.of("ROLE_VSP_VCF_FLEET_LCM_ADMIN"));
        assertThat(call(HttpMethod.POST, "/example/fleet", token, Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void opsPermissionsMapToOpsRolesAndViewerCannotManage() throws Exception {
        String manager = STAND_INS.https.issueOpsToken("opsadmin", "vcf_ops/vcf-fleet-lcm:manage_lifecycle");
        ResponseEntity<Map> managed = call(HttpMethod.POST, "/example/fleet", manager, Map.class);
        assertThat(managed.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(managed.getBody()).containsEntry("authorities", List.of("ROLE_OPS_VCF_FLEET_LCM_MANAGE_LIFECYCLE"));

        String viewer = STAND_INS.https.issueOpsToken("opsviewer", "vcf_ops/vcf-fleet-lcm:view_lifecycle");
        assertThat(call(HttpMethod.GET, "/example/fleet", viewer, Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        // The view_lifecycle token authenticates but is refused on the admin POST. A valid token
        // with too little role gets 403, not 401.
        assertThat(call(HttpMethod.POST, "/example/fleet", viewer, Map.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void rejectedTokensAnswer401WithTheirOwnCode() throws Exception {
        // vsp:viewer is not among the roles ExamplePermissionService supports, so a properly
        // signed token is still refused with 401 and the roles-mismatch code.
        assertThat(errorCode(STAND_INS.https.issueVspToken("someone", "vsp:viewer")))
                .isEqualTo("VCF_LCM_IAM_401_ROLES_NOT_MATCH_ERR");

        String token = STAND_INS.https.issueVspToken("someone", "vcf-fleet-lcm:admin");
        // Keeps the header and payload as issued and rewrites the first character of the signature
        // segment; the test expects the signature-check code.
        String forged = token.substring(0, token.lastIndexOf('.') + 1)
                + (token.endsWith("A") ? "B" : "A") + token.substring(token.lastIndexOf('.') + 2);
        assertThat(errorCode(forged)).isEqualTo("VCF_LCM_IAM_401_INVALID_TOKEN_SIGNATURE_ERR");

        // The token was issued two hours ago and expired 60 seconds after that, so its expiry lies
        // about 7140 seconds in the past. Signature and issuer are valid, so only the time claims
        // are at fault.
        Instant past = Instant.now().minusSeconds(7200);
        // The builder is reused below. The second token overrides the issuer and both times but
        // keeps the subject, audience, jti, azp and authorization_details.
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().subject("someone").audience("vcf").jwtID("j")
                .claim("azp", "someone")
                .claim("authorization_details", List.of(Map.of("type", "vcf-fleet-lcm", "roles", List.of("admin"))));
        String expired = STAND_INS.https.vspKey.sign(claims.issuer(STAND_INS.https.vspIssuer())
                .issueTime(Date.from(past)).expirationTime(Date.from(past.plusSeconds(60))).build());
        assertThat(errorCode(expired)).isEqualTo("VCF_LCM_IAM_401_JWT_CLAIM_VERIFY_ERR");

        // Signed with the same VSP key but naming an issuer the validator does not know, so it
        // fails on the issuer rather than the signature.
        String unknownIssuer = STAND_INS.https.vspKey.sign(claims.issuer("https://127.0.0.1:1/api/v1/identity")
                .issueTime(new Date()).expirationTime(Date.from(Instant.now().plusSeconds(600))).build());
        assertThat(errorCode(unknownIssuer)).isEqualTo("VCF_LCM_IAM_401_INVALID_TOKEN_ISSUER_ERR");
    }

    @Test
    void internalPortNeedsNoTokenAndActsAsInternalSystem() {
        // A plain http call to the internal connector with no Authorization header. It still
        // reaches the admin-only POST, and the principal comes back as internal-system.
        ResponseEntity<Map> response = rest.postForEntity("http://127.0.0.1:" + internalPort() + "/example/fleet",
                null, Map.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).containsEntry("principal", "internal-system");
    }

    @Test
    void failedKeyReloadKeepsTheAlgorithmsOfTheKeysItKeeps() throws Exception {
        // Built outside Spring and pointed at the STAND_INS base URL, so its initial key load sets
        // the algorithms compared below.
        STSAdapter adapter = new STSAdapter(UtilType.VALIDATOR, STAND_INS.https.baseUrl(), "vsp", null,
                trustStoreConfiguration, null, null, null, null, 1, 10);
        // Set.copyOf takes a snapshot, so the comparison is against the values from before the
        // reload, not a live view the failed reload could also change.
        Set<JWSAlgorithm> algorithms = Set.copyOf(adapter.getSupportedJWSAlgorithms());
        assertThatThrownBy(() -> adapter.loadPublicKeysSetAndExpectedAlgFromJwksURI(
                URI.create(STAND_INS.https.baseUrl() + "/no-such-jwks"))).isInstanceOf(JWTValidationException.class);
        // Loading from a JWKS URI that serves nothing throws JWTValidationException. The
        // algorithms of the keys kept from before must still be present and unchanged.
        assertThat(adapter.getSupportedJWSAlgorithms()).isNotEmpty().isEqualTo(algorithms);
    }

    @Test
    void requestsArrivingWhileNoIssuerIsReachableShareOneRetrySchedule() throws Exception {
        // Points at a port that was free a moment ago, so connections are refused. A single retry
        // keeps each fetch short.
        IMDSClient unreachable = new IMDSClient();
        ReflectionTestUtils.setField(unreachable, "imdsBaseUrl", "http://127.0.0.1:" + freePort());
        ReflectionTestUtils.setField(unreachable, "maxRetries", 1);
        JwtValidateServiceImpl service = new JwtValidateServiceImpl(unreachable, null, null, null, null, null);
        ReflectionTestUtils.setField(service, "maxRetries", 3);
        ReflectionTestUtils.setField(service, "baseDelayMs", 400); // one schedule waits 400 + 800 ms

        ExecutorService pool = Executors.newFixedThreadPool(3);
        long start = System.nanoTime();
        // Three validations start together on three threads, so all of them arrive while no issuer
        // is reachable.
        List<CompletableFuture<Void>> calls = IntStream.range(0, 3)
                .mapToObj(i -> CompletableFuture.runAsync(() -> service.validateToken("token"), pool)).toList();
        for (CompletableFuture<Void> call : calls) {
            // join wraps the thrown exception in a CompletionException, so the check is on its
            // cause. Each of the three calls must fail this way.
            assertThatThrownBy(call::join).hasCauseInstanceOf(JWTValidationException.class);
        }
        // If each call waited through its own schedule in turn, the calls would take about 3 ×
        // 1200 = 3600 ms. The 2400 ms limit leaves room for one schedule plus connection attempts,
        // so the test fails when the waits are serialized.
        assertThat(Duration.ofNanos(System.nanoTime() - start)).isLessThan(Duration.ofMillis(2400));
        pool.shutdown();
    }
}
