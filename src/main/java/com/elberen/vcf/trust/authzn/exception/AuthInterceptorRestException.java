package com.elberen.vcf.trust.authzn.exception;

import com.elberen.vcf.common.messages.LocalizableMessageKey;
import com.elberen.vcf.lcm.errorframework.exception.LcmRestControllerException;
import com.elberen.vcf.lcm.errorframework.model.ErrorCode;

import java.util.Map;

/**
 * Exception for VCF Trust Authentication Service operations, used during
 * authentication token acquisition and interceptor execution.
 */
public class AuthInterceptorRestException extends LcmRestControllerException {

    /**
     * Private constructor to enforce use of static factory methods.
     *
     * @param errorCode the error code
     * @param messageKey the message key for localized user-facing error messages
     * @param remedyMessageKey the remedy message key for localized remedy suggestions
     * @param messageArguments the map of message arguments (nullable)
     * @param cause the root cause throwable for exception chaining (nullable)
     */
    private AuthInterceptorRestException(ErrorCode errorCode, LocalizableMessageKey messageKey,
                                        LocalizableMessageKey remedyMessageKey,
                                        Map<String, Object> messageArguments, Throwable cause) {
        // Every factory method ends here. messageArguments and cause are passed through untouched,
        // so a null in either is left for LcmRestControllerException to handle.
        super(errorCode, messageKey, remedyMessageKey, messageArguments, cause);
    }

    /**
     * Private constructor for errors without a cause.
     * Delegates to main constructor with null cause.
     *
     * @param errorCode the error code
     * @param messageKey the message key
     * @param remedyMessageKey the remedy message key
     * @param messageArguments the map of message arguments (nullable)
     */
    private AuthInterceptorRestException(ErrorCode errorCode, LocalizableMessageKey messageKey,
                                        LocalizableMessageKey remedyMessageKey,
                                        Map<String, Object> messageArguments) {
        this(errorCode, messageKey, remedyMessageKey, messageArguments, null);
    }

    /**
     * Private constructor for simple errors without arguments and without cause.
     * Delegates to main constructor with null arguments and null cause.
     *
     * @param errorCode the error code
     * @param messageKey the message key
     * @param remedyMessageKey the remedy message key
     */
    private AuthInterceptorRestException(ErrorCode errorCode, LocalizableMessageKey messageKey,
                                        LocalizableMessageKey remedyMessageKey) {
        this(errorCode, messageKey, remedyMessageKey, null, null);
    }

    // ========================================================================
    // Factory Methods - Identity Provider Configuration Errors
    // ========================================================================

    /**
     * Creates an exception for unsupported identity provider.
     * Error Code: VCF_LCM_IAM_501_UNSUPPORTED_IDENTITY_PROVIDER
     *
     * @param providerName the provider name that was specified
     * @param supportedProviders the supported providers
     * @return the exception
     */
    public static AuthInterceptorRestException unsupportedIdentityProvider(
            String providerName,
            String supportedProviders) {
        // Each short overload delegates with a null cause, so the code, message keys and arguments
        // for an error are defined in one place only.
        return unsupportedIdentityProvider(providerName, supportedProviders, null);
    }

    /**
     * Creates an exception for unsupported identity provider with a cause.
     * Error Code: VCF_LCM_IAM_501_UNSUPPORTED_IDENTITY_PROVIDER
     *
     * @param providerName the provider name that was specified
     * @param supportedProviders the supported providers
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException unsupportedIdentityProvider(
            String providerName,
            String supportedProviders,
            Throwable cause) {
        // Code, message key and remedy key share the same suffix, and the remedy key is the
        // message key plus _RESOLUTION. Keep all three in step when adding or renaming an error.
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_501_UNSUPPORTED_IDENTITY_PROVIDER;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_501_UNSUPPORTED_IDENTITY_PROVIDER;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_501_UNSUPPORTED_IDENTITY_PROVIDER_RESOLUTION;

        // Map.of rejects null keys and values with NullPointerException. A null providerName or
        // supportedProviders therefore throws while this exception is being built, and that
        // replaces the error being reported. The resulting map is also immutable.
        Map<String, Object> args = Map.of(
                "providerName", providerName,
                "supportedProviders", supportedProviders
        );
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    /**
     * Creates an exception for unknown identity provider.
     * Error Code: VCF_LCM_IAM_500_UNKNOWN_IDENTITY_PROVIDER
     *
     * @param providerName the provider name that was specified
     * @return the exception
     */
    public static AuthInterceptorRestException unknownIdentityProvider(String providerName) {
        return unknownIdentityProvider(providerName, null);
    }

