package com.elberen.vcf.trust.authzn.exception;

import lombok.Getter;

/**
 * Runtime exception for Authentication Trust Service operations.
 *
 * It includes the name of the operation that failed.
 */
@Getter
public class AuthznTrustServiceException extends RuntimeException {

    private final String operation;

    /**
     * Creates a new authentication service exception with operation context
     *
     * @param operation The operation that failed
     * @param message The exception message
     * @param cause The underlying cause of the failure
     */
    public AuthznTrustServiceException(String operation, String message, Throwable cause) {
        // The message is built by a static helper because the super call must come first.
        // operation is stored as passed, unformatted, for getOperation().
        super(buildContextualMessage(operation, message), cause);
        this.operation = operation;
    }

    /**
     * Creates a new authentication service exception without underlying cause
     *
     * @param operation The operation that failed
     * @param message The exception message
     */
    public AuthznTrustServiceException(String operation, String message) {
        super(buildContextualMessage(operation, message));
        this.operation = operation;
    }

    /**
     * Builds a contextual exception message including operation information
     *
     * @param operation The operation that failed
     * @param message The base exception message
     * @return The formatted message with operation context, or the message alone if no operation is given
     */
    private static String buildContextualMessage(String operation, String message) {
        // A null, empty or whitespace-only operation leaves the message unchanged, even a null
        // message. Otherwise ("fetchToken", "timeout") gives "Identity service operation
        // 'fetchToken' failed: timeout"; the operation is used untrimmed.
        if (operation == null || operation.trim().isEmpty()) {
            return message;
        }
        return String.format("Identity service operation '%s' failed: %s", operation, message);
    }

    /**
     * Checks if this exception represents a VSP API failure
     *
     * @return true if a cause in the chain is a VSP API exception
     */
    public boolean isVspApiError() {
        // Matching by fully qualified class name needs no compile-time dependency on the VSP
        // client. Only that exact class matches, not its subclasses.
        return findCauseOfType("com.elberen.vcf.vsp.api.client.invoker.ApiException") != null;
    }

    /**
     * Checks if this exception represents a Kubernetes API failure
     *
     * @return true if a cause in the chain is a Kubernetes API exception
     */
    public boolean isKubernetesApiError() {
        // Both client libraries name their exception ApiException, so only the fully qualified
        // name tells them apart.
        return findCauseOfType("io.kubernetes.client.openapi.ApiException") != null;
    }

    /**
     * Finds a cause of a specific type in the exception chain
     *
     * @param className The fully qualified class name to search for
     * @return The first matching cause, or null if not found
     */
    private Throwable findCauseOfType(String className) {
        // The search starts at the cause, so this exception itself is never matched.
        Throwable current = getCause();
        while (current != null) {
            if (className.equals(current.getClass().getName())) {
                return current;
            }
            current = current.getCause();
        }
        return null;
    }
}
