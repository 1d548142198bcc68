/*
 * Checks three model rules through plain values and asserted results or exceptions: how an
 * AuthorizationRole becomes an authority name and when two roles are equal, how AuthComponentType
 * is looked up from text and from the build ComponentType, and when a ServiceAccount's secret is
 * due for rotation. No state is shared, so the tests may run in any order.
 */
package com.elberen.vcf.trust.authzn.model;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elberen.vcf.lcm.build.api.model.ComponentType;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import org.junit.jupiter.api.Test;

class ModelRulesTest {

    @Test
    void authorityNamesNormaliseTypeButKeepName() {
        // Worked example: provider OPS with type "vcf_ops/alert-def" and name "read" gives
        // OPS_ALERT_DEF_READ; the type loses its "vcf_ops/" part and its hyphen becomes an
        // underscore.
        assertThat(new AuthorizationRole(AuthorizationRole.Provider.OPS, "vcf_ops/alert-def", "read").toAuthorityName())
                .isEqualTo("ROLE_OPS_ALERT_DEF_READ");
        // The name "read-only" is upper-cased but keeps its hyphen, while hyphens in the type
        // become underscores.
        assertThat(new AuthorizationRole(AuthorizationRole.Provider.VSP, "vcf-fleet-lcm", "read-only").toAuthorityName())
                .isEqualTo("ROLE_VSP_VCF_FLEET_LCM_READ-ONLY");
        // A null type and an empty name both fall back to UNKNOWN, but a null provider makes
        // toAuthorityName throw IllegalStateException.
        assertThat(new AuthorizationRole(AuthorizationRole.Provider.VSP, null, "").toAuthorityName())
                .isEqualTo("ROLE_VSP_UNKNOWN_UNKNOWN");
        assertThatThrownBy(() -> new AuthorizationRole(null, "t", "n").toAuthorityName())
                .isInstanceOf(IllegalStateException.class);
        // Equality ignores the provider: roles that differ only in provider compare equal.
        assertThat(new AuthorizationRole(AuthorizationRole.Provider.VSP, "t", "n"))
                .isEqualTo(new AuthorizationRole(AuthorizationRole.Provider.OPS, "t", "n"));
        // fromString trims and accepts lower case, and gives null rather than throwing for an
        // unknown provider.
        assertThat(AuthorizationRole.Provider.fromString(" vsp ")).isEqualTo(AuthorizationRole.Provider.VSP);
        assertThat(AuthorizationRole.Provider.fromString("other")).isNull();
    }

    @Test
    void componentTypeLookupsAreExact() {
        assertThat(AuthComponentType.fromValue("vcf-fleet-lcm")).isEqualTo(AuthComponentType.VCF_FLEET_LCM);
        assertThat(AuthComponentType.fromComponentType(ComponentType.OPS_NETWORKS)).isEqualTo(AuthComponentType.OPS_NETWORKS);
        assertThat(AuthComponentType.VCENTER.isAuthOnly()).isTrue();
        // These lookups throw IllegalArgumentException instead: for the upper-case "VSP", for a
        // blank string, and for a null ComponentType.
        assertThatThrownBy(() -> AuthComponentType.fromValue("VSP")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> AuthComponentType.fromValue(" ")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> AuthComponentType.fromComponentType(null)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void rotationIsDueOnceIntervalLessThresholdHasPassed() {
        // Worked example: with interval 90 and threshold 10, rotation is due after 80 days, so 80
        // days ago is due and 79 days ago is not; both dates are taken before shouldRotate reads
        // the clock.
        ServiceAccount rotatedLongAgo = ServiceAccount.builder().clientId("c")
                .lastRotatedDate(Instant.now().minus(80, ChronoUnit.DAYS)).build();
        ServiceAccount rotatedRecently = rotatedLongAgo.toBuilder()
                .lastRotatedDate(Instant.now().minus(79, ChronoUnit.DAYS)).build();
        assertThat(rotatedLongAgo.shouldRotate(90, 10)).isTrue();
        assertThat(rotatedRecently.shouldRotate(90, 10)).isFalse();
        // A threshold equal to the interval makes rotation due at once.
        assertThat(rotatedRecently.shouldRotate(90, 90)).isTrue();
        // Rejected: an interval of 0, a negative threshold, and a threshold of 11 over an interval
        // of 10.
        assertThatThrownBy(() -> rotatedLongAgo.shouldRotate(0, 0)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> rotatedLongAgo.shouldRotate(10, -1)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> rotatedLongAgo.shouldRotate(10, 11)).isInstanceOf(IllegalArgumentException.class);
        assertThat(ServiceAccount.builder().secretName("sa").secretNamespace("ns").build().getSecretReference())
                .isEqualTo("ns/sa");
    }

}
