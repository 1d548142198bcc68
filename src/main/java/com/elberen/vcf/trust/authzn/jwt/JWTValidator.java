package com.elberen.vcf.trust.authzn.jwt;

import com.elberen.vcf.trust.authzn.exception.JWTValidationException;
import com.elberen.vcf.trust.authzn.model.AuthorizationDetail;
import com.elberen.vcf.trust.authzn.model.AuthorizationRole;
import com.elberen.vcf.trust.authzn.model.OpsAuthorizationDetail;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

/**
 * Static helpers that verify a signed JWT and derive its type and roles from the claims; no state
 * is kept between calls.
 */
@Slf4j
public final class JWTValidator {

    /**
     * Claim names that must be present for each token type; DefaultJWTClaimsVerifier rejects a
     * claims set missing any of them. The break-glass set requires acct instead of
     * authorization_details, and the Ops set has no aud or azp.
     */
    private static final List<String> DEFAULT_SUPPORTED_CLAIMS_SET_VSP = List.of("sub", "iat", "exp", "aud", "jti", "iss", "azp",
            "authorization_details");
    private static final List<String> BREAK_GLASS_VSP_SUPPORTED_CLAIMS_SET = List.of("sub", "iat", "exp", "aud", "jti", "iss", "acct", "azp");
    private static final List<String> DEFAULT_SUPPORTED_CLAIMS_SET_OPS = List.of("sub", "iat", "iss", "exp", "jti", "acct", "user_id", "prn", "prn_type",
            "authorization_details");
    /**
     * Used only for the iat check; exp is checked by DefaultJWTClaimsVerifier with its own skew.
     */
    private static final long CLOCK_SKEW_MILLIS = 60000; // 60 seconds in milli seconds
    /**
     * Break-glass is recognized only when both sub and acct equal this value, ignoring case.
     */
    private static final String BREAKGLASS_ADMIN = "admin@vsp.local";


    /**
     * To validate the token and extract claims if valid
     *
     * @param issuer        token issuer who signed the token
     * @param token         JWT token to be validated
     * @param publicKey     public key to be used for signature verification ; signing public key
     *                      associated with the JWT token's kid field in its header
     * @param rolesToMatch  collection of expected roles of the token ,NOT validated here
     * @param supportedJWSAlgorithms accepted jws algorithms
     * @return JWTClaimsSet if successful , or failure with an error like token expiry .
     * @throws JWTValidationException signature verification exception , claim validation exception etc
     */
    public static JWTClaimsSet validateToken(final String issuer,
                                        final SignedJWT token,
                                        final JWK publicKey,
                                        final Set<String> rolesToMatch,
                                        final Set<JWSAlgorithm> supportedJWSAlgorithms)
            throws JWTValidationException {

        // Validate the token signature
        JWTClaimsSet tokenClaimsSet;
        JWSHeader tokenHeader = token.getHeader();
        if (tokenHeader.getAlgorithm().equals(JWSAlgorithm.EdDSA)) {
            log.debug("EdDSA algorithm");
            if (!(publicKey instanceof OctetKeyPair octetKeyPair)) {
                log.error("Public Key for signature verification associated with kid in the token is not an OctetKeyPair as expected for algorithm Ed25519. Token claims cannot be extracted");
                throw JWTValidationException.publicKeyNotOctetPair();
            }
            // The EdDSA path checks neither typ nor any claim, so validateClaims below is the only
            // place its issuer, exp and required claims are enforced.
            tokenClaimsSet = verifyEdDSAAlgJWTToken(issuer, token, octetKeyPair);
        } else if (tokenHeader.getAlgorithm().equals(JWSAlgorithm.RS256)) {
            log.debug("RS256 algorithm");
            tokenClaimsSet = verifyRS256AlgJWTToken(issuer, token, publicKey, supportedJWSAlgorithms);
        } else {
            log.error("Unsupported algorithm detected in token header");
            String alg = tokenHeader.getAlgorithm() == null ? "" : tokenHeader.getAlgorithm().toString();
            throw JWTValidationException.unsupportedAlgorithmInTokenHeader(alg);
        }

        // Validate token claims
        validateClaims(tokenClaimsSet, issuer);
        // Runs after validateClaims, so a missing iat has already been rejected there, because
        // every required set lists iat.
        validateIssuedAtTime(tokenClaimsSet);

        return tokenClaimsSet;
    }

