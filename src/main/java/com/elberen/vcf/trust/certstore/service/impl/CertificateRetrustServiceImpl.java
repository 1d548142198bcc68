package com.elberen.vcf.trust.certstore.service.impl;

import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;
import com.elberen.vcf.trust.certstore.exception.CertificateConfigMapException;
import com.elberen.vcf.trust.certstore.exception.TrustStoreException;
import com.elberen.vcf.trust.certstore.service.spi.CertificateConfigMapService;
import com.elberen.vcf.trust.certstore.service.spi.CertificateRetrustService;
import com.elberen.vcf.trust.certstore.service.spi.TrustStoreReloadService;
import com.elberen.vcf.trust.certstore.util.CertificateUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.Nullable;

/**
 * Implementation of CertificateRetrustService for handling certificate changes.
 * 
 * <p><b>Two-Phase Retrust Strategy:</b></p>
 * <ol>
 *   <li><b>Phase 1 (ConfigMap Check)</b>: Detect and reload updated ConfigMaps without HTTP calls.</li>
 *   <li><b>Phase 2 (HTTP Fetch)</b>: If ConfigMap reload doesn't resolve the issue (no ConfigMap
 *       changes detected), fall back to HTTP-based certificate discovery.</li>
 * </ol>
 * 
 * <p>The old certificate is not removed here.</p>
 */
@Slf4j
public class CertificateRetrustServiceImpl implements CertificateRetrustService {
    
    // Constants
    private static final String JWT_TOKEN_KEY = "jwt_token";
    private static final String CERTIFICATE_CHAIN = "certificate_chain";
    
    // NDC JWT validation constants
    private static final String NDC_JWT_SUBJECT = "TLS_CERT_CHANGE";
    private static final String NDC_JWT_HEADER_API_VERSION = "apiVersion";
    private static final String NDC_EXPECTED_API_VERSION = "1.0";
    private static final long NDC_JWT_MAX_AGE_SECONDS = 30L * 24 * 3600; // 30 days
    
    // Allowed JWT signing algorithms
    private static final Set<JWSAlgorithm> ALLOWED_JWT_ALGORITHMS = new HashSet<>(
        Arrays.asList(JWSAlgorithm.RS256, JWSAlgorithm.RS384, JWSAlgorithm.RS512)
    );
    
    private final CertificateConfigMapService certificateConfigMapService;
    private final TrustStoreConfiguration trustStoreConfiguration;
    private final TrustStoreReloadService trustStoreReloadService;
    
    /**
     * HTTP timeout in seconds for certificate fetch operations.
     * Default: 30 seconds
     * Configurable via: vcf.truststore.retrust.http-timeout-seconds
     */
    @Value("${vcf.truststore.retrust.http-timeout-seconds:30}")
    private int httpTimeoutSeconds;
    
    /**
     * Constructor for CertificateRetrustServiceImpl with optional dependencies.
     * 
     * @param certificateConfigMapService Service for ConfigMap operations (required)
     * @param trustStoreConfiguration TrustStoreConfiguration for truststore reload (optional - may be null if conditional bean not created)
     * @param trustStoreReloadService TrustStoreReloadService for ConfigMap change detection (optional - may be null if conditional bean not created)
     */
    public CertificateRetrustServiceImpl(
            CertificateConfigMapService certificateConfigMapService,
            @Nullable TrustStoreConfiguration trustStoreConfiguration,
            @Nullable TrustStoreReloadService trustStoreReloadService) {
        this.certificateConfigMapService = certificateConfigMapService;
        this.trustStoreConfiguration = trustStoreConfiguration;
        this.trustStoreReloadService = trustStoreReloadService;
        
        if (trustStoreConfiguration == null) {
            log.warn("CertificateRetrustServiceImpl initialized without TrustStoreConfiguration - truststore reload disabled");
        }
        
        if (trustStoreReloadService == null) {
            log.warn("CertificateRetrustServiceImpl initialized without TrustStoreReloadService - ConfigMap change detection disabled");
        }
    }
    
