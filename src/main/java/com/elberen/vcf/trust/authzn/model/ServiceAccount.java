package com.elberen.vcf.trust.authzn.model;

import java.beans.ConstructorProperties;
import java.time.Duration;
import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.slf4j.Slf4j;

/**
 * Immutable domain model for service account credentials.
 * <p>
 * Besides the credentials it knows where they are stored as a secret and
 * whether they are due for rotation.
 * </p>
 */
@Slf4j
@Value
@NonFinal
@Builder(toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({
        "clientId",
        "clientSecret",
        "clientName",
        "componentType",
        "componentId",
        "role",
        "createdDate",
        "expiryDate",
        "lastRotatedDate",
        "secretName",
        "secretNamespace"
})))
public class ServiceAccount {
    String clientId;
    String clientSecret;
    String clientName;
    AuthComponentType componentType;
    String componentId;
    String role;
    Instant createdDate;
    Instant expiryDate;
    Instant lastRotatedDate;
    String secretName;
    String secretNamespace;

    /**
     * Returns true if both the secret name and the secret namespace are set.
     */
    public boolean isStoredAsSecret() {
        // Both parts must be set; an account with only a name or only a namespace counts as not
        // stored as a secret.
        return secretName != null && secretNamespace != null;
    }

    /**
     * Getter for the secret reference.
     *
     * @return "namespace/name" of the secret or null if not stored as a secret
     */
    public String getSecretReference() {
        // Namespace comes first: namespace "ns" and name "sa" give "ns/sa".
        return isStoredAsSecret() ? secretNamespace + "/" + secretName : null;
    }

    /**
     * Checks if this service account should be rotated based on configured policies.
     * <p>
     * The service account should be rotated if the number of days elapsed since the last rotation
     * is greater than or equal to the rotation interval minus the threshold days.
     * </p>
     * <p>
     * Example: If intervalDays=90 and thresholdDays=10,
     * then the service account needs rotation after 80 days (90 - 10 = 80 days).
     * </p>
     *
     * @param intervalDays  The number of days between required rotations (must be positive)
     * @param thresholdDays The number of days before the end of the interval to trigger rotation (must be non-negative and not exceed intervalDays)
     * @return true if the service account should be rotated, false otherwise
     * @throws IllegalArgumentException if validation fails
     */
    public boolean shouldRotate(int intervalDays, int thresholdDays) {
        // Arguments are checked before the clock or lastRotatedDate is read, so bad arguments
        // always fail the same way.
        if (intervalDays <= 0) {
            throw new IllegalArgumentException(
                    "Rotation interval must be positive, but was: " + intervalDays
            );
        }
        if (thresholdDays < 0) {
            throw new IllegalArgumentException(
                    "Rotation threshold must be non-negative, but was: " + thresholdDays
            );
        }
        if (thresholdDays > intervalDays) {
            throw new IllegalArgumentException(String.format(
                    "Rotation threshold (%d) cannot be greater than rotation interval (%d)",
                    thresholdDays,
                    intervalDays
            ));
        }

        Instant now = Instant.now();
        // A null lastRotatedDate makes Duration.between throw. toDays truncates, so 79 days 23
        // hours counts as 79. A future date gives a negative count and no rotation.
        long daysSinceRotation = Duration.between(lastRotatedDate, now).toDays();
        // A threshold equal to the interval gives a trigger of 0, so rotation is due at once.
        long rotationTriggerDays = intervalDays - thresholdDays;
        boolean shouldRotate = daysSinceRotation >= rotationTriggerDays;

        if (shouldRotate) {
            log.info("Svc account {} needs rotation: {} days since last rotation (threshold: {} days)",
                    clientId, daysSinceRotation, rotationTriggerDays);
        } else {
            log.debug("Svc account {} does not need rotation: {} days since last (threshold: {} days)",
                    clientId, daysSinceRotation, rotationTriggerDays);
        }

        return shouldRotate;
    }

    /**
     * Factory method for creating an instance with just credentials.
     * <p>
     * Created and last rotated dates are set to now; no secret reference is set.
     * </p>
     *
     * @param clientId      The client id
     * @param clientSecret  The client secret
     * @param clientName    The client name
     * @param componentType The component type
     * @return A new ServiceAccount instance with just credentials
     */
    public static ServiceAccount credentialsOnly(
            String clientId, 
            String clientSecret, 
            String clientName,
            AuthComponentType componentType) {
        // One instant is used for both dates, so a new account starts at zero days since rotation.
        // Expiry, component id, role and secret fields stay null.
        Instant now = Instant.now();
        return builder()
                .clientId(clientId)
                .clientSecret(clientSecret)
                .clientName(clientName)
                .componentType(componentType)
                .createdDate(now)
                .lastRotatedDate(now)
                .build();
    }
}
