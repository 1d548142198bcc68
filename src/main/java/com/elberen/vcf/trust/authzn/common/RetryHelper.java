package com.elberen.vcf.trust.authzn.common;

import io.kubernetes.client.openapi.ApiException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

/**
 * Common retry utility for operations with exponential backoff
 *
 * Provides generic retry logic that can be used for operations like:
 * - Kubernetes API calls
 * - Network requests to remote services
 *
 * Features:
 * - Exponential backoff with configurable base delay
 * - Configurable max retries
 * - Custom retry condition predicate
 * - Detailed logging
 */
@Slf4j
public final class RetryHelper {

    private RetryHelper() {
    }

    /**
     * Functional interface for supplier that throws checked exceptions
     *
     * @param <T> Return type of the supplier
     */
    @FunctionalInterface
    public interface SupplierWithException<T> {
        T get() throws Exception;
    }

    /**
     * Functional interface for runnable that throws checked exceptions
     */
    @FunctionalInterface
    public interface RunnableWithException {
        void run() throws Exception;
    }

    /**
     * Executes an operation with exponential backoff retry logic
     *
     * @param <T>            Return type of the operation
     * @param operation      The operation to execute (returns a value)
     * @param operationName  Human-readable name for logging
     * @param isRetryable    Predicate to determine if an exception should trigger a retry
     * @param maxRetries     Maximum number of total attempts (including initial)
     * @param baseDelayMs    Base delay in milliseconds (will be multiplied exponentially)
     *
     * @return The result of the operation
     *
     * @throws Exception If all retries are exhausted or a non-retryable error occurs
     */
    public static <T> T executeWithRetry(SupplierWithException<T> operation,
                                          String operationName,
                                          Predicate<Exception> isRetryable,
                                          int maxRetries,
                                          int baseDelayMs) throws Exception {
        Exception lastException = null;

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                T result = operation.get();
                if (attempt > 1) {
                    log.info("{} succeeded on attempt {}/{}",
                        operationName, attempt, maxRetries);
                }
                return result;
            } catch (Exception e) {
                lastException = e;

                // Check if we should retry this error
                boolean shouldRetry = (attempt < maxRetries) && isRetryable.test(e);

                if (shouldRetry) {
                    int delayMs = baseDelayMs * (int) Math.pow(2, attempt - 1);
                    log.warn("{} failed (attempt {}/{}): {}. Retrying in {}ms",
                        operationName, attempt, maxRetries, e.getMessage(), delayMs);
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        log.error("{} interrupted during retry backoff", operationName);
                        throw new RuntimeException(operationName + " interrupted", ie);
                    }
                } else {
                    // Either max retries reached or error not retryable
                    if (attempt == maxRetries) {
                        log.error("{} failed after {} attempts: {}",
                            operationName, maxRetries, e.getMessage());
                    } else {
                        log.error("{} failed with non-retryable error: {}",
                            operationName, e.getMessage());
                    }
                    throw e;
                }
            }
        }

        // Reached only when maxRetries is less than 1
        throw lastException != null ? lastException :
            new RuntimeException(operationName + " failed with unknown error");
    }

    /**
     * Executes an operation with exponential backoff retry logic (Runnable version).
     * Exceptions thrown by the operation are wrapped in a RuntimeException.
     *
     * @param operation      The operation to execute (no return value)
     * @param operationName  Human-readable name for logging
     * @param isRetryable    Predicate to determine if an exception should trigger a retry
     * @param maxRetries     Maximum number of total attempts (including initial)
     * @param baseDelayMs    Base delay in milliseconds (will be multiplied exponentially)
     *
     * @throws Exception If all retries are exhausted or a non-retryable error occurs
     */
    public static void executeWithRetry(RunnableWithException operation,
                                        String operationName,
                                        Predicate<Exception> isRetryable,
                                        int maxRetries,
                                        int baseDelayMs) throws Exception {
        executeWithRetry(
            () -> {
                try {
                    operation.run();
                    return null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            },
            operationName,
            isRetryable,
            maxRetries,
            baseDelayMs);
    }

    /**
     * Default retry condition for network-related errors
     * Retries on IOException, TimeoutException, and UnknownHostException
     *
     * @param exception The exception to check
     *
     * @return true if the exception indicates a retryable network error
     */
    public static boolean isRetryableNetworkError(Exception exception) {
        if (exception == null) {
            return false;
        }

        Throwable current = exception;
        while (current != null) {
            if (current instanceof IOException ||
                current instanceof TimeoutException ||
                current instanceof UnknownHostException) {
                return true;
            }
            current = current.getCause();
        }

        return false;
    }

    /**
     * Default retry condition for Kubernetes API errors (or network errors)
     * Retries on:
     * - HTTP 5xx server errors
     * - HTTP 429 Too Many Requests and HTTP 408 Request Timeout
     * - Network errors (IOException, TimeoutException)
     * Does NOT retry on:
     * - HTTP 4xx client errors (except 429 and 408)
     * - Unknown error types
     *
     * @param exception The exception to check
     *
     * @return true if the exception is a retryable Kubernetes API error
     */
    public static boolean isRetryableKubernetesApiError(Exception exception) {
        if (exception == null) {
            return false;
        }

        Throwable current = exception;
        while (current != null) {
            if (current instanceof ApiException apiException) {
                int code = apiException.getCode();

                // HTTP 5xx server errors are retryable
                if (code >= 500 && code < 600) {
                    log.debug("Retryable: HTTP {} - {}", code, apiException.getMessage());
                    return true;
                }

                // HTTP 429 Too Many Requests and 408 Request Timeout are retryable
                if (code == 429 || code == 408) {
                    log.debug("Retryable: HTTP {} - {}", code, apiException.getMessage());
                    return true;
                }

                // Other HTTP 4xx client errors are not retryable
                // (bad request, not found, forbidden, etc.)
                if (code >= 400 && code < 500) {
                    log.debug("Non-retryable: HTTP {} - {}", code, apiException.getMessage());
                    return false;
                }
            }

            // Check for retryable network errors
            if (current instanceof IOException) {
                log.debug("Retryable: {} - {}", current.getClass().getSimpleName(), current.getMessage());
                return true;
            }

            if (current instanceof TimeoutException) {
                log.debug("Retryable: TimeoutException - {}", current.getMessage());
                return true;
            }

            current = current.getCause();
        }

        // For unknown errors, don't retry (fail fast)
        log.debug("Non-retryable: Unknown error type - {}", exception.getMessage());
        return false;
    }
}
