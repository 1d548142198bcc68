/*
 * Builds the errors raised when a token fails validation. Each public static factory picks an
 * ErrorCode, a message key and a remedy key whose constant names match, then passes them up to
 * LcmRestControllerException through a chain of private constructors. Because every constructor is
 * private, callers can only get an instance from these factories, which keeps each code paired
 * with its own keys. Factories that take strings wrap them in an unmodifiable Map.of map, while
 * the others pass a null map. No state is kept between calls, and each call returns a new
 * exception for the caller to throw.
 */
package com.elberen.vcf.trust.authzn.exception;

import com.elberen.vcf.common.messages.LocalizableMessageKey;
import com.elberen.vcf.lcm.errorframework.exception.LcmRestControllerException;
import com.elberen.vcf.lcm.errorframework.model.ErrorCode;

import java.util.Map;

public class JWTValidationException extends LcmRestControllerException {

    /**
     * This is the widest constructor and the only one that calls super. The two shorter
     * constructors reach it and pass null for whatever they leave out, so any change to how the
     * superclass is initialised belongs here alone.
     */
    private JWTValidationException(ErrorCode errorCode, LocalizableMessageKey messageKey, LocalizableMessageKey remedyKey, Map<String, Object> messageArguments, Throwable cause) {
        super(errorCode, messageKey, remedyKey, messageArguments, cause);
    }

    /**
     * Used by the factories that carry message arguments. The cause is passed as null on this
     * path.
     */
    private JWTValidationException(ErrorCode errorCode, LocalizableMessageKey messageKey, LocalizableMessageKey remedyKey, Map<String, Object> messageArguments) {
        this(errorCode, messageKey, remedyKey, messageArguments, null);
    }

    /**
     * Used by the factories that need no values. Both the argument map and the cause are passed as
     * null, so the superclass gets null rather than an empty map.
     */
    private JWTValidationException(ErrorCode errorCode, LocalizableMessageKey messageKey, LocalizableMessageKey remedyKey) {
        this(errorCode, messageKey, remedyKey, null, null);
    }

