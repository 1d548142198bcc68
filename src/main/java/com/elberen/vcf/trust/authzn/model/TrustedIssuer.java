package com.elberen.vcf.trust.authzn.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * This class represents a trusted issuer for JWT validation.
 * <p>
 * This class represents a single trusted issuer definition. The component type of "external"
 * is only allowed for trusted issuers that have a configured certificate.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Value
@NonFinal
public class TrustedIssuer {
    String componentType;
    String issuerType;
    String openIdConfigurationUrl;
    /// PEM Encoded
    String cert;
    Certificate parsedCertificate;

    /**
     * Constructor with all fields.
     *
     * @param componentType the component type
     * @param issuerType the issuer type
     * @param openIdConfigurationUrl URL for OpenID Connect configuration
     * @param cert PEM certificate (required for external component type)
     */
    @JsonCreator
    public TrustedIssuer(
    @JsonProperty(value = "componentType", required = true) String componentType,
    @JsonProperty(value = "issuerType", required = true) String issuerType,
    @JsonProperty(value = "openIdConfigurationUrl", required = true) String openIdConfigurationUrl,
    @JsonProperty("cert") String cert) {
        // The match ignores case, so "EXTERNAL" also needs a cert, and a whitespace-only cert
        // counts as missing. A null componentType passes because the literal is the receiver.
        if ("external".equalsIgnoreCase(componentType) && (cert == null || cert.trim().isEmpty())) {
            throw new IllegalArgumentException("Certificate field 'cert' cannot be null when componentType is 'external'");
        }
        
        this.componentType = componentType;
        this.issuerType = issuerType;
        this.openIdConfigurationUrl = openIdConfigurationUrl;
        this.cert = cert;
        // Parsing here makes a malformed cert fail deserialization. A non-external issuer without
        // a cert ends up with a null parsedCertificate.
        this.parsedCertificate = parseCertificate(cert);
    }

    /**
     * Parses a PEM-encoded certificate string into a Certificate object.
     *
     * @param pemCert PEM-encoded certificate string
     * @return Certificate object, or null if the string is null or blank
     * @throws IllegalArgumentException if the certificate cannot be parsed
     */
    private Certificate parseCertificate(String pemCert) {
        if (pemCert == null || pemCert.trim().isEmpty()) {
            return null;
        }
        
        // Only the CERTIFICATE markers are removed. Any other header leaves dashes, which the
        // basic Base64 decoder rejects.
        try {
            // Remove PEM headers/footers and whitespace
            String cleanedCert = pemCert
                .replaceAll("-----BEGIN CERTIFICATE-----", "")
                .replaceAll("-----END CERTIFICATE-----", "")
                .replaceAll("\\s+", "");
            
            // Decode Base64
            byte[] certBytes = Base64.getDecoder().decode(cleanedCert);
            
            // Parse certificate
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes));
            
        } catch (Exception e) {
            // Base64 and certificate errors both surface as IllegalArgumentException, with the
            // cause kept.
            throw new IllegalArgumentException("Failed to parse PEM certificate: " + e.getMessage(), e);
        }
    }
}
