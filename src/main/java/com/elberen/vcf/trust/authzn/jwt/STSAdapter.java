package com.elberen.vcf.trust.authzn.jwt;

import com.elberen.vcf.lcm.common.config.SecurityConfigurationService;
import com.elberen.vcf.trust.authzn.common.RetryHelper;
import com.elberen.vcf.trust.authzn.common.UtilType;
import com.elberen.vcf.trust.authzn.common.Utils;
import com.elberen.vcf.trust.authzn.exception.JWTUtilInitException;
import com.elberen.vcf.trust.authzn.exception.JWTValidationException;
import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.authzn.model.OIDCProviderMetadata;
import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;
import com.elberen.vcf.trust.certstore.exception.CertificateConfigMapException;
import com.elberen.vcf.trust.certstore.interceptor.SpringCertificateRetrustInterceptor;
import com.elberen.vcf.trust.certstore.service.CertificateBundleEndpointResolver;
import com.elberen.vcf.trust.certstore.service.spi.CertificateConfigMapService;
import com.elberen.vcf.trust.certstore.service.spi.CertificateRetrustService;
import com.elberen.vcf.trust.certstore.util.CertificateUtil;
import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.io.IOException;
import java.net.URI;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import net.minidev.json.JSONObject;

import org.springframework.http.HttpStatusCode;
import org.springframework.lang.Nullable;
import org.springframework.web.client.RestClient;

/**
 * STS Communication Adapter for JWT Token Validation
 * Handles communication with a Security Token Service (STS) to fetch token
 * validation metadata including OIDC configurations and public keys.
 *
 * Supports the VCF OPS ("ops") component type and VSP IS (all other
 * component types).
 *
 * Uses Spring RestClient with an SSL request factory built from either a
 * pinned certificate or the VCF trust store configuration.
 */