    /**
     * Takes both role strings as given and does not compare them; the caller decides that they do
     * not match. Neither may be null, because Map.of throws NullPointerException on a null value,
     * so a null role string would surface as that exception instead of this one.
     */
    public static JWTValidationException mismatchRolesInToken(final String rolesToMatch, final String rolesInToken) {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_ROLES_NOT_MATCH_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_ROLES_NOT_MATCH_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_ROLES_NOT_MATCH_ERR_RESOLUTION;
        // The two keys are distinct literals, so Map.of's rule against duplicate keys always holds
        // here. The map it returns cannot be modified.
        Map<String, Object> args = Map.of("rolesToMatch", rolesToMatch, "rolesInToken", rolesInToken);
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY, args);
    }

    /**
     * Like every factory without parameters here, this goes through the three-argument
     * constructor, so the superclass receives no argument values to put into the message.
     */
    public static JWTValidationException missingHeaderInToken() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_NULL_TOKEN_HEADER_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_NULL_TOKEN_HEADER_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_NULL_TOKEN_HEADER_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    public static JWTValidationException missingRolesInToken() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_NO_ROLES_IN_TOKEN_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_NO_ROLES_IN_TOKEN_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_NO_ROLES_IN_TOKEN_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    public static JWTValidationException missingAlgorithmInTokenHeader() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_MISSING_ALGORITHM_IN_TOKEN_HEADER_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_MISSING_ALGORITHM_IN_TOKEN_HEADER_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_MISSING_ALGORITHM_IN_TOKEN_HEADER_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    public static JWTValidationException missingKeyIDInTokenHeader() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_MISSING_KID_IN_TOKEN_HEADER_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_MISSING_KID_IN_TOKEN_HEADER_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_MISSING_KID_IN_TOKEN_HEADER_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    /**
     * Both values go into the argument map as single strings, so the caller must turn the key set
     * into one string first. Neither value may be null, since Map.of rejects nulls.
     */
    public static JWTValidationException matchingKeyIDNotFoundInPublicKeys(final String keyId, final String publicKeys) {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_MATCHING_KEY_NOT_FOUND_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_MATCHING_KEY_NOT_FOUND_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_MATCHING_KEY_NOT_FOUND_ERR_RESOLUTION;
        Map<String, Object> args = Map.of("keyId", keyId, "publicKeys", publicKeys);
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY, args);
    }

    /**
     * The rejected algorithm name is the only argument. The code and keys used are the
     * MATCHING_ALGORITHM_NOT_FOUND constants, so a search by constant name has to use that name,
     * not the method name.
     */
    public static JWTValidationException unsupportedAlgorithmInTokenHeader(final String alg) {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_MATCHING_ALGORITHM_NOT_FOUND_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_MATCHING_ALGORITHM_NOT_FOUND_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_MATCHING_ALGORITHM_NOT_FOUND_ERR_RESOLUTION;
        Map<String, Object> args = Map.of("alg", alg);
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY, args);
    }

    /**
     * The exception holds no detail about why verification failed, only the fixed code and keys.
     */
    public static JWTValidationException invalidTokenSignature() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_INVALID_TOKEN_SIGNATURE_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_INVALID_TOKEN_SIGNATURE_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_INVALID_TOKEN_SIGNATURE_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    public static JWTValidationException invalidIssuedAtTime() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_INVALID_TOKEN_ISSUED_TIME_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_INVALID_TOKEN_ISSUED_TIME_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_INVALID_TOKEN_ISSUED_TIME_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    public static JWTValidationException invalidIssuer() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_INVALID_TOKEN_ISSUER_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_INVALID_TOKEN_ISSUER_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_INVALID_TOKEN_ISSUER_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    /**
     * Unlike the factories that report on token contents, this one and the three below use
     * constants whose names carry 500 instead of 401.
     */
    public static JWTValidationException unavailableSupportedAuthRoles() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_UNAVAILABLE_SUPPORTED_AUTH_ROLES_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_UNAVAILABLE_SUPPORTED_AUTH_ROLES_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_UNAVAILABLE_SUPPORTED_AUTH_ROLES_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    /**
     * The failure is passed in as a String rather than a Throwable. It therefore ends up only as
     * the message argument named exception, and no cause is chained. A null string throws
     * NullPointerException from Map.of.
     */
    public static JWTValidationException unexpectedErrorInTokenValidation(final String exception) {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_JWT_VALIDATION_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_JWT_VALIDATION_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_JWT_VALIDATION_ERR_RESOLUTION;
        Map<String, Object> args = Map.of("exception", exception);
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY, args);
    }

    /**
     * Takes no arguments, so the message cannot say which prerequisite was missing.
     */
    public static JWTValidationException unavailablePrerequisiteForTokenValidation() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_JWT_VALIDATION_PRERQUISITE_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_JWT_VALIDATION_PRERQUISITE_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_JWT_VALIDATION_PRERQUISITE_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    /**
     * The URI is stored as given under the key jwksURI. It must be non-null for the same Map.of
     * reason as the factories above.
     */
    public static JWTValidationException unavailablePublicKeysForTokenValidation(final String jwksURI) {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_PUBLIC_KEYS_FETCHING_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_PUBLIC_KEYS_FETCHING_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_PUBLIC_KEYS_FETCHING_ERR_RESOLUTION;
        Map<String, Object> args = Map.of("jwksURI", jwksURI);
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY, args);
    }

    /**
     * Takes no key argument, so the resulting message cannot name which key was rejected.
     */
    public static JWTValidationException publicKeyNotOctetPair() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_OKP_KEY_NOT_FOUND_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_OKP_KEY_NOT_FOUND_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_OKP_KEY_NOT_FOUND_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    /**
     * This factory and the three after it each map to their own JWT_* code. Whichever one the
     * caller picks decides the code that reaches the superclass.
     */
    public static JWTValidationException rejectJwtClaimSet() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_JWT_CLAIM_VERIFY_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_JWT_CLAIM_VERIFY_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_JWT_CLAIM_VERIFY_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    /**
     * A separate code from the parse failures below, so callers need to choose between processing
     * and parsing deliberately.
     */
    public static JWTValidationException jwtProcessingFailure() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_JWT_PROCESS_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_JWT_PROCESS_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_JWT_PROCESS_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    /**
     * Used for the token as a whole. jwtClaimParseFailure below covers the claim set, with its own
     * code.
     */
    public static JWTValidationException jwtParseFailure() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_JWT_PARSE_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_JWT_PARSE_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_JWT_PARSE_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    /**
     * Has no argument, so the claim that failed to parse is not recorded in the exception.
     */
    public static JWTValidationException jwtClaimParseFailure() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_JWT_CLAIM_PARSE_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_JWT_CLAIM_PARSE_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_JWT_CLAIM_PARSE_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }

    /**
     * The method name keeps the capital K in unKnown, while the constants are named
     * UNSUPPORTED_TOKEN_TYPE. Searches need to use both spellings.
     */
    public static JWTValidationException unKnownTokenType() {
        final ErrorCode CODE = ErrorCode.VCF_LCM_IAM_401_JWT_UNSUPPORTED_TOKEN_TYPE_ERR;
        final LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_JWT_UNSUPPORTED_TOKEN_TYPE_ERR;
        final LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_401_JWT_UNSUPPORTED_TOKEN_TYPE_ERR_RESOLUTION;
        return new JWTValidationException(CODE, MSG_KEY, REMEDY_KEY);
    }
}
