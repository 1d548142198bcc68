/*
 * Exercises the service-account operations of AuthznTrustService against the HTTPS server held in
 * STAND_INS and the Kubernetes client from the host context. The tests create accounts with and
 * without storing them as Secrets; save, replace, fetch and delete those Secrets; rotate a secret
 * by client id and by an existing account; let the scheduler rotate only the accounts that are
 * due; and check the operation names carried by errors. Accounts are found again by their
 * component-id and client-name labels. Tests that reuse component id sa-1 pick distinct client
 * names so that their Secrets stay apart.
 */
package com.elberen.vcf.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elberen.vcf.common.k8s.K8sClient;
import com.elberen.vcf.trust.authzn.exception.AuthznTrustServiceException;
import com.elberen.vcf.trust.authzn.exception.JWTFetchException;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.CreateServiceAccountRequest;
import com.elberen.vcf.trust.authzn.model.SaveServiceAccountRequest;
import com.elberen.vcf.trust.authzn.model.ServiceAccount;
import com.elberen.vcf.trust.authzn.model.VspConnection;
import com.elberen.vcf.trust.authzn.rotation.ServiceAccountRotationHelper;
import com.elberen.vcf.trust.authzn.rotation.ServiceAccountRotationScheduler;
import com.elberen.vcf.trust.authzn.service.impl.AuthznTrustServiceImpl;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;
import com.elberen.vcf.trust.authzn.service.spi.JwtFetchService;
import com.elberen.vcf.vsp.client.VspClientFactory;
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.util.ClientBuilder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Extending ExampleHostTestBase supplies the running host context and the servers in the static
 * STAND_INS, which every test here shares.
 */
class ServiceAccountsTest extends ExampleHostTestBase {

    @Autowired
    private AuthznTrustService service;
    @Autowired
    private K8sClient k8sClient;
    @Autowired
    private VspClientFactory vspClientFactory;
    @Autowired
    private JwtFetchService jwtFetchService;
    @Autowired
    private ServiceAccountRotationScheduler scheduler;

    /**
     * The HTTPS server's hostAndPort serves both as the fqdn of each VspConnection and as the host
     * for JWT fetches.
     */
    private static String host() {
        return STAND_INS.https.hostAndPort();
    }

    /**
     * Authenticates with the server's admin username and password, not a token; the create test
     * issues its own token to cover the token form of VspConnection.
     */
    private static VspConnection admin() {
        return VspConnection.of(host(), STAND_INS.https.adminUser, STAND_INS.https.adminPassword);
    }

    /**
     * Returns the builder rather than a built request, so each test can still override the
     * component type, component id, saveToKubernetes or forceCreate before build(). The defaults
     * are VIDB, component id sa-1 and role admin.
     */
    private static CreateServiceAccountRequest.CreateServiceAccountRequestBuilder request(String clientName) {
        return CreateServiceAccountRequest.builder().clientName(clientName).componentType(AuthComponentType.VIDB)
                .componentId("sa-1").role("admin");
    }

    /**
     * Selects by both labels in the current namespace and returns the first match, or null when
     * nothing matches, so tests can assert that no Secret was stored. Because component-id is
     * fixed to sa-1, it only finds accounts made with that id.
     */
    private V1Secret secret(String clientName) throws Exception {
        List<V1Secret> secrets = k8sClient.listSecretsInCurrentNamespaceByLabels(
                "vcf.elberen.com/component-id=sa-1,vcf.elberen.com/client-name=" + clientName);
        return secrets.isEmpty() ? null : secrets.get(0);
    }

    private static String data(V1Secret secret, String key) {
        // Secret data values are byte arrays; decoding them as UTF-8 lets them be compared with
        // the String secrets on ServiceAccount.
        return new String(secret.getData().get(key), StandardCharsets.UTF_8);
    }