    /**
     * Verifies an RS256 token through DefaultJWTProcessor, which checks typ, signature, issuer,
     * required claims and exp before returning the claims.
     */
    private static JWTClaimsSet verifyRS256AlgJWTToken(final String issuer, final SignedJWT token, final JWK publicKey,
                                                       final Set<JWSAlgorithm> supportedJWSAlgorithms) throws JWTValidationException {
        // Set up a JWT processor to parse the tokens and then check their signature
        // and validity time window
        ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();

        // currently we accept only tokens with typ=="JWT"
        jwtProcessor.setJWSTypeVerifier(new DefaultJOSEObjectTypeVerifier<>(
                new JOSEObjectType(JOSEObjectType.JWT.toString())));

        // wrap the public key used for verification in a JWK source
        JWKSource<SecurityContext> keySource = new ImmutableJWKSet<>(new JWKSet(publicKey));

        // create a key selector based on the algorithm(s) specified
        // this is also wired into jwtProcessor
        JWSKeySelector<SecurityContext> keySelector = new JWSVerificationKeySelector<>(supportedJWSAlgorithms,
                keySource);
        // JWSVerificationKeySelector returns no key when the header algorithm is not in
        // supportedJWSAlgorithms, so an RS256 token fails unless RS256 is listed. The EdDSA path
        // never consults this set.
        jwtProcessor.setJWSKeySelector(keySelector);

        // set the required JWT claims to validate; with exact match
        jwtProcessor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(
                new JWTClaimsSet.Builder().issuer(issuer).build(),
                new HashSet<>(DEFAULT_SUPPORTED_CLAIMS_SET_OPS)));
        log.debug(" By default , VCF_OPS_TOKEN claims used.");