@Slf4j
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class STSAdapter {

	/** Base URL of the Security Token Service (e.g., https://sts.example) */
	private String issuerUrl;
	/** Type of STS component (e.g., "vsp" for VSP IS, "ops" for VCF OPS) */
	private String issuerComponentType;
	/** OIDC Provider metadata fetched from the well-known configuration endpoint */
	private OIDCProviderMetadata oidcProviderMetadata;
	/** Set of supported JWS algorithms extracted from the JWKS endpoint */
	private Set<JWSAlgorithm> supportedJWSAlgorithms;
	/** JWK Set containing public keys fetched from the STS JWKS endpoint */
	private JWKSet publicKeysSet;
	/** Configuration for the VCF trust store used for certificate validation */
	private TrustStoreConfiguration trustStoreConfiguration;
	/** Service for managing security configurations and validation settings */
	private SecurityConfigurationService securityConfigurationService;
	/** Service for automatic certificate retrust and validation */
	private CertificateRetrustService certificateRetrustService;
	/** Service for managing certificate configuration maps */
	private CertificateConfigMapService certificateConfigMapService;
	/** Resolver for certificate bundle endpoints */
	private CertificateBundleEndpointResolver endpointResolver;
	/**
	 * Spring RestClient configured with VCF trust store for secure HTTPS
	 * communication
	 */
	private RestClient restClient;
	/** Maximum number of retry attempts for transient failures */
	private final int maxRetries;
	/** Base delay in milliseconds between retries */
	private final int baseDelayMs;

	// STS Component Types
	/** Component type identifier for VCF OPS (Operations Manager) */
	private static final String OPS_COMPONENT = "ops";
	/** Component type identifier for VSP */
	private static final String VSP_COMPONENT = "vsp";
	/** Path suffix for VCF OPS Suite API endpoints */
	private static final String OPS_SUITE_API_PATH = "/suite-api";
	/** Well-known endpoint path for OIDC configuration discovery */
	private static final String WELL_KNOWN_PATH = "/.well-known/openid-configuration";

	/**
	 * Initializes the STS adapter and fetches all required metadata from the STS.
	 *
	 * <p>
	 * This constructor ensures the certificate is in the trust store (adding it if
	 * necessary), then creates a RestClient, and fetches OIDC Provider metadata,
	 * public keys, and supported algorithms.
	 *
	 * @param utilType                  the JWT util type for error reporting
	 * @param issuerUrl                 base URL of the STS
	 * @param issuerComponentType       component type ("vsp", "ops", etc.)
	 * @param certificate               optional server certificate to pin and trust
	 * @param trustStoreConfiguration   VCF truststore configuration (may be null)
	 * @param securityConfigurationService service for security configurations
	 * @param certificateRetrustService service for automatic certificate retrust
	 * @param certificateConfigMapService service for certificate configmap management
	 * @param endpointResolver          resolver for certificate bundle endpoints
	 * @param maxRetries                 maximum retry attempts for transient failures
	 * @param baseDelayMs                base delay in ms between retries
	 * @throws JWTUtilInitException if initialization fails
	 */
	public STSAdapter(final UtilType utilType, final String issuerUrl, final String issuerComponentType,
			@Nullable final Certificate certificate, @Nullable final TrustStoreConfiguration trustStoreConfiguration,
			@Nullable final SecurityConfigurationService securityConfigurationService,
			@Nullable final CertificateRetrustService certificateRetrustService,
			@Nullable final CertificateConfigMapService certificateConfigMapService,
			@Nullable final CertificateBundleEndpointResolver endpointResolver,
			final int maxRetries, final int baseDelayMs) throws JWTUtilInitException {
		// Validate issuer URL
		if (!Issuer.isValid(issuerUrl)) {
			// Validation happens before any field is assigned, so a rejected URL leaves no partly
			// built adapter.
			throw new JWTUtilInitException(utilType,
					String.format("Invalid issuer url provided: %s", issuerUrl));
		}

		this.issuerUrl = issuerUrl;
		this.issuerComponentType = issuerComponentType;
		this.trustStoreConfiguration = trustStoreConfiguration;
		this.securityConfigurationService = securityConfigurationService;
		this.certificateRetrustService = certificateRetrustService;
		this.certificateConfigMapService = certificateConfigMapService;
		this.endpointResolver = endpointResolver;
		this.maxRetries = maxRetries;
		this.baseDelayMs = baseDelayMs;

		log.debug("Initializing STSAdapter for issuer: {}, component type: {}, retryConfig=[maxRetries={}, baseDelayMs={}ms]",
				issuerUrl, issuerComponentType, maxRetries, baseDelayMs);

		// The truststore step must run before the RestClient is built, so that a newly added
		// certificate is already in the reloaded trust store. Any failure in this block, including
		// the IllegalStateException from createConfiguredRestClient, reaches the catch below.
		try {
			// Ensure certificate is in truststore before creating RestClient
			ensureCertificateInTruststore(certificate);

			// Create RestClient with certificate pinning and retrust interceptor
			// - If certificate is provided: Use certificate-pinned SSLContext
			// - If certificate is null: Use truststore-based SSLContext (FIPS-compliant)
			this.restClient = createConfiguredRestClient(certificate);

			// Fetch OIDC metadata from STS
			String identityServiceEndpoint = buildIdentityServiceEndpoint(issuerUrl, issuerComponentType);
			this.oidcProviderMetadata = fetchOIDCMetadata(identityServiceEndpoint);

			// Fetch public keys from JWKS endpoint
			this.publicKeysSet = fetchJWKSet(oidcProviderMetadata.getJwkSetURI());

			// Extract supported algorithms
			extractSupportedAlgorithms();

			log.info("STSAdapter initialized: issuer={}, algorithms={}", issuerUrl, supportedJWSAlgorithms);
		} catch (Exception e) {
			log.error("Failed to initialize STSAdapter: {}", e.getMessage(), e);
			// Only the message is carried into JWTUtilInitException; the stack trace and cause
			// survive only in the log line above.
			throw new JWTUtilInitException(utilType, e.getMessage());
		}
	}

	/**
	 * Creates a Spring RestClient used for all STS communication.
	 *
	 * <p>
	 * If a certificate is provided, the request factory is built with that
	 * certificate pinned. Otherwise the request factory is built from the
	 * TrustStoreConfiguration, which must then be available.
	 *
	 * <p>
	 * If both a CertificateRetrustService and an endpoint resolver are available, a
	 * SpringCertificateRetrustInterceptor is added.
	 *
	 * @param certificate optional certificate to pin instead of using truststore
	 * @return configured RestClient
	 * @throws IllegalStateException if no certificate is given and
	 *                               trustStoreConfiguration is null
	 */
	private RestClient createConfiguredRestClient(@Nullable Certificate certificate) {
		RestClient.Builder builder = RestClient.builder();

		// Configure SSL context
		if (certificate != null) {
			// Use certificate pinning
			log.debug("Configuring RestClient with certificate pinning");
			// With a pinned certificate the trust store configuration is not used for this client,
			// even when it is available.
			builder.requestFactory(Utils.createSslRequestFactory(certificate, securityConfigurationService));
		} else {
			// Use truststore-based SSL context
			if (trustStoreConfiguration == null) {
				// This is reached only when no certificate is pinned. The constructor catches it
				// and rethrows it as JWTUtilInitException.
				throw new IllegalStateException(
						"Cannot initialize STSAdapter: TrustStoreConfiguration is required but not available. " +
								"Ensure vcf.truststore.enabled=true and TrustStore auto-configuration is active.");
			}

			log.debug("Configuring RestClient with TrustStoreConfiguration (FIPS-compliant)");
			builder.requestFactory(Utils.createSslRequestFactory(trustStoreConfiguration, securityConfigurationService));
		}

		// Add SpringCertificateRetrustInterceptor to handle SSL failures.
		// Pass the IdentityProvider type matching this adapter's issuerComponentType
		if (certificateRetrustService != null && endpointResolver != null) {
			// The interceptor is added only when both the retrust service and the resolver exist;
			// otherwise SSL failures are not handled by a retrust.
			IdentityProvider idpType = getIdentityProviderType();
			SpringCertificateRetrustInterceptor retrustInterceptor = new SpringCertificateRetrustInterceptor(
					certificateRetrustService, endpointResolver, idpType);
			builder.requestInterceptor(retrustInterceptor);
			log.debug("Added SpringCertificateRetrustInterceptor for {} issuer", issuerComponentType);
		} else {
			log.debug("Retrust interceptor not added (certificateRetrustService={}, endpointResolver={})",
					certificateRetrustService != null ? "present" : "null",
					endpointResolver != null ? "present" : "null");
		}

		return builder.build();
	}

	/**
	 * Get the discovery issuer from OIDC metadata.
	 * <p>
	 * This is the `issuer` field from the `.well-known/openid-configuration` metadata document.
	 * The discovery issuer may differ from the configured issuer URL.
	 *
	 * @return discovery issuer from OIDC metadata
	 * @see OIDCProviderMetadata#getIssuer()
	 */
	public String getDiscoveryIssuer() {
		// Fails with a null pointer if oidcProviderMetadata has been cleared through the setter.
		// After a successful constructor it is always set.
		return oidcProviderMetadata.getIssuer().toString();
	}

	/**
	 * Fetches OIDC Provider metadata from the STS well-known configuration endpoint.
	 *
	 * <p>Retries the request on retryable network errors.
	 *
	 * @param identityServiceEndpoint base identity service endpoint
	 * @return parsed OIDC metadata
	 * @throws Exception if fetching or parsing fails after all retries
	 */
	private OIDCProviderMetadata fetchOIDCMetadata(final String identityServiceEndpoint) throws Exception {
		String metadataUrl = identityServiceEndpoint + WELL_KNOWN_PATH;

		log.debug("Fetching OIDC metadata from: {}", metadataUrl);

		// Wrap in retry helper for resilience against transient failures
		return RetryHelper.executeWithRetry(
				() -> doFetchOIDCMetadata(metadataUrl),
				"Fetch OIDC metadata from " + metadataUrl,
				RetryHelper::isRetryableNetworkError,
				maxRetries,
				baseDelayMs);
	}

	/**
	 * Performs the actual OIDC metadata fetch. Called by the retry helper.
	 */
	private OIDCProviderMetadata doFetchOIDCMetadata(String metadataUrl) throws Exception {
		String responseBody = restClient.get()
				.uri(metadataUrl)
				.retrieve()
				.onStatus(HttpStatusCode::isError, (request, response) -> {
					// Any 4xx or 5xx status becomes an IOException with the URL and code. Whether
					// it is retried is decided by RetryHelper::isRetryableNetworkError.
					throw new IOException(String.format("Failed to fetch OIDC metadata from %s: HTTP %d",
							metadataUrl,
							response.getStatusCode().value()));
				})
				.body(String.class);

		JSONObject jsonObject = JSONObjectUtils.parse(responseBody);
		return OIDCProviderMetadata.parse(jsonObject);
	}

	/**
	 * Fetches the JWK Set from the STS JWKS endpoint with retry on transient failures.
	 *
	 * @param jwksURI the JWKS endpoint URI
	 * @return the parsed JWK Set
	 * @throws IOException if fetching fails after all retries
	 */
	private JWKSet fetchJWKSet(final URI jwksURI) throws IOException {
		log.debug("Fetching JWKS from: {}", jwksURI);

		try {
			// Wrap in retry helper for resilience against transient failures
			return RetryHelper.executeWithRetry(
					() -> doFetchJWKSet(jwksURI),
					"Fetch JWKS from " + jwksURI,
					RetryHelper::isRetryableNetworkError,
					maxRetries,
					baseDelayMs);
		} catch (IOException e) {
			// IOException passes through with its original message; only other checked exceptions,
			// such as a parse failure, are wrapped.
			throw e;
		} catch (Exception e) {
			throw new IOException("Unexpected error fetching JWKS: " + e.getMessage(), e);
		}
	}

	/**
	 * Performs the actual JWKS fetch. Called by the retry helper.
	 */
	private JWKSet doFetchJWKSet(URI jwksURI) throws Exception {
		String responseBody = restClient.get()
				.uri(jwksURI)
				.retrieve()
				.onStatus(
						HttpStatusCode::isError,
						(request, response) -> {
							throw new IOException(String.format("Couldn't fetch JWK Set from %s: Status code: %s",
									jwksURI, response.getStatusCode().value()));
						})
				.body(String.class);

		// Parse errors are thrown as a checked exception; fetchJWKSet wraps them in IOException.
		return JWKSet.parse(responseBody);
	}

	/**
	 * Reloads the public keys set from the JWKS URI.
	 * Fetches a fresh JWKS from the STS endpoint.
	 *
	 * @param jwksURI The JWKS URI to fetch keys from
	 * @throws JWTValidationException if the keys cannot be loaded
	 */
	public void loadPublicKeysSetAndExpectedAlgFromJwksURI(URI jwksURI) throws JWTValidationException {
		log.info("Reloading public keys set from JWKS URI: {}", jwksURI);

		// Clear old algorithms
		supportedJWSAlgorithms.clear();

		// Fetch new JWK set
		try {
			// publicKeysSet is reassigned only when the fetch and parse succeed.
			this.publicKeysSet = fetchJWKSet(jwksURI);
			extractSupportedAlgorithms();

			log.info("Public keys set reloaded successfully: {} keys", publicKeysSet.getKeys().size());
			log.debug("Supported JWS algorithms: {}", supportedJWSAlgorithms);
		} catch (Exception e) {
			log.error("Failed to load public keys set from {}: {}", jwksURI, e.getMessage(), e);
			// The old keys remain, so their algorithms are restored with them.
			extractSupportedAlgorithms();
			// Every failure, whether network, HTTP status or JSON parse, is reported as
			// unavailable public keys for this URI.
			throw JWTValidationException.unavailablePublicKeysForTokenValidation(jwksURI.toString());
		}
	}

	/**
	 * Extracts supported JWS algorithms from the JWK Set.
	 * Populates the supportedJWSAlgorithms field with unique algorithms.
	 *
	 * <p>Handles JWKs with missing 'alg' field by inferring the algorithm from kty:
	 * <ul>
	 *   <li>RSA → RS256</li>
	 *   <li>EC → ES256</li>
	 *   <li>OKP → EdDSA</li>
	 * </ul>
	 */
	private void extractSupportedAlgorithms() {
		// A new set is created on each call, so a reference from an earlier call keeps the old
		// algorithms. An empty JWK Set gives an empty set, not an error.
		supportedJWSAlgorithms = new HashSet<>();
		publicKeysSet.getKeys().forEach(key -> {
			JWSAlgorithm algorithm = getAlgorithmFromJWK(key);
			if (algorithm != null) {
				supportedJWSAlgorithms.add(algorithm);
			}
		});
		log.debug("Extracted {} supported algorithm(s): {}", supportedJWSAlgorithms.size(), supportedJWSAlgorithms);
	}

	/**
	 * Gets the JWS algorithm from a JWK, inferring from kty if alg field is missing.
	 *
	 * @param key the JWK to extract algorithm from
	 * @return the JWSAlgorithm, or null if cannot be determined
	 */
	private JWSAlgorithm getAlgorithmFromJWK(JWK key) {
		// First try standard getAlgorithm()
		Algorithm alg = key.getAlgorithm();
		if (alg != null) {
			// An explicit alg takes precedence over kty. For example, "PS256" on an RSA key gives
			// PS256, not the RS256 default.
			return JWSAlgorithm.parse(alg.toString());
		}

		// If alg is missing, infer from key type (kty)
		KeyType kty = key.getKeyType();
		String keyId = key.getKeyID();

		// Map key type to default algorithm
		if (KeyType.RSA.equals(kty)) {
			log.debug("JWK missing 'alg' field (kid={}), inferred RS256 from kty=RSA", keyId);
			// Only one default exists per key type; an RSA key without alg is always treated as
			// RS256.
			return JWSAlgorithm.RS256;
		} else if (KeyType.EC.equals(kty)) {
			log.debug("JWK missing 'alg' field (kid={}), inferred ES256 from kty=EC", keyId);
			return JWSAlgorithm.ES256;
		} else if (KeyType.OKP.equals(kty)) {
			// OKP (Octet Key Pair) - EdDSA
			log.debug("JWK missing 'alg' field (kid={}), inferred EdDSA from kty=OKP", keyId);
			return JWSAlgorithm.EdDSA;
		}

		// Unknown or unsupported key type - cannot determine algorithm
		log.warn("JWK missing 'alg' field and has unknown/unsupported kty={} (kid={}), skipping", kty, keyId);
		// Returning null makes extractSupportedAlgorithms skip this key, for example an "oct" key
		// with no alg.
		return null;
	}

	/**
	 * Builds the identity service endpoint based on component type.
	 * Appends /suite-api for VCF OPS and /api/v1/identity for all other
	 * component types, unless already present.
	 *
	 * @param issuerUrl           base issuer URL
	 * @param issuerComponentType component type
	 * @return formatted identity service endpoint
	 */
	private static String buildIdentityServiceEndpoint(String issuerUrl, String issuerComponentType) {
		// Append OPS_SUITE_API_PATH for VCF OPS if not already present
		if (issuerComponentType.equalsIgnoreCase(OPS_COMPONENT) && !issuerUrl.endsWith(OPS_SUITE_API_PATH)) {
			// The check is case-insensitive, so "OPS" is handled like "ops". A URL already ending
			// in /suite-api is returned unchanged.
			return issuerUrl + OPS_SUITE_API_PATH;
		}
		// Append identity endpoint for other component types if not already present
		if (!issuerComponentType.equalsIgnoreCase(OPS_COMPONENT) && !issuerUrl.endsWith("/api/v1/identity")) {
			// Every type other than ops, not only "vsp", gets the identity path.
			return issuerUrl + "/api/v1/identity";
		}
		return issuerUrl;
	}

	/**
	 * Maps the component type to the IdentityProvider enum type.
	 * Used for retrust interceptor to fetch the correct certificate bundle.
	 *
	 * @return the IdentityProvider matching this STSAdapter's component type
	 */
	private IdentityProvider getIdentityProviderType() {
		// Must match the ops test in buildIdentityServiceEndpoint, so the retrust bundle and the
		// endpoint refer to the same provider.
		if (issuerComponentType.equalsIgnoreCase(OPS_COMPONENT)) {
			return IdentityProvider.OPS;
		}
		// Default to VSP_IS for all other component types
		return IdentityProvider.VSP_IS;
	}

	/**
	 * Ensures the provided certificate is in the trust store.
	 * If the certificate doesn't exist, it will be added automatically.
	 *
	 * <b>Handling:</b>
	 * <ul>
	 * <li>If certificate is null: Skips check</li>
	 * <li>If trustStoreConfiguration or certificateConfigMapService is null: Logs error and skips</li>
	 * <li>If certificate is not an X509Certificate: Logs warning and skips</li>
	 * <li>If certificate already exists: Skips add operation</li>
	 * <li>If ConfigMap lookup or adding fails: Throws a RuntimeException</li>
	 * </ul>
	 *
	 * @param certificate The certificate to ensure exists in trust store
	 */
	private void ensureCertificateInTruststore(@Nullable Certificate certificate) {
		// Skip if no certificate provided
		if (certificate == null) {
			log.debug("No certificate provided, skipping truststore check");
			return;
		}

		// Skip if TrustStoreConfiguration not available
		if (trustStoreConfiguration == null) {
			// Returns without throwing. Construction continues and the RestClient is still pinned
			// to the certificate, which is simply not added to the trust store.
			log.error("TrustStoreConfiguration not available, skipping certificate check and add");
			return;
		}

		// Skip if CertificateConfigMapService not available
		if (certificateConfigMapService == null) {
			log.error("CertificateConfigMapService not available, skipping certificate check and add");
			return;
		}

		// Skip if certificate is not X509Certificate
		if (!(certificate instanceof X509Certificate x509Cert)) {
			// Only X509 certificates can be PEM-encoded and aliased below, so other types are
			// skipped without failing construction.
			log.warn("Provided certificate is not an X509Certificate (type: {}), skipping truststore check",
					certificate.getClass().getName());
			return;
		}

		try {
			// Convert certificate to PEM format for ConfigMap lookup
			String pemCert = CertificateUtil.pemEncode(certificate, false);

			// Check if certificate already exists in ConfigMap
			boolean exists = isCertificateAlreadyInConfigMap(pemCert);

			// Checking first keeps repeated construction with the same certificate from adding
			// duplicate entries.
			if (exists) {
				log.debug("Certificate for issuer '{}' already exists in truststore, skipping add", issuerUrl);
				return;
			}

			// Certificate doesn't exist - add it
			String alias = CertificateUtil.generateCertificateAlias(x509Cert);
			log.info("Adding certificate for issuer '{}' to truststore", issuerUrl);

			// The add failure is wrapped in a RuntimeException, which the catch (RuntimeException)
			// below rethrows unchanged instead of rewrapping it as unexpected.
			try {
				// Add certificate to local keystore and reload SSLContext
				trustStoreConfiguration.addCertificateAndReload(alias, pemCert);
				log.info("Certificate for issuer '{}' added successfully", issuerUrl);
			} catch (Exception addException) {
				log.error("Failed to add certificate '{}' to truststore: {}. This is a critical error.",
						alias, addException.getMessage(), addException);
				throw new RuntimeException("Failed to add certificate to truststore: " +
						addException.getMessage(), addException);
			}

		} catch (CertificateConfigMapException e) {
			// ConfigMap operation failed
			log.error("Failed to check certificate existence in truststore: {}", e.getMessage(), e);
			// Lookup failures fail construction rather than being skipped; only missing services
			// or non-X509 certificates are skipped.
			throw new RuntimeException("Failed to check certificate in configmap: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			// Re-throw RuntimeExceptions (critical failures)
			throw e;
		} catch (Exception e) {
			// Unexpected error - log and wrap
			log.error("Unexpected error while ensuring certificate in truststore: {}", e.getMessage(), e);
			throw new RuntimeException("Unexpected error during certificate management: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks if a certificate already exists in the configmap by comparing content.
	 * Uses exact PEM content matching (normalized) for accurate detection.
	 *
	 * <b>Strategy:</b>
	 * <ul>
	 * <li>Fetches all certificates from configmap</li>
	 * <li>Compares normalized certificate content (removes whitespace and headers)</li>
	 * <li>Returns true if any existing certificate matches the provided one</li>
	 * </ul>
	 *
	 * @param pemCert The PEM-encoded certificate to check
	 * @return true if certificate exists (content match), false otherwise
	 * @throws CertificateConfigMapException if configmap operations fail
	 */
	private boolean isCertificateAlreadyInConfigMap(String pemCert) throws CertificateConfigMapException {
		// Get all certificates from configmap
		java.util.Map<String, String> allCertificates = certificateConfigMapService.getAllCertificates();

		// A null or empty map counts as "not present", so the certificate is then added.
		if (allCertificates == null || allCertificates.isEmpty()) {
			log.debug("ConfigMap is empty, certificate does not exist");
			return false;
		}

		// Normalize the certificate we're looking for
		String normalizedInputCert = normalizePemCertificate(pemCert);

		// Check each certificate in configmap for content match
		for (java.util.Map.Entry<String, String> entry : allCertificates.entrySet()) {
			// Only values are compared; the key is used just for logging. An entry holding several
			// concatenated certificates normalizes to one long string and does not match a single
			// certificate.
			String existingPem = entry.getValue();
			String normalizedExistingPem = normalizePemCertificate(existingPem);

			// Compare normalized certificate content
			if (normalizedInputCert.equals(normalizedExistingPem)) {
				log.debug("Found matching certificate in configmap with key '{}' (content match)", entry.getKey());
				return true;
			}
		}

		log.debug("Certificate not found in configmap (checked {} entries)", allCertificates.size());
		return false;
	}

	/**
	 * Normalizes a PEM certificate by removing headers, footers, and all whitespace.
	 * This allows content-based comparison regardless of formatting differences.
	 *
	 * @param pemCert The PEM certificate to normalize
	 * @return Normalized certificate content (Base64 data only, no whitespace)
	 */
	private String normalizePemCertificate(String pemCert) {
		// A null value normalizes to an empty string instead of throwing, so one bad entry does
		// not stop the scan.
		if (pemCert == null) {
			return "";
		}

		// Remove header, footer, and all whitespace (including newlines, spaces, tabs)
		return pemCert
				.replaceAll("-----BEGIN CERTIFICATE-----", "")
				.replaceAll("-----END CERTIFICATE-----", "")
				.replaceAll("\\s+", "") // Remove all whitespace
				.trim();
	}

}