    /**
     * Creates an exception for unknown identity provider with a cause.
     * Error Code: VCF_LCM_IAM_500_UNKNOWN_IDENTITY_PROVIDER
     *
     * @param providerName the provider name that was specified
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException unknownIdentityProvider(
            String providerName,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_UNKNOWN_IDENTITY_PROVIDER;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_UNKNOWN_IDENTITY_PROVIDER;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_UNKNOWN_IDENTITY_PROVIDER_RESOLUTION;

        // Same rule as above: a null providerName makes Map.of throw before the exception exists.
        Map<String, Object> args = Map.of("providerName", providerName);
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    // ========================================================================
    // Factory Methods - Token Request and Authentication Errors
    // ========================================================================

    /**
     * Creates an exception for token request failure.
     * Error Code: VCF_LCM_IAM_500_AUTH_TOKEN_REQUEST_FAILED
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @return the exception
     */
    public static AuthInterceptorRestException tokenRequestFailed(
            String fqdn,
            String username) {
        return tokenRequestFailed(fqdn, username, null);
    }

    /**
     * Creates an exception for token request failure with a cause.
     * Error Code: VCF_LCM_IAM_500_AUTH_TOKEN_REQUEST_FAILED
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException tokenRequestFailed(
            String fqdn,
            String username,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_AUTH_TOKEN_REQUEST_FAILED;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_AUTH_TOKEN_REQUEST_FAILED;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_AUTH_TOKEN_REQUEST_FAILED_RESOLUTION;

        // Unlike the identity provider errors, these carry the target fqdn and the username. Both
        // must be non-null for Map.of.
        Map<String, Object> args = Map.of("fqdn", fqdn, "username", username);
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    /**
     * Creates an exception for unexpected authentication error.
     * Error Code: VCF_LCM_IAM_500_AUTH_UNEXPECTED_ERROR
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @return the exception
     */
    public static AuthInterceptorRestException unexpectedAuthError(
            String fqdn,
            String username) {
        return unexpectedAuthError(fqdn, username, null);
    }

    /**
     * Creates an exception for unexpected authentication error with a cause.
     * Error Code: VCF_LCM_IAM_500_AUTH_UNEXPECTED_ERROR
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException unexpectedAuthError(
            String fqdn,
            String username,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_AUTH_UNEXPECTED_ERROR;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_AUTH_UNEXPECTED_ERROR;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_AUTH_UNEXPECTED_ERROR_RESOLUTION;

        // Same arguments as tokenRequestFailed, only the code and keys differ. Callers pick
        // between the two by meaning, not by what they pass.
        Map<String, Object> args = Map.of("fqdn", fqdn, "username", username);
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    /**
     * Creates an exception for token fetch exhausted retries.
     * Error Code: VCF_LCM_IAM_500_AUTH_TOKEN_FETCH_EXHAUSTED_RETRIES
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @param attempts the number of attempts made
     * @return the exception
     */
    public static AuthInterceptorRestException tokenFetchExhaustedRetries(
            String fqdn,
            String username,
            int attempts) {
        // attempts is reported as given. There is no range check, so zero or negative counts pass
        // through unchanged.
        return tokenFetchExhaustedRetries(fqdn, username, attempts, null);
    }

    /**
     * Creates an exception for token fetch exhausted retries with a cause.
     * Error Code: VCF_LCM_IAM_500_AUTH_TOKEN_FETCH_EXHAUSTED_RETRIES
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @param attempts the number of attempts made
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException tokenFetchExhaustedRetries(
            String fqdn,
            String username,
            int attempts,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_AUTH_TOKEN_FETCH_EXHAUSTED_RETRIES;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_AUTH_TOKEN_FETCH_EXHAUSTED_RETRIES;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_AUTH_TOKEN_FETCH_EXHAUSTED_RETRIES_RESOLUTION;

        // Every argument value in this class is a String, so the count is converted, e.g. 3
        // becomes "3".
        Map<String, Object> args = Map.of(
                "fqdn", fqdn,
                "username", username,
                "attempts", String.valueOf(attempts)
        );
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    /**
     * Creates an exception for retry interrupted.
     * Error Code: VCF_LCM_IAM_500_AUTH_RETRY_INTERRUPTED
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @return the exception
     */
    public static AuthInterceptorRestException retryInterrupted(
            String fqdn,
            String username) {
        return retryInterrupted(fqdn, username, null);
    }