    @Test
    void createMakesTheVspAccountAndStoresItOnlyWhenAsked() throws Exception {
        // Issues a token for the admin user with the second argument vsp:admin; this drives
        // createServiceAccount through a token-based connection.
        String token = STAND_INS.https.issueVspToken(STAND_INS.https.adminUser, "vsp:admin");
        ServiceAccount saved = service.createServiceAccount(VspConnection.withToken(host(), token),
                request("created").saveToKubernetes(true).build());
        // The client id is built as type/id/name, here vidb/sa-1/created. The server records the
        // roles vidb and admin for it.
        assertThat(saved.getClientId()).isEqualTo("vidb/sa-1/created");
        assertThat(STAND_INS.https.serviceAccounts.get("vidb/sa-1/created").roles())
                .containsExactly(new String[] {"vidb", "admin"});
        V1Secret secret = secret("created");
        // The Secret name follows vcf-iam-<type>-<id>-<name>. Its labels carry the type and id,
        // and its annotations carry the role and the created, expiry and last-rotated dates.
        assertThat(secret.getMetadata().getName()).isEqualTo("vcf-iam-vidb-sa-1-created");
        assertThat(data(secret, "clientSecret")).isEqualTo(saved.getClientSecret());
        assertThat(secret.getMetadata().getLabels()).containsEntry("vcf.elberen.com/component-type", "vidb")
                .containsEntry("vcf.elberen.com/component-id", "sa-1");
        assertThat(secret.getMetadata().getAnnotations()).containsEntry("vcf.elberen.com/role", "admin")
                .containsKeys("vcf.elberen.com/created-date", "vcf.elberen.com/expiry-date",
                        "vcf.elberen.com/last-rotated-date");

        // Without saveToKubernetes the account still exists on the server, but isStoredAsSecret is
        // false and no Secret carries its labels.
        ServiceAccount unsaved = service.createServiceAccount(admin(), request("unsaved").build());
        assertThat(STAND_INS.https.serviceAccounts).containsKey(unsaved.getClientId());
        assertThat(unsaved.isStoredAsSecret()).isFalse();
        assertThat(secret("unsaved")).isNull();

        // Creating an existing client name again fails as a VSP API error whose message names
        // createServiceAccount. With forceCreate the account is replaced, and its new secret also
        // overwrites the stored Secret.
        assertThatThrownBy(() -> service.createServiceAccount(admin(), request("created").build()))
                .isInstanceOf(AuthznTrustServiceException.class).hasMessageContaining("createServiceAccount")
                .matches(e -> ((AuthznTrustServiceException) e).isVspApiError());
        ServiceAccount recreated = service.createServiceAccount(admin(),
                request("created").saveToKubernetes(true).forceCreate(true).build());
        assertThat(recreated.getClientSecret()).isNotEqualTo(saved.getClientSecret());
        assertThat(data(secret("created"), "clientSecret")).isEqualTo(recreated.getClientSecret());
    }

    @Test
    void savedSecretsAreReplacedFetchedAndDeleted() {
        // Saving twice with the same client id replaces the Secret rather than adding a second
        // one, so fetching save-1 afterwards returns only the secret two.
        SaveServiceAccountRequest first = SaveServiceAccountRequest.builder().clientId("salt/save-1/first")
                .clientSecret("one").clientName("first").componentType(AuthComponentType.SALT).componentId("save-1").build();
        service.saveServiceAccountInSecret(first);
        ServiceAccount replaced = service.saveServiceAccountInSecret(SaveServiceAccountRequest.builder()
                .clientId("salt/save-1/first").clientSecret("two").clientName("first")
                .componentType(AuthComponentType.SALT).componentId("save-1").build());
        // The secret reference is the Secret name prefixed with vcf/.
        assertThat(replaced.getSecretReference()).isEqualTo("vcf/vcf-iam-salt-save-1-first");
        service.saveServiceAccountInSecret(SaveServiceAccountRequest.builder().clientId("salt/save-2/first")
                .clientSecret("three").clientName("first").componentType(AuthComponentType.SALT).componentId("save-2").build());

        assertThat(service.fetchServiceAccount(AuthComponentType.SALT, "save-1"))
                .extracting(ServiceAccount::getClientSecret).containsExactly("two");
        // A blank component id fetches across every SALT component id, so both save-1 and save-2
        // appear. The check uses contains rather than containsExactly, so other SALT accounts may
        // also be present.
        assertThat(service.fetchServiceAccount(AuthComponentType.SALT, " "))
                .extracting(ServiceAccount::getClientId).contains("salt/save-1/first", "salt/save-2/first");

        // Deleting returns the removed accounts. A second delete of the same name finds nothing
        // and returns an empty list instead of throwing.
        assertThat(service.deleteServiceAccountSecret(AuthComponentType.SALT, "save-1", "first"))
                .extracting(ServiceAccount::getClientId).containsExactly("salt/save-1/first");
        assertThat(service.fetchServiceAccount(AuthComponentType.SALT, "save-1")).isEmpty();
        assertThat(service.deleteServiceAccountSecret(AuthComponentType.SALT, "save-1", "first")).isEmpty();
    }

