package com.elberen.vcf.trust.certstore.util;

import static com.elberen.vcf.trust.certstore.util.CertificateConstants.CERTIFICATE_TYPE_X509;
import static com.elberen.vcf.trust.certstore.util.CertificateConstants.CERT_BEGIN;
import static com.elberen.vcf.trust.certstore.util.CertificateConstants.CERT_END;
import static com.elberen.vcf.trust.certstore.util.CertificateConstants.FIPS_PROVIDER;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for certificate operations.
 *
 * This utility provides common certificate operations including:
 * - Parsing and loading certificates from strings
 * - Generating certificate thumbprints
 * - Generating certificate aliases
 *
 * Supports both FIPS and non-FIPS modes for FIPS-compliant certificate operations.
 */
@Slf4j
public class CertificateUtil {

  // Certificate format constants
  private static final String CERT_BEGIN_WITH_NEWLINE = CERT_BEGIN + "\n";
  /**
   * In the unchunked form, this leading newline is the only line break between the Base64 body and
   * the END marker.
   */
  private static final String CERT_END_WITH_NEWLINE = "\n" + CERT_END;

  /**
   * Gets the appropriate CertificateFactory for X.509 certificates.
   * Prefers BCFIPS provider when available (FIPS mode), falls back to default provider otherwise.
   *
   * <p><b>Provider Selection Strategy:</b></p>
   * <ul>
   *   <li>FIPS mode: Uses BCFIPS provider if registered</li>
   *   <li>Non-FIPS mode: Uses default Java provider</li>
   * </ul>
   *
   * @return CertificateFactory instance configured for X.509 certificates
   * @throws CertificateException if CertificateFactory cannot be initialized
   */
  public static CertificateFactory getCertificateFactory() throws CertificateException {
    // Check if BCFIPS is registered by trying to get it as a Provider
    if (Security.getProvider(FIPS_PROVIDER) != null) {
      // Security.getProvider can report BCFIPS while getInstance still throws
      // NoSuchProviderException; that case falls through to the default factory instead of
      // failing.
      try {
        log.debug("Using {} provider for certificate operations", FIPS_PROVIDER);
        return CertificateFactory.getInstance(CERTIFICATE_TYPE_X509, FIPS_PROVIDER);
      } catch (NoSuchProviderException e) {
        // Provider check said it exists but getInstance failed - fall back to default
        log.warn("{} provider registered but unavailable, using default provider", FIPS_PROVIDER);
      }
    }

    // Fallback to default provider (non-FIPS mode)
    log.debug("Using default certificate factory (FIPS provider not available)");
    // Reached when BCFIPS is absent or its lookup failed, so certificate parsing never requires
    // the FIPS provider.
    return CertificateFactory.getInstance(CERTIFICATE_TYPE_X509);
  }

  /**
   * Validates that a string is in valid PEM format.
   *
   * <p>A valid PEM format must contain both the BEGIN and END certificate markers.
   * This is a lightweight check before attempting to parse the certificate.
   *
   * <p><b>Example:</b></p>
   * <pre>{@code
   * String validPem = "-----BEGIN CERTIFICATE-----\nMIID...\n-----END CERTIFICATE-----";
   * boolean valid = CertificateUtil.isValidPemFormat(validPem);  // true
   *
   * String invalid = "not a certificate";
   * boolean valid2 = CertificateUtil.isValidPemFormat(invalid);  // false
   * }</pre>
   *
   * @param pemCertificate the certificate string to validate
   * @return true if the string is in PEM format, false otherwise
   */
  public static boolean isValidPemFormat(String pemCertificate) {
    if (StringUtils.isBlank(pemCertificate)) {
      return false;
    }

    // Only the presence of both markers is checked, not their order or the Base64 between them; a
    // malformed body still fails later in generateCertificates.
    return pemCertificate.contains(CERT_BEGIN) && pemCertificate.contains(CERT_END);
  }

  /**
   * Converts a PEM certificate string to X509Certificate objects.
   * Handles certificates stored as PEM strings in ConfigMaps.
   *
   * @param pemCertificate the PEM certificate string
   * @return List of X509Certificate objects parsed from the string
   * @throws CertificateException if parsing fails
   */
  public static List<X509Certificate> getCertificatesFromPem(String pemCertificate) throws CertificateException {

    // Blank input yields an empty list rather than an exception, so callers must handle zero
    // certificates.
    if (StringUtils.isBlank(pemCertificate)) {
      return new ArrayList<>();
    }

    if (!isValidPemFormat(pemCertificate)) {
      throw new CertificateException(
          "Invalid PEM format. Must contain " + CERT_BEGIN + " and " + CERT_END + " markers");
    }

    CertificateFactory cf = getCertificateFactory();
    ByteArrayInputStream bais = new ByteArrayInputStream(pemCertificate.getBytes(StandardCharsets.UTF_8));

    // generateCertificates reads every concatenated PEM block, so a chain stored under one key
    // comes back as several entries in file order.
    Collection<? extends Certificate> certs = cf.generateCertificates(bais);
    List<X509Certificate> x509Certs = new ArrayList<>();

    for (Certificate cert : certs) {
      if (cert instanceof X509Certificate) {
        x509Certs.add((X509Certificate) cert);
      }
    }

    // A non-blank PEM that yields no X.509 certificate is an error, unlike blank input above.
    if (x509Certs.isEmpty()) {
      throw new CertificateException("No X.509 certificates found in PEM string");
    }

    return x509Certs;
  }