    @Override
    public synchronized boolean retrustWithTheServer(String endpoint) {
        // Validate endpoint parameter
        if (StringUtils.isBlank(endpoint)) {
            log.error("Endpoint cannot be null or empty");
            return false;
        }
        
        try {
            log.info("Starting retrust operation with endpoint: {} (thread: {})", 
                endpoint, Thread.currentThread().getName());
            
            // Phase 1: Check if ConfigMaps have been updated and reload if needed
            if (trustStoreReloadService != null) {
                boolean configMapReloaded = trustStoreReloadService.checkConfigMapsAndReloadIfChanged();
                
                if (configMapReloaded) {
                    log.info("Phase 1 (ConfigMap reload) succeeded - skipping certificate fetch");
                    return true;
                }
            }
            
            log.info("Phase 1 (ConfigMap reload) did not resolve trust issue - proceeding to Phase 2");
            
            // Phase 2: Fetch JWT certificate bundle from endpoint
            String jwtToken = fetchCertificateBundle(endpoint);
            log.debug("Successfully fetched JWT certificate bundle");
            
            // Get currently trusted certificates (need this for JWT signature validation)
            List<X509Certificate> trustedCertificates = getTrustedCertificatesFromTrustStore();
            log.debug("Retrieved {} trusted certificates from TrustStore", trustedCertificates.size());
            
            // Validate JWT signature and extract new certificates
            CertificateRotationResult result = validateJwtAndExtractCertificatesWithRotation(jwtToken, trustedCertificates);
            List<X509Certificate> newCertificates = result.newCertificates;
            
            log.info("JWT validation successful, extracted {} certificate(s)", newCertificates.size());
            
            // Filter out certificates that are already trusted
            List<X509Certificate> certificatesToAdd = filterNewCertificates(newCertificates, trustedCertificates);
            
            if (certificatesToAdd.isEmpty()) {
                log.info("All certificates are already trusted, no action needed (another thread may have completed retrust)");
                return true;
            }
            
            // Add certificates to ConfigMap
            addCertificatesToConfigMapAndReload(certificatesToAdd);
            
            log.info("Successfully added {} new certificate(s)", 
                certificatesToAdd.size());
            
            log.info("Successfully completed certificate rotation (old certificate retained for compatibility)");
            
            return true;
            
        } catch (CertificateRetrustException e) {
            log.error("Certificate retrust failed for endpoint {}: {}", endpoint, e.getMessage());
            return false;
        } catch (CertificateException e) {
            log.error("Certificate processing failed for endpoint {}: {}", endpoint, e.getMessage());
            return false;
        } catch (Exception e) {
            log.error("Retrust operation failed for endpoint {}: {}", endpoint, e.getMessage(), e);
            return false;
        }
    }
    
    @Override
    public void addTrustedCertificates(List<X509Certificate> certificates) throws CertificateConfigMapException {
        
        if (certificates == null || certificates.isEmpty()) {
            log.debug("No certificates to add");
            return;
        }
        
        log.info("Adding {} certificate(s) to truststore", certificates.size());
        
        try {
            // Filter out certificates that are already trusted
            List<X509Certificate> trustedCerts = getTrustedCertificatesFromTrustStore();
            List<X509Certificate> certsToAdd = filterNewCertificates(certificates, trustedCerts);
            
            if (certsToAdd.isEmpty()) {
                log.info("All certificates are already trusted");
                return;
            }
            
            // Add to ConfigMap and followed by Truststore reload
            addCertificatesToConfigMapAndReload(certsToAdd);
            
            log.info("Successfully added {} certificate(s)", certsToAdd.size());
            
        } catch (Exception e) {
            throw new CertificateConfigMapException("Failed to add trusted certificates", e);
        }
    }
    
    /**
     * Fetches the JWT certificate bundle from the specified endpoint.
     * 
     * <p>Expected response format:</p>
     * <pre>
     * {
     *   "jwt_token": "eyJhbGci..."
     * }
     * </pre>
     * 
     * @param url The URL to fetch from
     * @return The JWT token string
     * @throws IOException if the fetch or parsing fails
     * @throws GeneralSecurityException if SSL context creation fails
     */
    private String fetchCertificateBundle(String url) throws IOException, GeneralSecurityException {
        String response = executeHttpGet(url);
        
        // Parse JSON response
        JsonNode root = new ObjectMapper().readTree(response);
        
        // Validate and extract JWT token
        JsonNode jwtNode = root.get(JWT_TOKEN_KEY);
        
        if (jwtNode == null || jwtNode.isNull()) {
            throw new IOException("Response does not contain '" + JWT_TOKEN_KEY + "' field. Response: " + response);
        }
        
        String jwt = jwtNode.asText();
        
        if (StringUtils.isBlank(jwt)) {
            throw new IOException("JWT token is empty in response");
        }
        
        return jwt;
    }
    