    @Test
    void rotationIssuesANewSecretAndRetiresTheOldOne() throws Exception {
        // Another component's secret with the same client name, listed first.
        service.saveServiceAccountInSecret(SaveServiceAccountRequest.builder().clientId("vidb/other/rotated")
                .clientSecret("other").clientName("rotated").componentType(AuthComponentType.VIDB).componentId("other").build());
        // The account is created under sa-1, so secret("rotated") finds this account's Secret and
        // not the other component's one.
        ServiceAccount account = service.createServiceAccount(admin(), request("rotated").saveToKubernetes(true).build());
        // The creation time is the starting lastRotatedDate, so a later date after rotation shows
        // that the record was rewritten.
        Instant created = account.getLastRotatedDate();

        // rotateSecret works from the client id alone. Afterwards the old secret can no longer
        // obtain a JWT, while the new one can.
        ServiceAccount rotated = service.rotateSecret(admin(), account.getClientId());
        assertThat(rotated.getClientSecret()).isNotEqualTo(account.getClientSecret())
                .isEqualTo(data(secret("rotated"), "clientSecret"));
        assertThat(rotated.getLastRotatedDate()).isAfter(created);
        assertThatThrownBy(() -> jwtFetchService.fetchJWT(account.getClientId(), account.getClientSecret(), host(), "https"))
                .isInstanceOf(JWTFetchException.class);
        // The token fetched with the new secret authenticates the VspClient for
        // rotateServiceAccount, which rotates again from the ServiceAccount object. Its result
        // must match both the stored Secret and the server's record.
        String token = jwtFetchService.fetchJWT(rotated.getClientId(), rotated.getClientSecret(), host(), "https")
                .getAccessToken().getValue();

        ServiceAccount again = service.rotateServiceAccount(vspClientFactory.createVspClient(host(), token), rotated);
        assertThat(again.getClientSecret()).isNotEqualTo(rotated.getClientSecret())
                .isEqualTo(data(secret("rotated"), "clientSecret"))
                .isEqualTo(STAND_INS.https.serviceAccounts.get(account.getClientId()).secret());
    }

    @Test
    void schedulerRunsTheHostExecutorWhichRotatesOnlyDueAccounts() {
        // The account due is created without a Secret and then saved with created and last-rotated
        // dates 100 days back. The account fresh is saved at creation with current dates.
        ServiceAccount due = service.createServiceAccount(admin(), request("due").componentType(AuthComponentType.VCF_FLEET_LCM)
                .componentId("example-1").build());
        ServiceAccount fresh = service.createServiceAccount(admin(), request("fresh").componentType(AuthComponentType.VCF_FLEET_LCM)
                .componentId("example-1").saveToKubernetes(true).build());
        Instant longAgo = Instant.now().minus(100, ChronoUnit.DAYS);
        service.saveServiceAccountInSecret(SaveServiceAccountRequest.builder().clientId(due.getClientId())
                .clientSecret(due.getClientSecret()).clientName("due").componentType(AuthComponentType.VCF_FLEET_LCM)
                .componentId("example-1").createdDate(longAgo).lastRotatedDate(longAgo).build());

        // Runs one rotation pass directly, and the assertions after it rely on the pass having
        // finished when the call returns.
        scheduler.rotateServiceAccountCredentials();

        List<ServiceAccount> accounts = service.fetchServiceAccount(AuthComponentType.VCF_FLEET_LCM, "example-1");
        ServiceAccount dueAfter = accounts.stream().filter(a -> a.getClientName().equals("due")).findFirst().orElseThrow();
        assertThat(dueAfter.getClientSecret()).isNotEqualTo(due.getClientSecret());
        // The new rotation date must be later than 99 days after longAgo, that is, within the last
        // day. Meanwhile fresh keeps its original secret because it is not due.
        assertThat(dueAfter.getLastRotatedDate()).isAfter(longAgo.plus(99, ChronoUnit.DAYS));
        assertThat(accounts).filteredOn(a -> a.getClientName().equals("fresh"))
                .extracting(ServiceAccount::getClientSecret).containsExactly(fresh.getClientSecret());
    }