    /**
     * Creates an exception for retry interrupted with a cause.
     * Error Code: VCF_LCM_IAM_500_AUTH_RETRY_INTERRUPTED
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException retryInterrupted(
            String fqdn,
            String username,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_AUTH_RETRY_INTERRUPTED;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_AUTH_RETRY_INTERRUPTED;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_AUTH_RETRY_INTERRUPTED_RESOLUTION;

        // Only fqdn and username are recorded as arguments. The interruption itself is carried
        // only as the cause, when one is supplied.
        Map<String, Object> args = Map.of("fqdn", fqdn, "username", username);
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    /**
     * Creates an exception for VSP authentication request failure.
     * Error Code: VCF_LCM_IAM_500_VSP_AUTH_REQUEST_FAILED
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthRequestFailed(
            String fqdn,
            String username) {
        return vspAuthRequestFailed(fqdn, username, null);
    }

    /**
     * Creates an exception for VSP authentication request failure with a cause.
     * Error Code: VCF_LCM_IAM_500_VSP_AUTH_REQUEST_FAILED
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthRequestFailed(
            String fqdn,
            String username,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_VSP_AUTH_REQUEST_FAILED;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_VSP_AUTH_REQUEST_FAILED;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_VSP_AUTH_REQUEST_FAILED_RESOLUTION;

        Map<String, Object> args = Map.of("fqdn", fqdn, "username", username);
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    // ========================================================================
    // Factory Methods - VSP Authentication Response and Token Validation Errors
    // ========================================================================

    /**
     * Creates an exception for VSP authentication response parsing failure.
     * Error Code: VCF_LCM_IAM_500_VSP_AUTH_RESPONSE_PARSE_FAILED
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthResponseParseFailed(
            String fqdn,
            String username) {
        return vspAuthResponseParseFailed(fqdn, username, null);
    }

    /**
     * Creates an exception for VSP authentication response parsing failure with a cause.
     * Error Code: VCF_LCM_IAM_500_VSP_AUTH_RESPONSE_PARSE_FAILED
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthResponseParseFailed(
            String fqdn,
            String username,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_VSP_AUTH_RESPONSE_PARSE_FAILED;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_VSP_AUTH_RESPONSE_PARSE_FAILED;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_VSP_AUTH_RESPONSE_PARSE_FAILED_RESOLUTION;

        Map<String, Object> args = Map.of("fqdn", fqdn, "username", username);
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    /**
     * Creates an exception for VSP unexpected authentication error.
     * Error Code: VCF_LCM_IAM_500_VSP_AUTH_UNEXPECTED_ERROR
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthUnexpectedError(
            String fqdn,
            String username) {
        return vspAuthUnexpectedError(fqdn, username, null);
    }

    /**
     * Creates an exception for VSP unexpected authentication error with a cause.
     * Error Code: VCF_LCM_IAM_500_VSP_AUTH_UNEXPECTED_ERROR
     *
     * @param fqdn the FQDN of the VCF service
     * @param username the username used for authentication
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthUnexpectedError(
            String fqdn,
            String username,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_500_VSP_AUTH_UNEXPECTED_ERROR;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_VSP_AUTH_UNEXPECTED_ERROR;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_500_VSP_AUTH_UNEXPECTED_ERROR_RESOLUTION;

        Map<String, Object> args = Map.of("fqdn", fqdn, "username", username);
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    /**
     * Creates an exception for VSP authentication response missing token.
     * Error Code: VCF_LCM_IAM_400_VSP_AUTH_MISSING_TOKEN
     *
     * @param fqdn the FQDN of the VCF service
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthMissingToken(String fqdn) {
        return vspAuthMissingToken(fqdn, null);
    }

    /**
     * Creates an exception for VSP authentication response missing token with a cause.
     * Error Code: VCF_LCM_IAM_400_VSP_AUTH_MISSING_TOKEN
     *
     * @param fqdn the FQDN of the VCF service
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthMissingToken(
            String fqdn,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_400_VSP_AUTH_MISSING_TOKEN;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_400_VSP_AUTH_MISSING_TOKEN;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_400_VSP_AUTH_MISSING_TOKEN_RESOLUTION;

        // Token and expiry errors carry only fqdn. Unlike the request errors above, no username is
        // recorded.
        Map<String, Object> args = Map.of("fqdn", fqdn);
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    /**
     * Creates an exception for VSP authentication response invalid token.
     * Error Code: VCF_LCM_IAM_400_VSP_AUTH_INVALID_TOKEN
     *
     * @param fqdn the FQDN of the VCF service
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthInvalidToken(String fqdn) {
        return vspAuthInvalidToken(fqdn, null);
    }

    /**
     * Creates an exception for VSP authentication response invalid token with a cause.
     * Error Code: VCF_LCM_IAM_400_VSP_AUTH_INVALID_TOKEN
     *
     * @param fqdn the FQDN of the VCF service
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthInvalidToken(
            String fqdn,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_400_VSP_AUTH_INVALID_TOKEN;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_400_VSP_AUTH_INVALID_TOKEN;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_400_VSP_AUTH_INVALID_TOKEN_RESOLUTION;

        Map<String, Object> args = Map.of("fqdn", fqdn);
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    /**
     * Creates an exception for VSP authentication response missing expiry claim.
     * Error Code: VCF_LCM_IAM_400_VSP_AUTH_MISSING_EXPIRY
     *
     * @param fqdn the FQDN of the VCF service
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthMissingExpiry(String fqdn) {
        return vspAuthMissingExpiry(fqdn, null);
    }

    /**
     * Creates an exception for VSP authentication response missing expiry claim with a cause.
     * Error Code: VCF_LCM_IAM_400_VSP_AUTH_MISSING_EXPIRY
     *
     * @param fqdn the FQDN of the VCF service
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthMissingExpiry(
            String fqdn,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_400_VSP_AUTH_MISSING_EXPIRY;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_400_VSP_AUTH_MISSING_EXPIRY;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_400_VSP_AUTH_MISSING_EXPIRY_RESOLUTION;

        Map<String, Object> args = Map.of("fqdn", fqdn);
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }

    /**
     * Creates an exception for VSP authentication response invalid expiry value.
     * Error Code: VCF_LCM_IAM_400_VSP_AUTH_INVALID_EXPIRY
     *
     * @param fqdn the FQDN of the VCF service
     * @param expiryValue the invalid expiry value
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthInvalidExpiry(
            String fqdn,
            long expiryValue) {
        // expiryValue is a primitive long, so this overload cannot express an absent expiry; that
        // case belongs to vspAuthMissingExpiry.
        return vspAuthInvalidExpiry(fqdn, expiryValue, null);
    }

    /**
     * Creates an exception for VSP authentication response invalid expiry value with a cause.
     * Error Code: VCF_LCM_IAM_400_VSP_AUTH_INVALID_EXPIRY
     *
     * @param fqdn the FQDN of the VCF service
     * @param expiryValue the invalid expiry value
     * @param cause the root cause throwable
     * @return the exception
     */
    public static AuthInterceptorRestException vspAuthInvalidExpiry(
            String fqdn,
            long expiryValue,
            Throwable cause) {
        ErrorCode CODE = ErrorCode.VCF_LCM_IAM_400_VSP_AUTH_INVALID_EXPIRY;
        LocalizableMessageKey MSG_KEY = LocalizableMessageKey.VCF_LCM_IAM_400_VSP_AUTH_INVALID_EXPIRY;
        LocalizableMessageKey REMEDY_KEY = LocalizableMessageKey.VCF_LCM_IAM_400_VSP_AUTH_INVALID_EXPIRY_RESOLUTION;

        // The long is stored as text, e.g. 0 becomes "0", keeping the argument map all strings
        // like the other factories.
        Map<String, Object> args = Map.of(
                "fqdn", fqdn,
                "expiryValue", String.valueOf(expiryValue)
        );
        return new AuthInterceptorRestException(CODE, MSG_KEY, REMEDY_KEY, args, cause);
    }
}