  /**
   * Encodes a java.security.cert.Certificate to PEM format with Base64 encoding.
   * If isChunked is true, splits the Base64 string into lines of at most 64 characters.
   * Otherwise generates a single-line base64 encoded PEM string.
   *
   * @param certificate The certificate to encode
   * @param isChunked true for 64-char lines, false for single line
   * @return PEM formatted certificate string
   * @throws RuntimeException if encoding fails
   */
  public static String pemEncode(Certificate certificate, boolean isChunked) {
    try {
      String base64Cert;

      if (isChunked) {
        String encoded = Base64.getEncoder().encodeToString(certificate.getEncoded());
        // Inserts a newline after every full 64-character run; for example, 1000 Base64 characters
        // become 15 lines of 64 and one line of 40.
        base64Cert = encoded.replaceAll("(.{64})", "$1\n");
        // When the length is not a multiple of 64, the last short line gets its own newline, so
        // the chunked body always ends with a line break.
        if (encoded.length() % 64 != 0) {
          base64Cert += "\n";
        }
      } else {
        base64Cert = Base64.getEncoder().encodeToString(certificate.getEncoded());
      }


      return CERT_BEGIN_WITH_NEWLINE + base64Cert + CERT_END_WITH_NEWLINE;
    } catch (CertificateEncodingException e) {
      throw new RuntimeException("Failed to encode certificate", e);
    }
  }

  /**
   * Calculate SHA-256 thumbprint of a certificate.
   *
   * <p><b>Provider Selection:</b></p>
   * <p>Uses the same provider as {@link #getCertificateFactory()} to ensure consistency:</p>
   * <ul>
   *   <li>FIPS mode: Uses BCFIPS provider for FIPS-compliant hashing</li>
   *   <li>Non-FIPS mode: Uses default Java provider</li>
   * </ul>
   *
   * <p><b>Thumbprint Format:</b></p>
   * <p>Returns a SHA-256 fingerprint as hex string with colons (e.g., {@code AB:CD:EF:12:34:...}).</p>
   *
   * @param cert X509Certificate to calculate the fingerprint for
   * @return SHA-256 thumbprint formatted as hex string with colons
   * @throws CertificateEncodingException if certificate encoding fails
   */
  public static String getThumbprint(X509Certificate cert) throws CertificateEncodingException {

    try {
      MessageDigest md = getMessageDigest();
      byte[] digest = md.digest(cert.getEncoded());

      // Hex digits are uppercased before the colons are added; alias and comparison code lowercase
      // them again.
      String hexDigest = bytesToHex(digest).toUpperCase();
      return formatDigest(hexDigest);
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new RuntimeException("Failed to calculate certificate thumbprint", e);
    }
  }

  /**
   * Gets the SHA-256 MessageDigest with consistent provider selection.
   * Uses BCFIPS provider when available (FIPS mode), falls back to default otherwise.
   *
   * FIPS Compliance: Aligns with {@link #getCertificateFactory()} to avoid mixing
   * FIPS and non-FIPS providers for cryptographic operations.
   *
   * @return MessageDigest instance configured for SHA-256
   * @throws NoSuchAlgorithmException if SHA-256 algorithm is not available
   * @throws NoSuchProviderException if BCFIPS provider specified but not available
   */
  private static MessageDigest getMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    // Match the provider selection strategy of getCertificateFactory() for consistency
    if (Security.getProvider(FIPS_PROVIDER) != null) {
      log.debug("Using {} provider for SHA-256 digest", FIPS_PROVIDER);
      // Unlike getCertificateFactory, there is no fallback here; a NoSuchProviderException
      // surfaces from getThumbprint as a RuntimeException.
      return MessageDigest.getInstance("SHA-256", FIPS_PROVIDER);
    }