    @Test
    void invalidRequestsAndKubernetesFailuresNameTheirOperation() throws Exception {
        // Supplying both a token and a username and password fails validateVspConnection, as does
        // supplying neither, as the rotateSecret call below shows.
        VspConnection both = VspConnection.builder().fqdn(host()).token("t").username("u").password("p").build();
        assertThatThrownBy(() -> service.createServiceAccount(both, request("x").build()))
                .hasMessageContaining("'validateVspConnection'");
        assertThatThrownBy(() -> service.rotateSecret(VspConnection.builder().fqdn(host()).build(), "vidb/sa-1/x"))
                .hasMessageContaining("'validateVspConnection'");
        // A blank client name fails validateRequest. A client id with only two parts, vidb/x,
        // fails inside rotateSecret.
        assertThatThrownBy(() -> service.createServiceAccount(admin(), request(" ").build()))
                .isInstanceOf(AuthznTrustServiceException.class).hasMessageContaining("'validateRequest'");
        assertThatThrownBy(() -> service.rotateSecret(admin(), "vidb/x"))
                .isInstanceOf(AuthznTrustServiceException.class).hasMessageContaining("'rotateSecret'");

        // A Kubernetes API that answers 401 to everything.
        K8sClient refusing = new K8sClient(ClientBuilder.standard()
                .setBasePath(STAND_INS.imds.baseUrl() + "/meta-data/identity/token").build(), "vcf");
        // A service built directly on the refusing client shows that save failures surface as
        // Kubernetes API errors naming saveSecret.
        SaveServiceAccountRequest save = SaveServiceAccountRequest.builder().clientId("vidb/sa-1/y").clientSecret("s")
                .clientName("y").componentType(AuthComponentType.VIDB).componentId("sa-1").build();
        assertThatThrownBy(() -> new AuthznTrustServiceImpl(vspClientFactory, refusing).saveServiceAccountInSecret(save))
                .isInstanceOf(AuthznTrustServiceException.class).hasMessageContaining("'saveSecret'")
                .matches(e -> ((AuthznTrustServiceException) e).isKubernetesApiError());

        // The helper's save throws for a ServiceAccount that has no client secret, yet the cleanup
        // callback still runs, as cleanedUp shows.
        AtomicBoolean cleanedUp = new AtomicBoolean();
        ServiceAccount noSecret = ServiceAccount.builder().clientName("y").componentId("sa-1").build();
        assertThatThrownBy(() -> ServiceAccountRotationHelper.saveServiceAccountInK8sWithCleanup(service, "vidb/sa-1/y",
                "", noSecret, AuthComponentType.VIDB, "VIDB", () -> cleanedUp.set(true)))
                .isInstanceOf(AuthznTrustServiceException.class);
        assertThat(cleanedUp).isTrue();
        // An exception thrown by the delete callback is not propagated: the test passes only if
        // this call returns normally.
        ServiceAccountRotationHelper.deleteOldServiceAccountFromComponent("VIDB", "vidb/sa-1/old", () -> {
            throw new IllegalStateException("gone");
        });
    }
}