    /**
     * Gets currently trusted certificates from the TrustStore.
     * 
     * @return List of trusted X509Certificates
     * @throws CertificateConfigMapException if certificates cannot be retrieved
     * @throws CertificateException if certificate parsing fails
     */
    private List<X509Certificate> getTrustedCertificatesFromTrustStore() throws CertificateConfigMapException, CertificateException {
        
        if (trustStoreConfiguration == null) {
            log.debug("TrustStoreConfiguration not available (conditional bean not created), returning empty certificate list");
            return new ArrayList<>();
        }
        
        try {
            List<X509Certificate> certificates = trustStoreConfiguration.getAllTrustedCertificates();
            log.debug("Retrieved {} certificates from merged TrustStore", certificates.size());
            return certificates;
            
        } catch (TrustStoreException e) {
            log.error("Failed to retrieve certificates from TrustStore: {}", e.getMessage());
            throw new CertificateConfigMapException("Failed to retrieve certificates from TrustStore", e);
        }
    }
    
    /**
     * Validates JWT signature against trusted certificates and extracts the new certificate chain.
     * 
     * <p><b>Phase 2 Processing:</b></p>
     * <ul>
     *   <li>Validates JWT signature against trusted certificates</li>
     *   <li>Extracts new certificate chain from 'certificate_chain' claim</li>
     * </ul>
     * 
     * @param jwtToken The JWT token string
     * @param trustedCertificates List of currently trusted certificates for signature validation
     * @return CertificateRotationResult with new certificate chain and signing certificate
     * @throws CertificateRetrustException if validation fails
     * @throws CertificateException if certificate parsing fails
     */
    private CertificateRotationResult validateJwtAndExtractCertificatesWithRotation(String jwtToken, List<X509Certificate> trustedCertificates) 
            throws CertificateRetrustException, CertificateException {
        
        if (trustedCertificates.isEmpty()) {
            throw new CertificateRetrustException("No trusted certificates available for JWT validation");
        }
        
        try {
            // Parse JWT
            SignedJWT signedJWT = SignedJWT.parse(jwtToken);
            
            // Extract JWT header
            JWSHeader header = signedJWT.getHeader();
            
            // Extract JWT claims
            JWTClaimsSet claims = signedJWT.getJWTClaimsSet();
            
            // Find and validate the signing certificate - REQUIRED
            X509Certificate signingCertificate = findAndValidateSigningCertificate(signedJWT, header, trustedCertificates);
            
            // Validate NDC JWT claims and header
            validateNdcJwtClaims(claims, header);
            
            // Extract new certificate chain from claims
            List<X509Certificate> newCertificates = extractCertificateChain(claims);
            
            log.info("Successfully validated NDC JWT and extracted {} certificate(s)", newCertificates.size());
            
            return new CertificateRotationResult(newCertificates, signingCertificate);
            
        } catch (ParseException e) {
            throw new CertificateRetrustException("Failed to parse JWT: " + e.getMessage(), e);
        } catch (JOSEException e) {
            throw new CertificateRetrustException("JWT signature verification failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * Finds the signing certificate using kid from JWT header and validates the signature.
     * 
     * <p>This method:</p>
     * <ol>
     *   <li>Extracts 'kid' from JWT header</li>
     *   <li>Finds certificate with matching thumbprint in trust store</li>
     *   <li>Validates JWT signature using that certificate's public key</li>
     * </ol>
     * 
     * @param signedJWT The SignedJWT to validate
     * @param header The JWT header (contains 'kid')
     * @param trustedCertificates List of trusted certificates to search
     * @return The signing certificate if found and signature is valid
     * @throws CertificateRetrustException if kid is missing, certificate is not found, or signature is invalid
     * @throws JOSEException if signature verification fails
     */
    private X509Certificate findAndValidateSigningCertificate(SignedJWT signedJWT, JWSHeader header, List<X509Certificate> trustedCertificates) 
            throws CertificateRetrustException, JOSEException {
        
        // Extract kid from header
        String kid = header.getKeyID();
        if (StringUtils.isBlank(kid)) {
            throw new CertificateRetrustException("JWT header does not contain 'kid' field");
        }
        
        log.debug("Extracted kid from JWT header: {}", kid);
        
        // Validate algorithm is in allowed list
        JWSAlgorithm algorithm = header.getAlgorithm();
        if (!ALLOWED_JWT_ALGORITHMS.contains(algorithm)) {
            throw new CertificateRetrustException(
                String.format("JWT algorithm '%s' not allowed. Allowed algorithms: %s", 
                    algorithm, ALLOWED_JWT_ALGORITHMS));
        }
        
        log.debug("JWT algorithm '{}' is allowed", algorithm);
        
        // Find certificate with matching fingerprint
        X509Certificate signingCertificate = findCertificateByFingerprint(trustedCertificates, kid);
        
        if (signingCertificate == null) {
            log.error("Certificate with kid={} not found in trust store ({} certificates available)", 
                kid, trustedCertificates.size());
            throw new CertificateRetrustException(
                String.format("Signing certificate not found: kid=%s not in trust store (%d certificates)", 
                    kid, trustedCertificates.size()));
        }
        
        log.debug("Found signing certificate: CN={}", CertificateUtil.getCommonNameFromCertificate(signingCertificate));
        
        // Validate signature using the found certificate
        if (!(signingCertificate.getPublicKey() instanceof RSAPublicKey)) {
            throw new CertificateRetrustException("Signing certificate must have RSA public key for NDC JWT validation");
        }
        
        RSAPublicKey rsaPublicKey = (RSAPublicKey) signingCertificate.getPublicKey();
        JWSVerifier verifier = new RSASSAVerifier(rsaPublicKey);
        
        if (!signedJWT.verify(verifier)) {
            throw new CertificateRetrustException(
                String.format("JWT signature verification failed with kid=%s", kid));
        }
        
        log.info("JWT signature validated successfully with certificate kid={}", kid);
        return signingCertificate;
    }
    
    /**
     * Extracts the new certificate chain from NDC JWT claims.
     * 
     * <p><b>NDC JWT Claim:</b></p>
     * <ul>
     *   <li>{@code certificate_chain} - String containing new certificate chain (PEM encoded)</li>
     * </ul>
     * 
     * @param claims The JWT claims
     * @return List of new certificates in the chain
     * @throws CertificateRetrustException if certificate chain claim is missing or empty
     * @throws CertificateException if certificate parsing fails
     */
    private List<X509Certificate> extractCertificateChain(JWTClaimsSet claims) 
            throws CertificateRetrustException, CertificateException {
        
        // Extract new certificate chain from NDC JWT
        String certificateChain = (String) claims.getClaim(CERTIFICATE_CHAIN);
        
        if (StringUtils.isBlank(certificateChain)) {
            throw new CertificateRetrustException("JWT claims do not contain certificate chain");
        }
        
        // Any chain length accepted
        return CertificateUtil.getCertificatesFromPem(certificateChain);
    }
    
    /**
     * Validates NDC JWT claims.
     * 
     * <p><b>Validation Rules:</b></p>
     * <ol>
     *   <li>Subject must be "TLS_CERT_CHANGE"</li>
     *   <li>Expiration time must be in the future (exp)</li>
     *   <li>Issued-at time must not be in the future or too old (iat, max 30 days)</li>
     *   <li>API version in headers must be "1.0" (apiVersion)</li>
     * </ol>
     * 
     * @param claims The JWT claims to validate
     * @param header The JWT header to validate
     * @throws CertificateRetrustException if any validation fails
     */
    private void validateNdcJwtClaims(JWTClaimsSet claims, JWSHeader header) throws CertificateRetrustException {
        
        // 1. Validate subject
        String subject = claims.getSubject();
        if (!NDC_JWT_SUBJECT.equals(subject)) {
            throw new CertificateRetrustException(
                String.format("Invalid JWT subject: expected '%s', got '%s'", NDC_JWT_SUBJECT, subject));
        }
        
        // 2. Validate expiration time (exp claim)
        Date expirationTime = claims.getExpirationTime();
        if (expirationTime == null) {
            throw new CertificateRetrustException("JWT does not contain expiration time (exp)");
        }
        
        Date now = new Date();
        if (expirationTime.before(now)) {
            throw new CertificateRetrustException(
                String.format("JWT expired at %s (current time: %s)", expirationTime, now));
        }
        
        // 3. Validate issued-at time (iat claim) - max 30 days old
        Date issuedAt = claims.getIssueTime();
        if (issuedAt == null) {
            throw new CertificateRetrustException("JWT does not contain issued-at time (iat)");
        }
        
        if (issuedAt.after(now)) {
            throw new CertificateRetrustException(
                String.format("JWT issued-at time is in the future: %s (current time: %s)", issuedAt, now));
        }
        
        long ageSeconds = (now.getTime() - issuedAt.getTime()) / 1000;
        if (ageSeconds > NDC_JWT_MAX_AGE_SECONDS) {
            throw new CertificateRetrustException(
                String.format("JWT is too old: issued %d seconds ago (max age: %d seconds)", 
                    ageSeconds, NDC_JWT_MAX_AGE_SECONDS));
        }
        
        // 4. Validate API version in header (apiVersion parameter)
        Object apiVersion = header.getCustomParam(NDC_JWT_HEADER_API_VERSION);
        if (apiVersion == null) {
            throw new CertificateRetrustException("JWT header does not contain apiVersion");
        }
        
        if (!NDC_EXPECTED_API_VERSION.equals(apiVersion.toString())) {
            throw new CertificateRetrustException(
                String.format("Invalid JWT apiVersion: expected '%s', got '%s'", 
                    NDC_EXPECTED_API_VERSION, apiVersion));
        }
        
        log.debug("All NDC JWT claims validated successfully");
    }
    
    /**
     * Finds a certificate by its thumbprint.
     * 
     * <p>Compares the provided fingerprint against the thumbprints of the certificates,
     * ignoring case and colons.</p>
     * 
     * @param certificates List of certificates to search
     * @param fingerprint The fingerprint to match
     * @return The certificate with matching fingerprint, or null if not found
     */
    private X509Certificate findCertificateByFingerprint(List<X509Certificate> certificates, String fingerprint) {
        
        // Normalize fingerprint (remove colons, convert to lowercase for comparison)
        String normalizedFingerprint = fingerprint.toLowerCase().replace(":", "");
        
        for (X509Certificate cert : certificates) {
            try {
                String certFingerprint = CertificateUtil.getThumbprint(cert);
                String normalizedCertFingerprint = certFingerprint.toLowerCase().replace(":", "");
                
                if (normalizedCertFingerprint.equals(normalizedFingerprint)) {
                    return cert;
                }
                
            } catch (Exception e) {
                log.debug("Failed to get fingerprint for certificate: {}", e.getMessage());
            }
        }
        
        return null;
    }
    
    /**
     * Result of JWT validation containing new certificate chain.
     * 
     * <p><b>Phase 2 (NDC JWT) structure:</b></p>
     * <ul>
     *   <li>{@code newCertificates} - New certificate chain from {@code certificate_chain} claim</li>
     *   <li>{@code oldCertificate} - The signing certificate (for reference)</li>
     * </ul>
     */
    private record CertificateRotationResult(
        List<X509Certificate> newCertificates,
        X509Certificate oldCertificate
    ) {}
    
    /**
     * Filters out certificates that are already trusted.
     * 
     * @param newCertificates List of new certificates to filter
     * @param trustedCertificates List of currently trusted certificates
     * @return List of certificates that are not already trusted
     */
    private List<X509Certificate> filterNewCertificates(List<X509Certificate> newCertificates, List<X509Certificate> trustedCertificates) {
        
        Set<String> trustedFingerprints = new HashSet<>();
        
        // Build set of trusted fingerprints
        for (X509Certificate trustedCert : trustedCertificates) {
            try {
                String fingerprint = CertificateUtil.getThumbprint(trustedCert);
                trustedFingerprints.add(fingerprint.toLowerCase().replace(":", ""));
            } catch (Exception e) {
                log.warn("Failed to get thumbprint for trusted certificate: {}, skipping", e.getMessage());
            }
        }
        
        // Filter new certificates
        List<X509Certificate> filtered = new ArrayList<>();
        for (X509Certificate cert : newCertificates) {
            try {
                String fingerprint = CertificateUtil.getThumbprint(cert);
                String normalizedFingerprint = fingerprint.toLowerCase().replace(":", "");
                
                if (!trustedFingerprints.contains(normalizedFingerprint)) {
                    filtered.add(cert);
                } else {
                    String cn = CertificateUtil.getCommonNameFromCertificate(cert);
                    log.debug("Certificate '{}' is already trusted, skipping", cn);
                }
            } catch (Exception e) {
                log.warn("Failed to get thumbprint for certificate: {}, including it", e.getMessage());
                filtered.add(cert);
            }
        }
        
        return filtered;
    }
    
    /**
     * Adds certificates to the certificate ConfigMap.
     * 
     * <p>If a TrustStoreConfiguration is available and any certificate was updated,
     * this method also reloads the TrustStore to pick up the updated certificates.</p>
     * 
     * @param certificates List of certificates to add
     * @throws CertificateConfigMapException if ConfigMap update or truststore reload fails
     */
    private void addCertificatesToConfigMapAndReload(List<X509Certificate> certificates) 
            throws CertificateConfigMapException {
        
        List<String> addedAliases = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        int updatedCount = 0;
        int skippedCount = 0;
        
        for (X509Certificate cert : certificates) {
            try {
                String alias = CertificateUtil.generateCertificateAlias(cert);
                String pem = CertificateUtil.pemEncode(cert, false);
                
                boolean wasUpdated = certificateConfigMapService.addOrUpdateCertificate(alias, pem);
                
                if (wasUpdated) {
                    addedAliases.add(alias);
                    updatedCount++;
                    log.debug("Certificate added/updated in ConfigMap: {}", alias);
                } else {
                    skippedCount++;
                    log.debug("Certificate unchanged in ConfigMap: {}", alias);
                }
                
            } catch (Exception e) {
                String certInfo = getCertificateInfo(cert);
                String errorMsg = certInfo + ": " + e.getMessage();
                log.error("Failed to add certificate: {}", errorMsg, e);
                failures.add(errorMsg);
            }
        }
        
        // Fail if any certificates couldn't be added
        if (!failures.isEmpty()) {
            String message = String.format("Failed to add %d of %d certificate(s): %s",
                failures.size(), certificates.size(), String.join("; ", failures));
            throw new CertificateConfigMapException(message);
        }
        
        log.info("Certificate batch operation completed: {} total, {} updated, {} skipped (identical)", 
            certificates.size(), updatedCount, skippedCount);
        
        // Reload TrustStore if configuration is available and something changed
        if (trustStoreConfiguration != null && updatedCount > 0) {
            try {
                trustStoreConfiguration.reloadTrustStore();
                log.info("Truststore reloaded after updating {} certificate(s): {}", addedAliases.size(), addedAliases);
            } catch (Exception e) {
                log.error("Failed to reload truststore after adding certificates", e);
                throw new CertificateConfigMapException("Failed to reload truststore", e);
            }
        } else {
            log.info("Successfully added {} certificate(s) to ConfigMap (truststore reload skipped - not configured): {}", 
                addedAliases.size(), addedAliases);
        }
    }
    
    /**
     * Gets certificate information for error reporting.
     */
    private String getCertificateInfo(X509Certificate cert) {
        try {
            String cn = CertificateUtil.getCommonNameFromCertificate(cert);
            String thumbprint = CertificateUtil.getThumbprint(cert);
            return String.format("CN=%s, Thumbprint=%s", cn, thumbprint.substring(0, 20) + "...");
        } catch (Exception e) {
            return "Unknown certificate";
        }
    }
    
    // ========================================
    // HTTP Client Methods
    // ========================================
    
    /**
     * Executes an HTTP GET request to the specified URL.
     * 
     * <p>Uses Apache HttpClient with:</p>
     * <ul>
     *   <li>Configurable timeout (default: 30 seconds, via {@code vcf.truststore.retrust.http-timeout-seconds})</li>
     *   <li>Lenient SSL validation for HTTPS endpoints (the fetched JWT is verified separately)</li>
     * </ul>
     * 
     * @param url The URL to fetch
     * @return Response body as string
     * @throws IOException if the request fails or returns status 400 or higher
     * @throws GeneralSecurityException if SSL context creation fails
     */
    private String executeHttpGet(String url) throws IOException, GeneralSecurityException {
        
        // Log configured timeout for debugging
        log.debug("Using HTTP timeout of {} seconds for certificate retrust", httpTimeoutSeconds);
        
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(httpTimeoutSeconds))
                .setResponseTimeout(Timeout.ofSeconds(httpTimeoutSeconds))
                .build();
        
        // Create lenient SSL context (trust all certificates, don't verify hostname)
        SSLContext sslContext = SSLContextBuilder.create()
                .loadTrustMaterial(TrustAllStrategy.INSTANCE)
                .build();
        
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setTlsSocketStrategy(new DefaultClientTlsStrategy(
                                sslContext, NoopHostnameVerifier.INSTANCE))
                        .build())
                .build()) {
            
            return client.execute(new HttpGet(url), response -> {
                int statusCode = response.getCode();
                String content = new String(response.getEntity().getContent().readAllBytes());
                
                log.debug("HTTP GET {} returned status {}", url, statusCode);
                
                if (statusCode >= 400) {
                    throw new IOException(String.format("HTTP request failed with status %d: %s", statusCode, content));
                }
                return content;
            });
        }
    }
    
    /**
     * Exception for certificate retrust failures.
     */
    private static class CertificateRetrustException extends Exception {
        public CertificateRetrustException(String message) {
            super(message);
        }
        
        public CertificateRetrustException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