        try {
            // verify signed JWT and extract claims
            return jwtProcessor.process(token, null);
        } catch (JOSEException | BadJWTException e) {
            log.error(
                    "Signed JWT is rejected due to a bad signature or invalid payload(not a valid JSON wtih claim set) or some internal JWT processing exception has occured.");
            log.error("Claims cannot be extracted.");
            throw JWTValidationException.jwtProcessingFailure();
        } catch (Exception e) {
            log.error("Unexpected error during Signed JWT processing and claim extraction : {}", e.getMessage());
            throw JWTValidationException.unexpectedErrorInTokenValidation(e.getMessage());
        }
    }

    // The public key is expected as a JWK of kty:OKP and crv:Ed25519, where the
    // JWK's x parameter holds the 32 byte public key
    private static JWTClaimsSet verifyEdDSAAlgJWTToken(final String issuer, final SignedJWT token,
                                        final OctetKeyPair publicKey) throws JWTValidationException {
        JWTClaimsSet claims;
        try {
            JWSVerifier verifier = new Ed25519JWSVerifier(publicKey);
            // Claims are read only after the signature verifies; a false result yields
            // invalidTokenSignature.
            if (token.verify(verifier)) {
                // claims would be retrieved only if verification is successful, if failed
                // reports an error
                claims = token.getJWTClaimsSet();
            } else {
                throw JWTValidationException.invalidTokenSignature();
            }
        } catch (JWTValidationException e) {
            throw e;
        } catch (JOSEException |IllegalStateException e) {
            log.error(
                    "Signed JWT is rejected due to a bad signature or invalid payload(not a valid JSON wtih claim set) or JWT not being in signed/verified state or some internal JWT processing exception. ");
            log.error("Claims cannot be extracted. {}", e.getMessage());
            throw JWTValidationException.jwtProcessingFailure();
        } catch (ParseException e) {
            log.error("Failure in parsing Claims from Signed JWT {}.", e.getMessage());
            throw JWTValidationException.jwtClaimParseFailure();
        } catch (Exception e) {
            log.error("Unexpected error during Signed JWT processing and claim extraction : {}", e.getMessage());
            throw JWTValidationException.unexpectedErrorInTokenValidation(e.getMessage());
        }
        return claims;
    }

    // Claims validation based on claims and claims values present in the JWT
    private static void validateClaims(final JWTClaimsSet claims, final String issuer) throws JWTValidationException {

        try {
            // extractTokenTypeFromClaimsSet throws JWTValidationException for an unknown type.
            // That is not a BadJWTException, so it leaves this method as thrown rather than as
            // rejectJwtClaimSet.
            if (extractTokenTypeFromClaimsSet(claims).equalsIgnoreCase("VspBG")) {
                // If condition for BG Vsp Token
                JWTClaimsSetVerifier<SecurityContext> claimsVerifier = new DefaultJWTClaimsVerifier<>(
                        new JWTClaimsSet.Builder().issuer(issuer).build(),
                        new HashSet<>(BREAK_GLASS_VSP_SUPPORTED_CLAIMS_SET));
                log.debug("VSP_BG_TOKEN claims used.");
                claimsVerifier.verify(claims, null);
            } else {
                if (extractTokenTypeFromClaimsSet(claims).equalsIgnoreCase("Vsp")) {
                    // If condition for Vsp Token
                    JWTClaimsSetVerifier<SecurityContext> claimsVerifier = new DefaultJWTClaimsVerifier<>(
                            new JWTClaimsSet.Builder().issuer(issuer).build(),
                            new HashSet<>(DEFAULT_SUPPORTED_CLAIMS_SET_VSP));
                    log.debug("VSP_TOKEN claims used.");
                    claimsVerifier.verify(claims, null);
                } else {
                    if (extractTokenTypeFromClaimsSet(claims).equalsIgnoreCase("Ops")) {
                        // If condition for Ops Token
                        JWTClaimsSetVerifier<SecurityContext> claimsVerifier = new DefaultJWTClaimsVerifier<>(
                                new JWTClaimsSet.Builder().issuer(issuer).build(),
                                new HashSet<>(DEFAULT_SUPPORTED_CLAIMS_SET_OPS));
                        log.debug("VCF_OPS_TOKEN claims used.");
                        claimsVerifier.verify(claims, null);
                    } else {
                        // default claims verifier
                        JWTClaimsSetVerifier<SecurityContext> claimsVerifier = new DefaultJWTClaimsVerifier<>(
                                new JWTClaimsSet.Builder().issuer(issuer).build(),
                                new HashSet<>(DEFAULT_SUPPORTED_CLAIMS_SET_VSP));
                        log.debug(" By default , VSP_TOKEN claims used.");
                        claimsVerifier.verify(claims, null);
                    }

                }
            }
        } catch (BadJWTException e) {
            log.error("JWT claims set is rejected . Expected default and custom claims are missing.");
            throw JWTValidationException.rejectJwtClaimSet();
        }
    }

    private static void validateIssuedAtTime(JWTClaimsSet claimsSet) throws JWTValidationException {
        Date issuedAt = claimsSet.getIssueTime();
        if (issuedAt != null) {
            Date now = new Date();
            // Allows iat up to 60 s ahead of the local clock. With now = 1,000,000 ms, iat
            // 1,060,000 passes and 1,060,001 throws.
            if (issuedAt.getTime() > now.getTime() + CLOCK_SKEW_MILLIS) {
                log.error("JWT issued in the future");
                throw JWTValidationException.invalidIssuedAtTime();
            }
        }
    }

    /**
     * Generic method to extract roles and other information from supported claims using ObjectMapper.
     * Handles roles from different providers (VSP, VCF Ops, etc.) through authorization_details.
     *
     * @param claimsSet      JWT claims set
     * @param supportedRoles set of supported roles for extraction
     * @return extracted range of roles based on the supported roles and any other information
     * @throws JWTValidationException validation exception for claims
     */
    public static Set<AuthorizationRole> extractRolesFromClaimsSet(final JWTClaimsSet claimsSet,
                                                             final Set<AuthorizationRole> supportedRoles) throws JWTValidationException {
        final Set<AuthorizationRole> extractedRoles = new java.util.HashSet<>();
        ObjectMapper mapper = new ObjectMapper();

        try {
            // Try to extract roles from authorization_details first
            Object authDetailsObj = claimsSet.getClaim("authorization_details");
            if (authDetailsObj instanceof java.util.List<?> authorizationDetails
                    && !authorizationDetails.isEmpty()) {
                log.debug("Authorization details detected in the claims of the token.");

                for (Object authorizationDetail : authorizationDetails) {
                    if (authorizationDetail instanceof Map<?, ?> authmap) {
                        // A type value that is not a String throws ClassCastException, which the
                        // catch below turns into unexpectedErrorInTokenValidation. A missing or
                        // empty type only skips the entry.
                        String type = (String) authmap.get("type");
                        if (type == null || type.isEmpty()) {
                            log.warn("Authorization detail missing 'type' field, skipping");
                            continue;
                        }

                        // roles is tested before permissions, so an entry holding both yields VSP
                        // roles only; entries that are not Maps are skipped silently.
                        if (authmap.containsKey("roles")) {
                            // VSP token: roles array
                            log.debug("VSP authorization detail detected with type: {}", type);
                            AuthorizationDetail ad = mapper.convertValue(authorizationDetail, AuthorizationDetail.class);
                            for (String roleName : ad.getRoles()) {
                                extractedRoles.add(new AuthorizationRole(
                                        AuthorizationRole.Provider.VSP,
                                        type,
                                        roleName
                                ));
                            }
                        } else if (authmap.containsKey("permissions")) {
                            // VCF Ops token: permissions array
                            log.debug("OPS authorization detail detected with type: {}", type);
                            OpsAuthorizationDetail ad = mapper.convertValue(authorizationDetail, OpsAuthorizationDetail.class);
                            for (String permissionName : ad.getPermissions()) {
                                extractedRoles.add(new AuthorizationRole(
                                        AuthorizationRole.Provider.OPS,
                                        type,
                                        permissionName
                                ));
                            }
                        } else {
                            log.warn("Authorization detail with type '{}' has neither 'roles' nor 'permissions'", type);
                        }
                    }
                }
            }

            // Special handling for breakglass tokens without authorization_details
            if (extractedRoles.isEmpty()
                    && BREAKGLASS_ADMIN.equalsIgnoreCase(claimsSet.getSubject())
                    && BREAKGLASS_ADMIN.equalsIgnoreCase(claimsSet.getClaimAsString("acct"))) {
                log.debug("Breakglass token does not specify the roles to match.Breakglass account is permitted all operations ");
                // A break-glass token is granted every supported role, so a null or empty
                // supportedRoles must fail rather than return an empty grant.
                if (CollectionUtils.isEmpty(supportedRoles)) {
                    throw JWTValidationException.unavailableSupportedAuthRoles();
                }
                extractedRoles.addAll(supportedRoles);
            } else if (extractedRoles.isEmpty()) {
                // With no roles and no break-glass match, an empty set is returned instead of an
                // exception, so callers must treat empty as no authorization.
                log.error("Unsupported token type . Roles could not be extracted.");
            }

            return extractedRoles;
        } catch (JWTValidationException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error extracting roles from claims", e);
            throw JWTValidationException.unexpectedErrorInTokenValidation(e.getMessage());
        }
    }

    /**
     * Infers the type of the token from its claims : VSP ("Vsp"), VCF Ops ("Ops")
     * or VSP break glass ("VspBG").
     *
     * @param claimsSet JWT claims set
     * @return the inferred token type
     * @throws JWTValidationException if the token type cannot be inferred
     */
    public static String extractTokenTypeFromClaimsSet(JWTClaimsSet claimsSet) throws JWTValidationException {
        String tokenType = "Unknown";
        try {
            // Try to extract type from authorization_details first
            Object authDetailsObj = claimsSet.getClaim("authorization_details");
            if (authDetailsObj instanceof java.util.List authorizationDetails
                    && !authorizationDetails.isEmpty()) {
                log.debug("Authorization details detected in the claims of the token.");

                // Every Map entry with roles or permissions overwrites tokenType, so with mixed
                // entries the last one decides. Entries that are not Maps, or have neither key,
                // leave the previous value. A non-empty list with no such entry stays Unknown and
                // throws below.
                for (Object authorizationDetail : authorizationDetails) {
                    if (authorizationDetail instanceof Map authmap) {
                        log.debug("Authorization details are instance of Map");
                        if (authmap.containsKey("roles")) {
                            // VSP has specific roles
                            log.debug("Authorization details for VSP detected in the claims of the token.");
                            tokenType = "Vsp";
                        } else if (authmap.containsKey("permissions")) {
                            // VCF Ops has specific permissions
                            log.debug("Authorization details for VCF Ops detected in the claims of the token.");
                            tokenType = "Ops";
                        } else {
                            log.debug("Authorization details from unknown provider detected in the claims of the token.");
                            log.error("Unable to infer type of token from authorization details");
                        }
                    }
                }
            } else if (BREAKGLASS_ADMIN.equalsIgnoreCase(claimsSet.getSubject())
                    && BREAKGLASS_ADMIN.equalsIgnoreCase(claimsSet.getClaimAsString("acct"))) {
                // break glass tokens may not present authorization_details claims set in it , so
                // breakglass with account and sub as admin gets VSP BG token
                tokenType = "VspBG";
            } else {
                log.error("Unable to infer type of token from the token claims set");
            }
        } catch (Exception e) {
            // Any failure while reading claims, such as an acct value that is not a String,
            // becomes unexpectedErrorInTokenValidation.
            throw JWTValidationException.unexpectedErrorInTokenValidation(e.getMessage());
        }
        if (tokenType.equalsIgnoreCase("Unknown")) {
            log.error("Unknown or unsupported type of JWT token.");
            throw JWTValidationException.unKnownTokenType();
        }

        return tokenType;
    }

}
