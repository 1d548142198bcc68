package com.elberen.vcf.trust.authzn.service.impl;

import com.elberen.vcf.common.k8s.K8sClient;
import com.elberen.vcf.trust.authzn.common.RetryHelper;
import com.elberen.vcf.trust.authzn.exception.AuthznTrustServiceException;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.CreateServiceAccountRequest;
import com.elberen.vcf.trust.authzn.model.SaveServiceAccountRequest;
import com.elberen.vcf.trust.authzn.model.ServiceAccount;
import com.elberen.vcf.trust.authzn.model.VspConnection;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;
import com.elberen.vcf.vsp.api.client.IdentityApi;
import com.elberen.vcf.vsp.api.client.invoker.ApiException;
import com.elberen.vcf.vsp.api.client.model.Role;
import com.elberen.vcf.vsp.api.client.model.ServiceAccountRequest;
import com.elberen.vcf.vsp.api.client.model.ServiceAccountResponse;
import com.elberen.vcf.vsp.api.client.model.ServiceAccountSecretRotationRequest;
import com.elberen.vcf.vsp.api.client.model.ServiceAccountSecretRotationResponse;
import com.elberen.vcf.vsp.client.VspClient;
import com.elberen.vcf.vsp.client.VspClientFactory;

import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Secret;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Implementation of AuthznTrustService that manages service accounts using VCF IDP.
 * 
 * <p>Uses {@link VspClientFactory} to create VspClient instances for VCF IDP operations
 * and stores service account credentials in Kubernetes secrets.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AuthznTrustServiceImpl implements AuthznTrustService {

	/**
	 * This is the fallback access token TTL sent to VSP when the request gives none, or gives one
	 * below the minimum.
	 */
	private static final int DEFAULT_ACCESS_TOKEN_TTL_SECONDS = 14400; // 4 hours in seconds

	private static final String LIBRARY_MANAGED_BY_LABEL = "vcf-identity-library";
	private static final String COMPONENT_TYPE_LABEL = "vcf.elberen.com/component-type";
	private static final String COMPONENT_ID_LABEL = "vcf.elberen.com/component-id";
	private static final String CLIENT_NAME_LABEL = "vcf.elberen.com/client-name";
	private static final String SECRET_TYPE_OPAQUE = "Opaque";
	private static final String SECRET_NAME_PREFIX = "vcf-iam-";

	// Secret annotation keys for metadata
	private static final String EXPIRY_DATE_ANNOTATION = "vcf.elberen.com/expiry-date";
	private static final String ROLE_ANNOTATION = "vcf.elberen.com/role";
	private static final String CREATED_DATE_ANNOTATION = "vcf.elberen.com/created-date";
	private static final String LAST_ROTATED_DATE_ANNOTATION = "vcf.elberen.com/last-rotated-date";

	/**
	 * Default expiration days for service account secrets.
	 * Used when expiry date is not explicitly provided in the request.
	 */
	@Value("${vcf.iam.service-account.default-expiry-days:90}")
	private int defaultExpiryDays;

	/**
	 * Maximum number of retry attempts for retried Kubernetes and VSP operations.
	 */
	@Value("${vcf.iam.k8s.retry.max-attempts:3}")
	private int k8sMaxRetries;

	/**
	 * Base delay in milliseconds between retries of Kubernetes and VSP operations.
	 */
	@Value("${vcf.iam.k8s.retry.base-delay-ms:2000}")
	private int k8sBaseDelayMs;

	private final VspClientFactory vspClientFactory;
	private final K8sClient k8sClient;

	/**
	 * Creates the account in VSP first. When saveToKubernetes is set, its credentials are also
	 * stored in a secret; otherwise they are only returned to the caller.
	 */
	@Override
	public ServiceAccount createServiceAccount(final VspConnection connection, final com.elberen.vcf.trust.authzn.model.CreateServiceAccountRequest request) throws AuthznTrustServiceException {
		// These null checks and the validation below run before the try. Their exceptions reach
		// the caller unwrapped and are not logged by the catch blocks.
		Objects.requireNonNull(request, "CreateServiceAccountRequest cannot be null");
		Objects.requireNonNull(connection, "VspConnection cannot be null");

		validateCreateServiceAccountRequest(request);
		validateVspConnection(connection);

		// Convert AuthComponentType to string for VSP client
		final String vspComponentType = request.getComponentType().getValue();

		log.debug("Creating svc account: {} for component: {}", request.getClientName(), vspComponentType);

		// The steps run in order and nothing undoes the first. If the Kubernetes save in step 2
		// fails, the VSP account created in step 1 remains.
		try {
			// Step 1: Create service account in VSP
			final VspCredentials credentials = createInVsp(request, connection, vspComponentType);

			// Step 2: Save to Kubernetes (if requested) or build response
			final ServiceAccount result = request.isSaveToKubernetes() ? saveToKubernetes(request, credentials)
					: buildServiceAccountResponse(request, credentials);

			log.debug("Successfully created svc account with clientId: {}", result.getClientId());
			return result;
		} catch (final AuthznTrustServiceException e) {
			// Re-throw validation and already-wrapped exceptions as-is (better error context
			// preserved)
			log.error("Svc account creation validation failed for '{}' in component '{}': {}",
					request.getClientName(), vspComponentType, e.getMessage());
			// Rethrown unchanged so the context set by the inner step is not buried under a second
			// wrapper.
			throw e;
		} catch (final ApiException e) {
			// Wrap VSP API errors with comprehensive context
			final String context = String.format("Service account '%s' creation failed in VSP '%s'",
					request.getClientName(), connection.getFqdn());
			log.error("VSP API error creating svc account '{}': {} - {}", request.getClientName(), e.getCode(),
					e.getMessage());
			throw new AuthznTrustServiceException("createServiceAccount", context, e);
		} catch (final Exception e) {
			// Wrap unexpected errors
			final String context = String.format("Unexpected error during service account '%s' creation",
					request.getClientName());
			log.error("Failed to create svc account '{}': {}", request.getClientName(), e.getMessage());
			throw new AuthznTrustServiceException("createServiceAccount", context, e);
		}
	}

	/**
	 * Creates the secret, or replaces it when one with the same generated name exists. The
	 * returned dates follow the same defaults buildSecret applies.
	 */
	@Override
	public ServiceAccount saveServiceAccountInSecret(final SaveServiceAccountRequest request)
			throws AuthznTrustServiceException {
		Objects.requireNonNull(request, "SaveServiceAccountRequest cannot be null");

		// Validate request
		validateSaveServiceAccountRequest(request);

		log.debug("Saving secret for component: {}", request.getComponentType());

		final V1Secret secret = buildSecret(request, request.getClientName());
		final String secretName = secret.getMetadata().getName();

		V1Secret resultSecret;

		try {
			// Step 1: Try to create the secret
			resultSecret = k8sClient.createSecretInCurrentNamespace(secret);
			log.debug("Successfully created secret: {}", secretName);

		} catch (final io.kubernetes.client.openapi.ApiException e) {
			// A 409 means a secret with the generated name already exists. The replace overwrites
			// its data, labels and annotations with what buildSecret produced, and nothing from
			// the old secret is merged in. The name is built from component type, component ID and
			// client name, so only a save of the same account lands on the same secret.
			if (e.getCode() == 409) {
				// Secret already exists - fall back to update
				log.info("Secret '{}' already exists, updating with new credentials", secretName);

				try {
					resultSecret = k8sClient.replaceSecretInCurrentNamespace(secretName, secret);
					log.debug("Successfully updated secret: {}", secretName);
				} catch (final io.kubernetes.client.openapi.ApiException | IOException updateException) {
					log.error("Failed to update existing secret '{}': {}", secretName, updateException.getMessage());
					throw new AuthznTrustServiceException("saveSecret",
							"Failed to update existing secret: " + updateException.getMessage(), updateException);
				}
			} else {
				// Other K8s API errors (401, 403, 500, etc.)
				log.error("K8s API error saving secret: {} - {}", e.getCode(), e.getMessage());
				throw new AuthznTrustServiceException("saveSecret", "Failed to create secret: " + e.getMessage(), e);
			}

		} catch (final IOException e) {
			// K8s client communication errors
			log.error("IO error saving secret: {}", e.getMessage());
			throw new AuthznTrustServiceException("saveSecret", "K8s communication error", e);
		}

		// Calculate dates with defaults
		final Instant expiryDate = request.getExpiryDate() != null ? request.getExpiryDate()
				: Instant.now().plus(defaultExpiryDays, ChronoUnit.DAYS);

		// These follow the same rules as buildSecret. A missing expiry becomes now plus
		// defaultExpiryDays, so with the default 90 a save made today expires 90 days from now. A
		// missing created date becomes now. A missing last-rotated date falls back to the created
		// date.
		final Instant createdDate = request.getCreatedDate() != null ? request.getCreatedDate() : Instant.now();

		final Instant lastRotatedDate = request.getLastRotatedDate() != null ? request.getLastRotatedDate()
				: createdDate;

		// Build response with metadata
		return ServiceAccount.builder().clientId(request.getClientId()).clientSecret(request.getClientSecret())
				.clientName(request.getClientName()).componentType(request.getComponentType())
				.componentId(request.getComponentId()).role(request.getRole()).createdDate(createdDate)
				.expiryDate(expiryDate).lastRotatedDate(lastRotatedDate)
				.secretName(resultSecret.getMetadata().getName())
				.secretNamespace(resultSecret.getMetadata().getNamespace()).build();
	}

	/**
	 * Deletes every secret that matches the component type, and also the component ID and client
	 * name when those are not blank. Only accounts that were actually deleted are returned.
	 */
	@Override
	public List<ServiceAccount> deleteServiceAccountSecret(final AuthComponentType componentType,
			final String componentId, final String clientName) throws AuthznTrustServiceException {
		Objects.requireNonNull(componentType, "componentType cannot be null");

		log.info("Deleting svc account secrets: componentType={}, componentId={}, clientName={}",
				componentType, componentId, clientName);

		// Convert component type to VSP format
		final String componentTypeValue = componentType.getValue();

		// Build label selector based on provided parameters
		final StringBuilder labelSelectorBuilder = new StringBuilder();
		// All comma-separated terms in a Kubernetes label selector must match. With componentId
		// "c1" and clientName "app", the selector is the type term, then the ID term with "c1",
		// then the name term with "app". Blank filters are left out, which widens the match. Only
		// the component type is ever required.
		labelSelectorBuilder.append(COMPONENT_TYPE_LABEL).append("=").append(componentTypeValue);

		// Add componentId filter if provided
		if (StringUtils.isNotBlank(componentId)) {
			labelSelectorBuilder.append(",").append(COMPONENT_ID_LABEL).append("=").append(componentId);
		}

		// Add clientName filter if provided
		if (StringUtils.isNotBlank(clientName)) {
			labelSelectorBuilder.append(",").append(CLIENT_NAME_LABEL).append("=").append(clientName);
		}

		final String labelSelector = labelSelectorBuilder.toString();
		log.debug("Deleting svc account secrets with label selector: {}", labelSelector);

		try {
			// List all secrets with the composite label selector
			final List<V1Secret> secrets = k8sClient.listSecretsInCurrentNamespaceByLabels(labelSelector);

			// The listing runs once, without the retry used by fetchServiceAccount.
			if (secrets.isEmpty()) {
				log.info("No secrets found matching label selector: {}", labelSelector);
				// The empty path returns an immutable list, while the non-empty path returns a
				// mutable ArrayList.
				return List.of();
			}

			log.debug("Found {} secrets to delete for component type: {} with label selector: {}",
					secrets.size(), componentType, labelSelector);

			// Delete each secret and collect returned ServiceAccounts
			final List<ServiceAccount> deletedAccounts = new ArrayList<>();
			for (final V1Secret secret : secrets) {
				final String secretName = secret.getMetadata().getName();
				try {
					// Build ServiceAccount from secret before deletion
					final ServiceAccount account = buildServiceAccountFromSecret(secret, componentType);
					
					// The secret is parsed before this call. A secret that cannot be turned into a
					// ServiceAccount throws first, skips the delete and stays in the cluster.
					k8sClient.deleteSecretInCurrentNamespace(secretName);
					log.debug("Successfully deleted secret: {}", secretName);
					
					// Add to results only after successful deletion
					deletedAccounts.add(account);
				} catch (final AuthznTrustServiceException e) {
					// Secret has invalid format (e.g., missing required labels)
					// Log and skip this secret, but continue with others
					log.warn("Skipping invalid secret '{}' during deletion: {}", secretName, e.getMessage());
					// Note: Invalid secrets are not added to results since deletion couldn't proceed
				} catch (final io.kubernetes.client.openapi.ApiException e) {
					// Secret not found - might have been deleted already
					// Log and continue with other secrets
					if (e.getCode() == 404) {
						// A 404 means the secret vanished between listing and deleting. It is left
						// out of the result and the loop goes on.
						log.warn("Secret '{}' not found (already deleted?), continuing", secretName);
						// Secret doesn't exist, so it's not in results
					} else {
						// Other K8s API errors (401, 403, 500, etc.)
						log.error("Failed to delete secret '{}': {} - {}", secretName, e.getCode(), e.getMessage());
						// Any other Kubernetes error stops the loop. Secrets deleted earlier stay
						// deleted, the rest are kept, and the caller gets an exception instead of
						// the partial list.
						throw e; // Re-throw to outer catch block
					}
				}
			}

			log.info("Deleted {} svc account secret(s): componentType={}, componentId={}, clientName={}",
					deletedAccounts.size(), componentType, componentId, clientName);

			return deletedAccounts;
		} catch (final io.kubernetes.client.openapi.ApiException e) {
			// Wrap Kubernetes API errors with comprehensive context
			final String context = String.format(
					"Failed to delete service account secrets for component type '%s', component ID '%s', client name '%s'",
					componentType, componentId, clientName);
			log.error("Kubernetes API error deleting secrets with label selector '{}': {} - {}", labelSelector,
					e.getCode(), e.getMessage());
			throw new AuthznTrustServiceException("deleteServiceAccountSecret", context, e);
		} catch (final IOException e) {
			// Wrap I/O errors during Kubernetes client communication
			final String context = "Kubernetes client communication error during secret deletion";
			log.error("IO error deleting secrets: componentType={}, componentId={}, clientName={}, error={}",
					componentType, componentId, clientName, e.getMessage());
			throw new AuthznTrustServiceException("deleteServiceAccountSecret", context, e);
		}
	}

	/**
	 * Lists and parses the secrets for the component type, narrowed by component ID when one is
	 * given. Secrets that fail to parse are skipped.
	 */
	@Override
	public List<ServiceAccount> fetchServiceAccount(final AuthComponentType targetComponentType,
			final String targetComponentId)
			throws AuthznTrustServiceException {
		Objects.requireNonNull(targetComponentType, "targetComponentType cannot be null");

		log.info("Fetching svc accounts for target component type: {} and component ID: {}",
				targetComponentType, targetComponentId);

		// Convert component type to VSP format
		final String componentTypeValue = targetComponentType.getValue();

		// Build label selector - include componentId filter if provided
		final String labelSelector;
		// A blank component ID lists every secret of this component type.
		if (StringUtils.isBlank(targetComponentId)) {
			labelSelector = COMPONENT_TYPE_LABEL + "=" + componentTypeValue;
		} else {
			labelSelector = COMPONENT_TYPE_LABEL + "=" + componentTypeValue + "," + COMPONENT_ID_LABEL + "="
					+ targetComponentId;
		}

		log.debug("Fetching service accounts with label selector: {}", labelSelector);

		// The list call is retried only when isRetryableKubernetesApiError accepts the failure.
		// The attempt count and base delay come from the vcf.iam.k8s.retry properties, which
		// default to 3 and 2000 ms.
		try {
			// List all secrets with the composite label selector using retry logic
			final List<V1Secret> secrets = RetryHelper.executeWithRetry(
					() -> k8sClient.listSecretsInCurrentNamespaceByLabels(labelSelector),
					"List secrets for component type " + targetComponentType,
					RetryHelper::isRetryableKubernetesApiError,
					k8sMaxRetries, k8sBaseDelayMs);

			log.debug("Found {} secrets for component type: {} with label selector: {}",
					secrets.size(), targetComponentType, labelSelector);

			// Parse each secret into a ServiceAccount object, skipping invalid ones
			final List<ServiceAccount> serviceAccounts = new ArrayList<>();
			// A secret that fails to parse is logged and left out, so the result can be shorter
			// than the listing.
			for (final V1Secret secret : secrets) {
				try {
					final ServiceAccount account = buildServiceAccountFromSecret(secret, targetComponentType);
					serviceAccounts.add(account);
				} catch (final AuthznTrustServiceException e) {
					// Secret has invalid format (e.g., missing required labels)
					// Log and skip this secret, but continue with others
					log.warn("Skipping invalid secret '{}': {}",
							secret.getMetadata().getName(), e.getMessage());
				}
			}

			log.info("Successfully retrieved {} svc accounts for component type: {} and component ID: {}",
					serviceAccounts.size(), targetComponentType, targetComponentId);
			return serviceAccounts;
		} catch (final io.kubernetes.client.openapi.ApiException e) {
			// Wrap Kubernetes API errors with comprehensive context
			final String context = String.format(
					"Failed to list service account secrets for target component type '%s' and component ID '%s'",
					targetComponentType, targetComponentId);
			log.error("Kubernetes API error listing secrets with label selector '{}': {} - {}",
					labelSelector, e.getCode(), e.getMessage());
			throw new AuthznTrustServiceException("fetchServiceAccount", context, e);
		} catch (final IOException e) {
			// Wrap I/O errors during Kubernetes client communication
			final String context = "Kubernetes client communication error during secret listing";
			log.error("IO error listing secrets for target component type '{}' and component ID '{}': {}",
					targetComponentType, targetComponentId, e.getMessage());
			throw new AuthznTrustServiceException("fetchServiceAccount", context, e);
		} catch (final Exception e) {
			// Catch any unexpected exceptions
			final String context = String.format(
					"Unexpected error fetching service account secrets for target component type '%s' and component ID '%s'",
					targetComponentType, targetComponentId);
			// This catch also takes whatever RetryHelper throws that is neither of the two types
			// handled above.
			log.error("Unexpected error listing secrets for target component type '{}' and component ID '{}': {}",
					targetComponentType, targetComponentId, e.getMessage());
			throw new AuthznTrustServiceException("fetchServiceAccount", context, e);
		}
	}

	/**
	 * Builds a {@link ServiceAccount} object from a Kubernetes secret.
	 * 
	 * <p>
	 * Extracts all necessary information from the secret's metadata, labels, and
	 * data fields to construct a complete ServiceAccount object including the
	 * component type from the method parameter for consistency.
	 * </p>
	 * 
	 * @param secret        the Kubernetes secret to parse
	 * @param componentType the component type from the method parameter
	 * @return the parsed ServiceAccount
	 * @throws AuthznTrustServiceException if required data is missing
	 */
	private ServiceAccount buildServiceAccountFromSecret(final V1Secret secret, final AuthComponentType componentType) {
		// Extract data fields from secret
		final Map<String, byte[]> secretData = secret.getData();

		// Every parse failure in this method throws AuthznTrustServiceException.
		// fetchServiceAccount and deleteServiceAccountSecret catch it per secret and skip that
		// secret. rotateSecretInternal lets it reach its catch-all.
		if (secretData == null) {
			throw new AuthznTrustServiceException("fetchServiceAccount",
					"Secret data is null - secret may be corrupted or empty");
		}

		// Extract required data fields
		final String clientId = extractStringFromSecretData(secretData, "clientId", "Client ID");
		final String clientSecret = extractStringFromSecretData(secretData, "clientSecret", "Client secret");

		// Extract labels
		final Map<String, String> labels = getSecretLabels(secret);

		// Extract component ID from labels
		final String componentId = extractLabelFromLabels(labels, COMPONENT_ID_LABEL, "Component ID");

		// Extract client name from labels
		final String clientName = extractLabelFromLabels(labels, CLIENT_NAME_LABEL, "Client name");

		// Extract optional annotations
		final Map<String, String> annotations = getSecretAnnotations(secret);
		// Annotations are optional. A missing role or date gives null. An unparsable date is
		// logged and also gives null instead of failing the whole secret.
		final String role = extractOptionalAnnotationFromMap(annotations, ROLE_ANNOTATION);
		final Instant createdDate = extractOptionalInstantAnnotationFromMap(annotations, CREATED_DATE_ANNOTATION);
		final Instant expiryDate = extractOptionalInstantAnnotationFromMap(annotations, EXPIRY_DATE_ANNOTATION);
		final Instant lastRotatedDate = extractOptionalInstantAnnotationFromMap(annotations, LAST_ROTATED_DATE_ANNOTATION);

		// Extract secret metadata
		final V1ObjectMeta metadata = secret.getMetadata();
		final String secretName = metadata != null ? metadata.getName() : null;
		final String secretNamespace = metadata != null ? metadata.getNamespace() : null;

		// Build ServiceAccount object (use componentType from parameter, already a
		// proper enum)
		return ServiceAccount.builder()
				.clientId(clientId)
				.clientSecret(clientSecret)
				.clientName(clientName)
				.componentType(componentType)
				.componentId(componentId)
				.role(role)
				.createdDate(createdDate)
				.expiryDate(expiryDate)
				.lastRotatedDate(lastRotatedDate)
				.secretName(secretName)
				.secretNamespace(secretNamespace)
				.build();
	}

	/**
	 * Extracts a required String field from secret data.
	 *
	 * @param secretData the secret data map
	 * @param fieldName  the field key in the data map
	 * @param displayName the display name for error messages
	 * @return the field value
	 * @throws AuthznTrustServiceException if the field is not found
	 */
	private String extractStringFromSecretData(final Map<String, byte[]> secretData, 
			final String fieldName, final String displayName) {
		// A missing key throws. A present key is decoded as UTF-8, the same encoding buildSecret
		// and updateSecretWithNewCredentials use to write it.
		final byte[] fieldData = secretData.get(fieldName);
		if (fieldData == null) {
			throw new AuthznTrustServiceException("fetchServiceAccount",
					String.format("%s not found in secret data", displayName));
		}
		return new String(fieldData, StandardCharsets.UTF_8);
	}

	/**
	 * Gets annotations from a Kubernetes secret.
	 *
	 * @param secret the Kubernetes secret
	 * @return the annotations map, or empty map if not found
	 */
	private Map<String, String> getSecretAnnotations(final V1Secret secret) {
		// Returns an empty map when metadata or annotations are absent, so the annotation lookups
		// never see a null map.
		final V1ObjectMeta metadata = secret.getMetadata();
		if (metadata == null) {
			return new HashMap<>();
		}
		final Map<String, String> annotations = metadata.getAnnotations();
		return annotations != null ? annotations : new HashMap<>();
	}

	/**
	 * Extracts an optional annotation field from annotations map.
	 *
	 * @param annotations the annotations map
	 * @param annotationKey the annotation key
	 * @return the annotation value, or null if not found
	 */
	private String extractOptionalAnnotationFromMap(final Map<String, String> annotations, final String annotationKey) {
		// Every call in this class passes a map from getSecretAnnotations, which is never null.
		return annotations.get(annotationKey);
	}

	/**
	 * Extracts an optional Instant annotation field from annotations map.
	 *
	 * @param annotations the annotations map
	 * @param annotationKey the annotation key
	 * @return the parsed Instant, or null if not found or invalid
	 */
	private Instant extractOptionalInstantAnnotationFromMap(final Map<String, String> annotations, final String annotationKey) {
		final String value = extractOptionalAnnotationFromMap(annotations, annotationKey);
		if (StringUtils.isBlank(value)) {
			return null;
		}
		try {
			// Instant.parse accepts the ISO-8601 UTC form that Instant.toString writes in
			// buildSecretAnnotations and updateSecretWithNewCredentials.
			return Instant.parse(value);
		} catch (final Exception e) {
			// Log but don't fail if date parsing fails
			log.warn("Failed to parse {} from annotation: {}", annotationKey, value);
			return null;
		}
	}

	/**
	 * Extracts an optional annotation field from a Kubernetes secret.
	 *
	 * @param secret the Kubernetes secret
	 * @param annotationKey the annotation key
	 * @return the annotation value, or null if not found
	 */
	private String extractOptionalAnnotation(final V1Secret secret, final String annotationKey) {
		final Map<String, String> annotations = getSecretAnnotations(secret);
		return extractOptionalAnnotationFromMap(annotations, annotationKey);
	}

	/**
	 * Extracts an optional Instant annotation field from a Kubernetes secret.
	 *
	 * @param secret the Kubernetes secret
	 * @param annotationKey the annotation key
	 * @return the parsed Instant, or null if not found or invalid
	 */
	private Instant extractOptionalInstantAnnotation(final V1Secret secret, final String annotationKey) {
		final Map<String, String> annotations = getSecretAnnotations(secret);
		return extractOptionalInstantAnnotationFromMap(annotations, annotationKey);
	}

	/**
	 * Extracts a required label from secret labels.
	 *
	 * @param labels the secret labels
	 * @param labelKey the label key
	 * @param fieldName the field name for error messages
	 * @return the label value
	 * @throws AuthznTrustServiceException if the label is not found
	 */
	private String extractLabelFromLabels(final Map<String, String> labels, final String labelKey, final String fieldName) {
		final String value = labels.get(labelKey);
		// A blank label value counts as missing, the same as an absent key.
		if (StringUtils.isBlank(value)) {
			throw new AuthznTrustServiceException("fetchServiceAccount",
					fieldName + " not found in secret labels");
		}
		return value;
	}

	/**
	 * Gets labels from a Kubernetes secret.
	 *
	 * @param secret the Kubernetes secret
	 * @return the labels map
	 * @throws AuthznTrustServiceException if metadata or labels are null
	 */
	private Map<String, String> getSecretLabels(final V1Secret secret) {
		final V1ObjectMeta metadata = secret.getMetadata();
		if (metadata == null) {
			throw new AuthznTrustServiceException("fetchServiceAccount",
					"Secret metadata is null - cannot extract labels");
		}

		// Unlike annotations, missing metadata or labels is an error, because the component ID and
		// client name labels are required.
		final Map<String, String> labels = metadata.getLabels();
		if (labels == null) {
			throw new AuthznTrustServiceException("fetchServiceAccount",
					"Secret labels are null - cannot extract labels");
		}
		return labels;
	}

	/**
	 * Creates a service account in the VSP using the VCF IDP identity API.
	 * 
	 * <p>
	 * This method constructs a {@link ServiceAccountRequest} with the provided
	 * parameters, executes it against the VSP API, and converts the response to a
	 * {@link VspCredentials} object containing the provider-generated client ID and
	 * client secret.
	 * </p>
	 * 
	 * <p>
	 * The {@code componentType} parameter is expected to be in VCF IDP format.
	 * Use {@link AuthComponentType#getValue()} to obtain this value from the
	 * component type enum.
	 * </p>
	 *
	 * @param request the service account creation request
	 * @param connection the VSP connection
	 * @param componentType the component type in VSP format
	 * @return VspCredentials containing the provider-generated credentials
	 * @throws ApiException if the VSP API returns an error
	 */
	private VspCredentials createInVsp(
			final CreateServiceAccountRequest request,
			final VspConnection connection,
			final String componentType) throws ApiException {
		log.debug("Creating VSP svc account: {}", request.getClientName());

		final VspClient vspClient = createVspClient(connection);
		final IdentityApi identityApi = vspClient.identityApi();
		final ServiceAccountRequest vspRequest = buildVspServiceAccountRequest(request, componentType);

		try {
			final ServiceAccountResponse vspResponse = identityApi.identityServiceAccountsPost(vspRequest);
			log.debug("Created VSP svc account with clientId: {}", vspResponse.getClientId());
			return new VspCredentials(vspResponse.getClientId(), vspResponse.getClientSecret());
		} catch (final ApiException e) {
			// Only retry if service account exists AND forceCreate is enabled
			if (e.getCode() == HttpStatus.CONFLICT.value() && request.isForceCreate()) {
				// Delete-and-recreate runs only on a 409 with forceCreate set. Every other failure
				// is logged and rethrown below. deleteExistingVspServiceAccount swallows its own
				// errors, so the second post decides the outcome. An ApiException from that post
				// is not caught here. It goes straight to the caller, and createServiceAccount
				// wraps it.
				log.debug("Svc account '{}' exists, attempting force create", request.getClientName());

				// First, delete the existing service account using VSP API directly
				deleteExistingVspServiceAccount(identityApi, request.getClientName(), componentType, request.getComponentId());

				// Then create it again
				final ServiceAccountResponse retryResponse = identityApi.identityServiceAccountsPost(vspRequest);
				log.debug("Created VSP svc account with clientId: {}", retryResponse.getClientId());
				return new VspCredentials(retryResponse.getClientId(), retryResponse.getClientSecret());
			}

			// If we reach here: forceCreate is false OR error is not a conflict
			log.error(
					"VSP API error creating svc account '{}' in component '{}': {} - {}",
					request.getClientName(), componentType, e.getCode(), e.getMessage());
			throw e;
		}
	}

	/**
	 * Helper method to delete an existing service account from VSP using the VSP
	 * API directly. Used by the force create flow when a service account with the
	 * same name already exists.
	 * 
	 * <p>
	 * This method constructs the deletion using the VSP API endpoint:
	 * {@code componentType/componentId/clientName} as the client ID.
	 * </p>
	 * 
	 * @param identityApi   the IDP Identity API client used to call VSP endpoints
	 * @param clientName    the name of the service account to delete
	 * @param componentType the VCF IDP component type used when creating the service account
	 * @param componentId   the component ID used when creating the service account
	 */
	private void deleteExistingVspServiceAccount(
			final IdentityApi identityApi,
			final String clientName,
			final String componentType,
			final String componentId) {
		try {
			// VSP API expects clientId in format: componentType/componentId/clientName
			final String clientIdToDelete = componentType + "/" + componentId + "/" + clientName;
			
			// The client ID is assembled here. Type "t", ID "c1" and name "app" give "t/c1/app",
			// the same shape rotateSecretInternal parses.
			log.debug("Attempting to delete existing svc account with clientId: '{}'", clientIdToDelete);
			
			// Call VSP API to delete the service account
			identityApi.identityServiceAccountsDelete(clientIdToDelete);
			
			log.debug("Deleted existing svc account with clientName '{}' and clientId '{}'", 
				clientName, clientIdToDelete);
		} catch (final ApiException e) {
			// Failures are only logged, and nothing is thrown from this method.
			log.error(
					"Svc account deletion failed: clientName={}, type={}, id={}, code={}, error={}",
					clientName, componentType, componentId, e.getCode(), e.getMessage());
		}
	}

	/**
	 * Saves credentials to Kubernetes using the saveServiceAccountInSecret method.
	 * 
	 * <p>This method extracts credentials from the VspCredentials and metadata from the
	 * CreateServiceAccountRequest, constructs a {@link SaveServiceAccountRequest},
	 * and delegates to {@link #saveServiceAccountInSecret(SaveServiceAccountRequest)}
	 * to handle the actual secret creation.</p>
	 *
	 * @param request the service account creation request containing metadata
	 * @param credentials the VSP credentials containing clientId and clientSecret
	 * @return ServiceAccount with secret metadata
	 * @throws Exception if saving to Kubernetes fails
	 */
	private ServiceAccount saveToKubernetes(final com.elberen.vcf.trust.authzn.model.CreateServiceAccountRequest request,
			final VspCredentials credentials) throws Exception {
		// The dates are set explicitly, so the defaults in saveServiceAccountInSecret do not
		// apply. With the default of 90 days, the secret expires 90 days after now.
		final Instant now = Instant.now();
		final Instant expiryDate = now.plus(defaultExpiryDays, ChronoUnit.DAYS);

		final SaveServiceAccountRequest secretRequest = SaveServiceAccountRequest.builder()
				.clientId(credentials.clientId())
				.clientSecret(credentials.clientSecret())
				.componentType(request.getComponentType())
				.componentId(request.getComponentId())
				.clientName(request.getClientName())
				.role(request.getRole())
				.createdDate(now)
				.expiryDate(expiryDate)
				.lastRotatedDate(now)
				.build();

		return saveServiceAccountInSecret(secretRequest);
	}

	/**
	 * Builds ServiceAccount response based on create request and VSP credentials.
	 * 
	 * <p>Constructs a {@link ServiceAccount} object with all metadata from the
	 * request including dates (calculated from current time + default expiry days).
	 * The secret name is not set since it wasn't saved to Kubernetes.</p>
	 *
	 * @param request the create request
	 * @param credentials the VSP credentials containing clientId and clientSecret
	 * @return ServiceAccount response
	 */
	private ServiceAccount buildServiceAccountResponse(final com.elberen.vcf.trust.authzn.model.CreateServiceAccountRequest request,
			final VspCredentials credentials) {
		// Nothing is stored, so secretName and secretNamespace stay unset on the returned account.
		final Instant now = Instant.now();
		final Instant expiryDate = now.plus(defaultExpiryDays, ChronoUnit.DAYS);

		return ServiceAccount.builder()
				.clientId(credentials.clientId())
				.clientSecret(credentials.clientSecret())
				.clientName(request.getClientName())
				.componentType(request.getComponentType())
				.componentId(request.getComponentId())
				.role(request.getRole())
				.createdDate(now)
				.expiryDate(expiryDate)
				.lastRotatedDate(now)
				.build();
	}

	/**
	 * Builds a Kubernetes secret from the save request.
	 * 
	 * <p>
	 * Creates a properly labeled and annotated Kubernetes secret containing all
	 * service account metadata and credentials. The secret name is generated from
	 * the component type, component ID and client name. The secret includes:
	 * </p>
	 * <ul>
	 * <li>Credentials (clientId and clientSecret)</li>
	 * <li>Metadata labels (component type, component ID, client name)</li>
	 * <li>Metadata annotations (creation date, expiry date, last rotation date,
	 * role)</li>
	 * </ul>
	 *
	 * @param request the service account request
	 * @param clientName the client name for the secret
	 * @return the constructed secret
	 */
	private V1Secret buildSecret(final SaveServiceAccountRequest request, final String clientName) {
		// Component type value "t", component ID "c1" and client name "app" give
		// "vcf-iam-t-c1-app". The client name is used as given, and Kubernetes rejects the
		// create if the result is not a valid object name.
		final String secretName = generateSecretName(request.getComponentType(), request.getComponentId(), clientName);
		final Instant now = Instant.now();
		final Instant expiryDate = request.getExpiryDate() != null ? request.getExpiryDate()
				: now.plus(defaultExpiryDays, ChronoUnit.DAYS);
		final Instant createdDate = request.getCreatedDate() != null ? request.getCreatedDate() : now;
		final Instant lastRotatedDate = request.getLastRotatedDate() != null ? request.getLastRotatedDate()
				: createdDate;

		// Build data with credentials only (Kubernetes handles base64 encoding)
		final Map<String, byte[]> data = new HashMap<>();
		// validateSaveServiceAccountRequest has already checked the client ID and secret as not
		// blank. That check runs before the only call to buildSecret.
		data.put("clientId", request.getClientId().getBytes(StandardCharsets.UTF_8));
		data.put("clientSecret", request.getClientSecret().getBytes(StandardCharsets.UTF_8));

		// Build metadata with labels and annotations
		final V1ObjectMeta metadata = new V1ObjectMeta()
				.name(secretName)
				.labels(buildSecretLabels(request, clientName))
				.annotations(buildSecretAnnotations(request, expiryDate, createdDate, lastRotatedDate));

		// Build and return the secret
		return new V1Secret()
				.type(SECRET_TYPE_OPAQUE)
				.metadata(metadata)
				.data(data);
	}

	/**
	 * Builds labels for the Kubernetes secret.
	 * 
	 * <p>Creates a map of labels that identify the service account and its
	 * associated component. These labels enable filtering and selection of
	 * service account secrets in Kubernetes.</p>
	 *
	 * @param request the service account request
	 * @param clientName the client name
	 * @return map of labels
	 */
	private Map<String, String> buildSecretLabels(final SaveServiceAccountRequest request, final String clientName) {
		final Map<String, String> labels = new HashMap<>();
		labels.put("app.kubernetes.io/managed-by", LIBRARY_MANAGED_BY_LABEL);
		// AuthComponentType from domain model already has the proper VSP format value
		final String componentTypeValue = request.getComponentType().getValue();
		// The fetch, delete and rotate lookups select on the component type, component ID and
		// client name labels. Changing a key or the value format hides existing secrets from them.
		labels.put(COMPONENT_TYPE_LABEL, componentTypeValue);
		labels.put(COMPONENT_ID_LABEL, request.getComponentId());
		labels.put(CLIENT_NAME_LABEL, clientName);
		return labels;
	}

	/**
	 * Builds annotations for the Kubernetes secret.
	 * 
	 * <p>Creates a map of annotations that store metadata about the service account
	 * including dates and role. These annotations provide additional context for
	 * secret management and lifecycle tracking.</p>
	 *
	 * @param request the service account request
	 * @param expiryDate the expiry date
	 * @param createdDate the creation date
	 * @param lastRotatedDate the last rotation date
	 * @return map of annotations
	 */
	private Map<String, String> buildSecretAnnotations(final SaveServiceAccountRequest request,
			final Instant expiryDate, final Instant createdDate, final Instant lastRotatedDate) {
		final Map<String, String> annotations = new HashMap<>();
		annotations.put(EXPIRY_DATE_ANNOTATION, expiryDate.toString());
		annotations.put(CREATED_DATE_ANNOTATION, createdDate.toString());
		annotations.put(LAST_ROTATED_DATE_ANNOTATION, lastRotatedDate.toString());
		// The role annotation is written only when the role is not blank. On read, an absent
		// annotation gives a null role.
		if (StringUtils.isNotBlank(request.getRole())) {
			annotations.put(ROLE_ANNOTATION, request.getRole());
		}
		return annotations;
	}

	/**
	 * Generates a Kubernetes secret name from the component type, component ID and client name.
	 * 
	 * <p>
	 * Format:
	 * {@code vcf-iam-<componentType>-<componentId>-<clientName>}
	 * </p>
	 * 
	 * @param componentType the component type enum
	 * @param componentId the component ID
	 * @param clientName the client name
	 * @return the generated secret name
	 */
	private String generateSecretName(final AuthComponentType componentType, final String componentId,
			final String clientName) {
		// AuthComponentType from domain model already has the proper VSP format value
		final String vspComponentType = componentType.getValue();
		return SECRET_NAME_PREFIX + vspComponentType + "-" + componentId + "-" + clientName;
	}

	/**
	 * Builds a VSP service account request from the given service account request.
	 * 
	 * <p>
	 * The {@code componentType} parameter is expected to be in VCF IDP format.
	 * </p>
	 *
	 * @param request       the service account creation request
	 * @param componentType the component type in VSP format
	 * @return the VSP service account request
	 */
	private ServiceAccountRequest buildVspServiceAccountRequest(
			final CreateServiceAccountRequest request,
			final String componentType) {
		final ServiceAccountRequest vspRequest = new ServiceAccountRequest();
		vspRequest.setClientName(request.getClientName());
		vspRequest.setComponentType(componentType);
		vspRequest.setComponentId(request.getComponentId());
		
		// Validate and use access token TTL (defaults to 4 hours if not provided or too small)
		final int accessTokenTtl = validateAndGetAccessTokenTtl(request.getAccessTokenTtl());
		// A null TTL, or one below 14400 seconds, becomes 14400, and there is no upper bound. For
		// example, 3600 becomes 14400 and 28800 is kept.
		vspRequest.setAccessTokenTtl(accessTokenTtl);

		// Create role with component type
		vspRequest.setRoles(List.of(createVspRole(request.getRole(), componentType)));

		return vspRequest;
	}

	/**
	 * Creates a VSP role with the given role name and component type.
	 * 
	 * <p>
	 * The {@code componentType} parameter is expected to be in VCF IDP format.
	 * </p>
	 *
	 * @param roleName      the role name
	 * @param componentType the component type in VSP format
	 * @return the VSP role object
	 */
	private Role createVspRole(final String roleName, final String componentType) {
		final Role role = new Role();
		role.setName(roleName);
		role.setType(componentType);
		return role;
	}

	/**
	 * Validates and returns the access token TTL, defaulting to 4 hours if not provided or too small.
	 * 
	 * <p>The access token TTL must be at least 4 hours (14400 seconds). This method
	 * logs warnings when defaulting the value.</p>
	 *
	 * @param accessTokenTtl the requested access token TTL in seconds
	 * @return the validated access token TTL, defaulting to {@link #DEFAULT_ACCESS_TOKEN_TTL_SECONDS} if needed
	 */
	private int validateAndGetAccessTokenTtl(final Integer accessTokenTtl) {
		// Check if TTL is not provided
		if (accessTokenTtl == null) {
			log.warn("Access token TTL not provided, defaulting to {} seconds (4 hours)",
					DEFAULT_ACCESS_TOKEN_TTL_SECONDS);
			return DEFAULT_ACCESS_TOKEN_TTL_SECONDS;
		}

		// Check if TTL is less than minimum required
		int minAccessTokenTtlSeconds = 14400; // 4 hours (default minimum)
		// The minimum and the default are both 14400, so a value that is too small is raised
		// exactly to the minimum.
		if (accessTokenTtl < minAccessTokenTtlSeconds) {
			log.warn("Access token TTL {} is less than minimum {} seconds, defaulting to {} seconds (4 hours)",
					accessTokenTtl, minAccessTokenTtlSeconds, DEFAULT_ACCESS_TOKEN_TTL_SECONDS);
			return DEFAULT_ACCESS_TOKEN_TTL_SECONDS;
		}

		// Return the provided value if it's valid
		return accessTokenTtl;
	}

	/**
	 * Validates the service account request.
	 * 
	 * <p>
	 * Performs comprehensive validation on all required fields of the
	 * CreateServiceAccountRequest:
	 * </p>
	 * <ul>
	 * <li>Client name must not be blank</li>
	 * <li>Component type must not be null</li>
	 * <li>Component ID must not be blank</li>
	 * <li>Role must not be blank</li>
	 * </ul>
	 *
	 * @param request the request to validate
	 * @throws AuthznTrustServiceException if validation fails
	 */
	private void validateCreateServiceAccountRequest(final CreateServiceAccountRequest request) {
		validateNotBlank(request.getClientName(), "Client name");
		validateNotNull(request.getComponentType(), "Component type");
		validateNotBlank(request.getComponentId(), "Component ID");
		validateNotBlank(request.getRole(), "Role");
	}

	/**
	 * Validates the save service account request.
	 * 
	 * <p>Performs comprehensive validation on all required fields of the
	 * SaveServiceAccountRequest:</p>
	 * <ul>
	 * <li>Client ID must not be blank</li>
	 * <li>Client secret must not be blank</li>
	 * <li>Client name must not be blank</li>
	 * <li>Component type must not be null</li>
	 * <li>Component ID must not be blank</li>
	 * </ul>
	 *
	 * @param request the request to validate
	 * @throws AuthznTrustServiceException if validation fails
	 */
	private void validateSaveServiceAccountRequest(final SaveServiceAccountRequest request) {
		validateNotBlank(request.getClientId(), "Client ID");
		validateNotBlank(request.getClientSecret(), "Client secret");
		validateNotBlank(request.getClientName(), "Client name");
		validateNotNull(request.getComponentType(), "Component type");
		validateNotBlank(request.getComponentId(), "Component ID");
	}

	/**
	 * Validates that a string value is not blank.
	 *
	 * @param value     the value to validate
	 * @param fieldName the field name for error messages
	 * @throws AuthznTrustServiceException if validation fails
	 */
	private void validateNotBlank(final String value, final String fieldName) {
		if (StringUtils.isBlank(value)) {
			throw new AuthznTrustServiceException("validateRequest", fieldName + " cannot be null or empty");
		}
	}

	/**
	 * Validates that an object is not null.
	 *
	 * @param value     the value to validate
	 * @param fieldName the field name for error messages
	 * @throws AuthznTrustServiceException if validation fails
	 */
	private void validateNotNull(final Object value, final String fieldName) {
		if (value == null) {
			throw new AuthznTrustServiceException("validateRequest", fieldName + " cannot be null");
		}
	}

	/**
	 * Creates a VspClient from VspConnection configuration.
	 * 
	 * <p>Supports both authentication methods:
	 * <ul>
	 *   <li>Token-based authentication using the provided token</li>
	 *   <li>Username/password authentication</li>
	 * </ul>
	 *
	 * @param connection the VSP connection configuration
	 * @return the configured VspClient instance
	 */
	private VspClient createVspClient(final VspConnection connection) {
		// This relies on validateVspConnection having ensured that exactly one auth method is set.
		// The rotateSecret overload that takes a VspClient never reaches this method.
		if (connection.isTokenAuth()) {
			log.debug("Creating VSP client with token authentication for: {}", connection.getFqdn());
			return vspClientFactory.createVspClient(connection.getFqdn(), connection.getToken());
		} else {
			log.debug("Creating VSP client with username/password authentication for: {}", connection.getFqdn());
			return vspClientFactory.createVspClient(connection.getFqdn(),
					connection.getUsername(), connection.getPassword());
		}
	}

	/**
	 * Validates the VSP connection configuration.
	 * 
	 * <p>
	 * Ensures that all required fields are present and that either token-based or
	 * username/password authentication is provided (but not both).
	 * </p>
	 *
	 * @param connection the connection to validate
	 * @throws AuthznTrustServiceException if validation fails
	 */
	private void validateVspConnection(final VspConnection connection) {
		validateNotBlankConnection(connection.getFqdn(), "VSP FQDN");

		// Check authentication method
		final boolean hasToken = connection.isTokenAuth();
		// Exactly one auth method must be present. Both together, or neither, is rejected below.
		final boolean hasPassword = connection.isPasswordAuth();

		// Either token or username/password must be provided, but not both
		if (!hasToken && !hasPassword) {
			throw new AuthznTrustServiceException("validateVspConnection",
					"Either token or username/password must be provided for VSP authentication");
		}

		if (hasToken && hasPassword) {
			throw new AuthznTrustServiceException("validateVspConnection",
					"Cannot provide both token and username/password. Use one authentication method.");
		}
	}

	/**
	 * Validates that a string value is not blank in connection context.
	 *
	 * @param value     the value to validate
	 * @param fieldName the field name for error messages
	 * @throws AuthznTrustServiceException if validation fails
	 */
	private void validateNotBlankConnection(final String value, final String fieldName) {
		if (StringUtils.isBlank(value)) {
			throw new AuthznTrustServiceException("validateConnection", fieldName + " cannot be null or empty");
		}
	}

	@Override
	public ServiceAccount rotateSecret(final VspClient vspClient, final String clientId) throws AuthznTrustServiceException {
		// This overload does no connection validation, because the caller supplies an already
		// configured client.
		Objects.requireNonNull(vspClient, "VspClient cannot be null");
		Objects.requireNonNull(clientId, "clientId cannot be null");

		return rotateSecretInternal(vspClient, clientId);
	}

	@Override
	public ServiceAccount rotateSecret(final VspConnection connection, final String clientId) throws AuthznTrustServiceException {
		Objects.requireNonNull(connection, "VspConnection cannot be null");
		Objects.requireNonNull(clientId, "clientId cannot be null");

		validateVspConnection(connection);

		// Create VspClient from connection configuration
		final VspClient vspClient = createVspClient(connection);

		return rotateSecretInternal(vspClient, clientId);
	}

	/**
	 * Internal method to perform secret rotation using VspClient.
	 * Parses the clientId to extract componentType, componentId, and clientName.
	 * Fetches the secret, extracts current credentials, rotates them, and updates the secret.
	 *
	 * @param vspClient the VspClient instance
	 * @param clientId the clientId in format componentType/componentId/clientName
	 * @return ServiceAccount with updated secret metadata
	 */
	private ServiceAccount rotateSecretInternal(final VspClient vspClient, final String clientId) throws AuthznTrustServiceException {
		// Parse clientId: componentType/componentId/clientName
		final String[] parts = clientId.split("/");
		if (parts.length != 3) {
			throw new AuthznTrustServiceException("rotateSecret", 
				"clientId must be in format componentType/componentId/clientName");
		}
		final String componentTypeStr = parts[0];
		final String componentId = parts[1];
		final String clientName = parts[2];
		// This runs before the try, so anything fromValue throws reaches the caller unwrapped. The
		// component type of the returned account comes from this parsed value, not from the
		// secret's own label.
		final AuthComponentType componentType = AuthComponentType.fromValue(componentTypeStr);

		log.debug("Rotating secret for componentType: {}, componentId: {}, clientName: {}", componentType, componentId, clientName);

		// VSP is rotated before Kubernetes is updated. Once the VSP call returns, the VSP side
		// holds the new secret. If the replace then fails after its retries, the stored secret
		// still holds the previous value. updateSecretWithNewCredentials changes the fetched
		// secret in place. The client ID, the labels and the created-date annotation are kept as
		// they were. Only the client secret and the expiry and last-rotated annotations change.
		try {
			// Fetch the secret by componentType, componentId and clientName
			final V1Secret existingSecret = fetchSecretByClientName(componentType, componentId, clientName);
			// The lookup matches on the component type, component ID and client name labels, so
			// secrets of other components with the same client name are not candidates.
			// This exception is thrown inside the try, so it reaches the final catch and is
			// wrapped again as an unexpected error. The same happens to the extraction failures
			// that follow.
			if (existingSecret == null) {
				throw new AuthznTrustServiceException("rotateSecret", 
					"Secret not found for clientName: " + clientName);
			}

			// Extract credentials from the secret (current credentials)
			final Map<String, byte[]> secretData = existingSecret.getData();
			final String currentClientId = extractStringFromSecretData(secretData, "clientId", "Client ID");
			final String currentClientSecret = extractStringFromSecretData(secretData, "clientSecret", "Client secret");

			// Call VspClient with the credentials from the secret with retry logic
			final ServiceAccountSecretRotationResponse rotationResponse = RetryHelper.executeWithRetry(
					() -> rotateSecretInVspWithClient(vspClient, currentClientId, currentClientSecret),
					"Rotate secret in VSP with client for clientId " + currentClientId,
					RetryHelper::isRetryableNetworkError,
					k8sMaxRetries, k8sBaseDelayMs);

			// Update the existing secret with the new clientSecret
			final V1Secret updatedSecret = updateSecretWithNewCredentials(
					existingSecret, rotationResponse.getClientSecret());

			// Update the secret in Kubernetes with retry logic
			final V1Secret replacedSecret = RetryHelper.executeWithRetry(
					() -> k8sClient.replaceSecretInCurrentNamespace(
							existingSecret.getMetadata().getName(), updatedSecret),
					"Replace secret in current namespace for secret " + existingSecret.getMetadata().getName(),
					RetryHelper::isRetryableKubernetesApiError,
					k8sMaxRetries, k8sBaseDelayMs);

			// Build and return ServiceAccount from updated secret
			return buildServiceAccountFromSecret(replacedSecret, componentType);

		} catch (final ApiException e) {
			// Wrap VSP API errors with comprehensive context
			final String context = String.format("VSP API error rotating secret for clientId '%s'", clientId);
			log.error("VSP API error rotating secret for clientId '{}': {} - {}", 
				clientId, e.getCode(), e.getMessage());
			throw new AuthznTrustServiceException("rotateSecret", context, e);
		} catch (final io.kubernetes.client.openapi.ApiException e) {
			// Wrap K8s API errors with comprehensive context
			final String context = String.format("Kubernetes API error updating secret for clientId '%s'", clientId);
			log.error("K8s API error updating secret for clientId '{}': {} - {}", 
				clientId, e.getCode(), e.getMessage());
			throw new AuthznTrustServiceException("rotateSecret", context, e);
		} catch (final IOException e) {
			// Wrap IO errors with comprehensive context
			final String context = String.format("IO error during secret rotation for clientId '%s'", clientId);
			log.error("IO error during secret rotation for clientId '{}': {}", 
				clientId, e.getMessage());
			throw new AuthznTrustServiceException("rotateSecret", context, e);
		} catch (final Exception e) {
			// Catch any unexpected exceptions
			final String context = String.format("Unexpected error during secret rotation for clientId '%s'", clientId);
			log.error("Failed to rotate secret for clientId '{}': {}", clientId, e.getMessage());
			throw new AuthznTrustServiceException("rotateSecret", context, e);
		}
	}

	/**
	 * Rotates secret in VSP using VspClient and provided credentials.
	 *
	 * @param vspClient the VspClient instance
	 * @param clientId the clientId of the service account
	 * @param clientSecret the current clientSecret
	 * @return ServiceAccountSecretRotationResponse containing the new clientSecret
	 */
	private ServiceAccountSecretRotationResponse rotateSecretInVspWithClient(
			final VspClient vspClient,
			final String clientId,
			final String clientSecret) throws ApiException {
		final IdentityApi identityApi = vspClient.identityApi();
		final ServiceAccountSecretRotationRequest rotationRequest = new ServiceAccountSecretRotationRequest();
		rotationRequest.setClientId(clientId);
		rotationRequest.setClientSecret(clientSecret);

		return identityApi.identityServiceAccountsRotateSecretPost(rotationRequest);
	}

	/**
	 * Fetches a secret from K8s by componentType, componentId and clientName labels.
	 *
	 * @param componentType the componentType to search for
	 * @param componentId the componentId to search for
	 * @param clientName the clientName to search for
	 * @return the K8s secret, or null if none matches
	 * @throws AuthznTrustServiceException if listing the secrets fails
	 */
	private V1Secret fetchSecretByClientName(final AuthComponentType componentType, final String componentId,
			final String clientName) throws AuthznTrustServiceException {
		try {
			final String labelSelector = COMPONENT_TYPE_LABEL + "=" + componentType.getValue() + ","
					+ COMPONENT_ID_LABEL + "=" + componentId + "," + CLIENT_NAME_LABEL + "=" + clientName;
			final List<V1Secret> secrets = k8sClient.listSecretsInCurrentNamespaceByLabels(labelSelector);

			if (secrets.isEmpty()) {
				return null;
			}

			// When several secrets share these labels, whichever the listing returns first is
			// rotated.
			if (secrets.size() > 1) {
				log.warn("Multiple secrets found for clientName: {}, using the first one", clientName);
			}

			return secrets.get(0);
		} catch (final Exception e) {
			// Every failure here becomes AuthznTrustServiceException, including IOException and
			// Kubernetes API errors. rotateSecretInternal's catch-all then wraps it again.
			throw new AuthznTrustServiceException("rotateSecret", 
				"Failed to fetch secret for clientName: " + clientName, e);
		}
	}

	/**
	 * Rotates secret in VSP using VspConnection.
	 *
	 * @param connection the VSP connection
	 * @param clientId the clientId of the service account
	 * @param clientSecret the current clientSecret
	 * @return ServiceAccountSecretRotationResponse containing the new clientSecret
	 */
	private ServiceAccountSecretRotationResponse rotateSecretInVsp(
			final VspConnection connection,
			final String clientId,
			final String clientSecret) throws ApiException {
		final VspClient vspClient = createVspClient(connection);
		final IdentityApi identityApi = vspClient.identityApi();
		final ServiceAccountSecretRotationRequest rotationRequest = new ServiceAccountSecretRotationRequest();
		rotationRequest.setClientId(clientId);
		rotationRequest.setClientSecret(clientSecret);

		return identityApi.identityServiceAccountsRotateSecretPost(rotationRequest);
	}

	@Override
	public ServiceAccount rotateServiceAccount(final VspClient vspClient, final ServiceAccount serviceAccount)
			throws AuthznTrustServiceException {
		Objects.requireNonNull(vspClient, "VspClient cannot be null");
		Objects.requireNonNull(serviceAccount, "ServiceAccount cannot be null");
		
		// Validate ServiceAccount fields
		validateNotBlank(serviceAccount.getClientId(), "Client ID");
		// Field checks run before the try and throw directly to the caller.
		validateNotBlank(serviceAccount.getClientSecret(), "Client secret");
		validateNotBlank(serviceAccount.getClientName(), "Client name");
		validateNotNull(serviceAccount.getComponentType(), "Component type");
		validateNotBlank(serviceAccount.getComponentId(), "Component ID");
		
		// The VSP clientId is taken as stored on the ServiceAccount
		final String vspClientId = serviceAccount.getClientId();
		
		// Works from the supplied object, not from a Kubernetes lookup. The current secret sent to
		// VSP is the one held on this object.
		log.debug("Rotating secret for serviceAccount: clientId={}, componentType={}, componentId={}", 
			serviceAccount.getClientId(), serviceAccount.getComponentType(), serviceAccount.getComponentId());

		// Only the VSP ApiException is caught here. Failures from saveServiceAccountInSecret
		// propagate as that method threw them. The save is create-then-replace, so the secret
		// named from type, component ID and client name is overwritten.
		try {
			// Rotate the secret in VSP
			final ServiceAccountSecretRotationResponse rotationResponse =
					rotateSecretInVspWithClient(vspClient, vspClientId, serviceAccount.getClientSecret());

			// Calculate new dates: expiry = now + default days, last rotated = now
			final Instant now = Instant.now();
			// Expiry restarts at now plus defaultExpiryDays, and the last-rotated date becomes
			// now. If the supplied created date is null, saveServiceAccountInSecret falls back to
			// now.
			final Instant newExpiryDate = now.plus(defaultExpiryDays, ChronoUnit.DAYS);

			// Build SaveServiceAccountRequest with new credentials and dates
			// Preserve original createdDate from the ServiceAccount
			final SaveServiceAccountRequest saveRequest = SaveServiceAccountRequest.builder()
					.clientId(serviceAccount.getClientId()) // Keep same clientId
					.clientSecret(rotationResponse.getClientSecret()) // New clientSecret
					.clientName(serviceAccount.getClientName())
					.componentType(serviceAccount.getComponentType())
					.componentId(serviceAccount.getComponentId())
					.role(serviceAccount.getRole())
					.createdDate(serviceAccount.getCreatedDate()) // Preserve original created date
					.expiryDate(newExpiryDate) // New expiry date
					.lastRotatedDate(now) // Rotation date
					.build();

			// Save to Kubernetes (will update existing secret)
			return saveServiceAccountInSecret(saveRequest);

		} catch (final ApiException e) {
			final String context = String.format("VSP API error rotating secret for clientId '%s'", serviceAccount.getClientId());
			log.error("VSP API error rotating secret for clientId '{}': {} - {}",
				serviceAccount.getClientId(), e.getCode(), e.getMessage());
			throw new AuthznTrustServiceException("rotateServiceAccount", context, e);
		}
	}

	/**
	 * Updates an existing Kubernetes secret with new credentials and dates.
	 *
	 * @param existingSecret the existing secret
	 * @param newClientSecret the new clientSecret
	 * @return the updated secret
	 */
	private V1Secret updateSecretWithNewCredentials(
			final V1Secret existingSecret,
			final String newClientSecret) {
		// Update the clientSecret in the secret data
		Map<String, byte[]> data = existingSecret.getData();
		// The null guards create missing containers and attach them to the secret, so the puts
		// below land on the object that is returned and sent to Kubernetes.
		if (data == null) {
			data = new HashMap<>();
			existingSecret.setData(data);
		}
		data.put("clientSecret", newClientSecret.getBytes(StandardCharsets.UTF_8));

		// Calculate new expiry date and update annotations
		final Instant now = Instant.now();
		final Instant newExpiryDate = now.plus(defaultExpiryDays, ChronoUnit.DAYS);

		V1ObjectMeta metadata = existingSecret.getMetadata();
		if (metadata == null) {
			metadata = new V1ObjectMeta();
			existingSecret.setMetadata(metadata);
		}

		Map<String, String> annotations = metadata.getAnnotations();
		if (annotations == null) {
			annotations = new HashMap<>();
			metadata.setAnnotations(annotations);
		}

		// Update expiry and rotation dates in annotations
		annotations.put(EXPIRY_DATE_ANNOTATION, newExpiryDate.toString());
		annotations.put(LAST_ROTATED_DATE_ANNOTATION, now.toString());

		return existingSecret;
	}

	/**
	 * Private static class to hold VSP credentials.
	 * Used internally to pass credentials between methods.
	 */
	private static class VspCredentials {

		private final String clientId;
		private final String clientSecret;

		/**
		 * Constructs a new VspCredentials instance.
		 *
		 * @param clientId the provider-generated client ID
		 * @param clientSecret the provider-generated client secret
		 */
		public VspCredentials(String clientId, String clientSecret) {
			// A null client ID or secret in a VSP response throws NullPointerException here.
			// createServiceAccount wraps it as an unexpected error.
			this.clientId = Objects.requireNonNull(clientId, "clientId cannot be null");
			this.clientSecret = Objects.requireNonNull(clientSecret, "clientSecret cannot be null");
		}

		/**
		 * Gets the client ID.
		 *
		 * @return the provider-generated client ID
		 */
		public String clientId() {
			return clientId;
		}

		/**
		 * Gets the client secret.
		 *
		 * @return the provider-generated client secret
		 */
		public String clientSecret() {
			return clientSecret;
		}
	}
}