    // Fallback to default provider (non-FIPS mode)
    log.debug("Using default provider for SHA-256 digest (FIPS provider not available)");
    return MessageDigest.getInstance("SHA-256");
  }

  // Helper method to convert bytes to hex
  private static String bytesToHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      // "%02x" keeps leading zeros and prints negative bytes unsigned, so 0x0A gives "0a" and -1
      // gives "ff"; a SHA-256 digest always yields 64 hex characters.
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  // Helper method to format digest with colons
  private static String formatDigest(String digest) {
    // The lookbehind needs two characters before each pair, so every pair except the first gets a
    // colon: "ABCDEF" becomes "AB:CD:EF", and 64 hex digits become 95 characters.
    return digest.replaceAll("(?<=..)(..)", ":$1");
  }

  /**
   * Generates a certificate alias using the CN and thumbprint.
   *
   * <p>The alias is created by combining the certificate's Subject Common Name (CN)
   * with the SHA-256 thumbprint, then sanitizing it to be file-system and URL-safe.
   *
   *
   * @param cert the X509Certificate to generate an alias for
   * @return a sanitized alias string in format: cn_thumbprint (all lowercase)
   * @throws CertificateException if thumbprint calculation fails
   */
  public static String generateCertificateAlias(X509Certificate cert) throws CertificateException {
    String cn = getCommonNameFromCertificate(cert);
    String thumbprint = getThumbprint(cert);
    // Colons, spaces and dots all become single hyphens, e.g. CN "My Host.local" gives
    // "my-host-local_ab-cd-..."; a certificate with no CN gives an alias starting with "_".
    return (cn + "_" + thumbprint)
        // Convert to lowercase
        .toLowerCase()
        .replaceAll("[^a-z0-9-_]", "-") // Replace non-alphanumeric (except - and _) with -
        .replaceAll("-+", "-"); // Replace multiple consecutive - with single -
  }

  /**
   * Extracts the Common Name (CN) from a certificate's subject distinguished name.
   *
   * @param certificate the X509Certificate to extract CN from
   * @return the Common Name, or empty string if not found
   */
  public static String getCommonNameFromCertificate(X509Certificate certificate) {
    // The subject is split on every comma, so a CN value containing an escaped comma is cut short;
    // only the first CN attribute is used.
    return Arrays.stream(
            certificate.getSubjectDN().getName()
                .split(","))
        .map(String::trim)
        .filter(s -> s.startsWith("CN="))
        .map(s -> s.replaceFirst("CN=", ""))
        .findFirst()
        .orElse("");
  }

  /**
   * Compares two PEM certificate strings to determine if they represent identical certificates.
   *
   * <p><b>WHEN TO USE THIS METHOD:</b></p>
   * <ul>
   *   <li>Checking if ConfigMap contains identical certificate (exact match)</li>
   *   <li>Avoiding unnecessary ConfigMap updates when certificate hasn't changed</li>
   * </ul>
   *
   * <p><b>ALGORITHM:</b></p>
   * <ul>
   *   <li>Parses certificates from PEM strings</li>
   *   <li>Compares certificates using SHA-256 fingerprint</li>
   *   <li>Handles multi-certificate PEM strings (parses all certificates)</li>
   * </ul>
   *
   * <p><b>EXAMPLE:</b></p>
   * <pre>
   * // Check if server certificate exactly matches stored certificate
   * if (areCertificatesIdentical(serverPem, storedPem)) {
   *   log.info("Certificate unchanged, no update needed");
   *   return true;
   * } else {
   *   log.info("Certificate changed, updating");
   *   updateCertificate(serverPem);
   * }
   * </pre>
   *
   * @param certPem1 First PEM-encoded certificate string
   * @param certPem2 Second PEM-encoded certificate string
   * @return true if both PEM strings represent the same certificate(s),
   *         false if different certificates, parsing fails, or either is null
   *
   */
  public static boolean areCertificatesIdentical(String certPem1, String certPem2) {
    // Two nulls count as not identical, the same as when only one is null.
    if (certPem1 == null && certPem2 == null) {
      return false;
    }

    if (certPem1 == null || certPem2 == null) {
      return false;
    }

    // String comparison first for performance
    if (certPem1.equals(certPem2)) {
      // Equal strings return true here without being parsed, whatever their content.
      return true;
    }

    // Parse certificates - could be single certificate or chain
    List<X509Certificate> certs1;
    try {
      certs1 = getCertificatesFromPem(certPem1);
    } catch (CertificateException e) {
      // First certificate parsing failed - invalid certificate
      log.debug("Failed to parse first certificate: {}", e);
      return false;
    }

    List<X509Certificate> certs2;
    try {
      certs2 = getCertificatesFromPem(certPem2);
    } catch (CertificateException e) {
      // Second certificate parsing failed - invalid certificate
      log.debug("Failed to parse second certificate: {}", e);
      return false;
    }

    // Chains of different lengths differ even when one is a prefix of the other.
    if (certs1.size() != certs2.size()) {
      return false;
    }

    // Compare each certificate using SHA-256 fingerprint
    // We've already validated both certs parsed successfully above
    try {
      // Certificates are compared by position, so the same certificates in a different order are
      // not identical.
      for (int i = 0; i < certs1.size(); i++) {
        String fingerprint1 = getThumbprint(certs1.get(i));
        String fingerprint2 = getThumbprint(certs2.get(i));

        // Normalize thumbprints (remove colons, lowercase)
        String normalized1 = fingerprint1.toLowerCase().replace(":", "");
        String normalized2 = fingerprint2.toLowerCase().replace(":", "");

        if (!normalized1.equals(normalized2)) {
          return false;
        }
      }
      return true;
    } catch (CertificateEncodingException e) {
      // This should not happen since we already successfully parsed the certs
      log.error("Critical error: Cannot calculate certificate fingerprint after successful parsing: {}", e.getMessage(), e);
      return false;
    }
  }
}
