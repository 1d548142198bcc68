/*
 * Each call to rotateCredentials lists the service accounts stored under VCF_FLEET_LCM for this
 * host's component id and skips those that shouldRotate reports as not due. It rotates the rest
 * one at a time. For each rotation it first fetches a JWT with that account's own client id and
 * secret from the VSP host. It then builds a VSP client carrying that token and hands the client
 * and the account to AuthznTrustService. Failures are logged per account, so one bad account does
 * not stop the loop.
 */
package com.elberen.vcf.example;

import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.ServiceAccount;
import com.elberen.vcf.trust.authzn.rotation.ServiceAccountRotationExecutor;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;
import com.elberen.vcf.trust.authzn.service.spi.JwtFetchService;
import com.elberen.vcf.vsp.client.VspClientFactory;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Rotates this host's own service accounts when they are due, each with a token of its own.
 */
@Slf4j
@Component
public class ExampleRotationExecutor implements ServiceAccountRotationExecutor {

    private final AuthznTrustService authznTrustService;
    private final JwtFetchService jwtFetchService;
    private final VspClientFactory vspClientFactory;
    private final String vspFqdn;
    private final String componentId;
    /**
     * When the properties are unset these default to 90 and 10. Both are passed unchanged to
     * shouldRotate, which decides what they mean together.
     */
    private final int intervalDays;
    private final int thresholdDays;

    public ExampleRotationExecutor(AuthznTrustService authznTrustService, JwtFetchService jwtFetchService,
                                   VspClientFactory vspClientFactory,
                                   @Value("${example.vsp.fqdn}") String vspFqdn,
                                   @Value("${example.component-id}") String componentId,
                                   @Value("${example.rotation.interval-days:90}") int intervalDays,
                                   @Value("${example.rotation.threshold-days:10}") int thresholdDays) {
        this.authznTrustService = authznTrustService;
        this.jwtFetchService = jwtFetchService;
        this.vspClientFactory = vspClientFactory;
        this.vspFqdn = vspFqdn;
        this.componentId = componentId;
        this.intervalDays = intervalDays;
        this.thresholdDays = thresholdDays;
    }

    @Override
    public void rotateCredentials() {
        // Only VCF_FLEET_LCM accounts under this componentId are considered. An empty result
        // leaves the loop with nothing to do.
        for (ServiceAccount account : authznTrustService.fetchServiceAccount(AuthComponentType.VCF_FLEET_LCM, componentId)) {
            if (!account.shouldRotate(intervalDays, thresholdDays)) {
                log.info("Service account {} is not due for rotation", account.getClientId());
                continue;
            }
            // The try covers both the token fetch and the rotation. An account whose secret no
            // longer works is logged and the next account is tried. Nothing is rethrown, so the
            // caller never sees a failure.
            try {
                // The token is fetched with the account being rotated, not with a host-wide
                // credential, so each rotation authenticates as that account over https.
                String token = jwtFetchService.fetchJWT(account.getClientId(), account.getClientSecret(), vspFqdn, "https")
                        .getAccessToken().getValue();
                authznTrustService.rotateServiceAccount(vspClientFactory.createVspClient(vspFqdn, token), account);
                log.info("Rotated service account {}", account.getClientId());
            } catch (Exception e) {
                log.error("Rotation of service account {} failed", account.getClientId(), e);
            }
        }
    }
}
