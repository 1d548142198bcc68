/*
 * Fetches an access token and the list of trusted issuers from an instance metadata service over
 * HTTP. Each public call runs its work through RetryHelper with the configured attempt count and
 * base delay. Each attempt first PUTs for a session token, then GETs the target path with that
 * token in a header. JSON responses are mapped to model classes, and loaded issuers are kept in a
 * field exposed by a getter. Failures from the public fetch methods leave as IMDSClientException.
 */
package com.elberen.vcf.trust.authzn.jwt;

import com.elberen.vcf.trust.authzn.common.RetryHelper;
import com.elberen.vcf.trust.authzn.exception.IMDSClientException;
import com.elberen.vcf.trust.authzn.model.AccessTokenResponse;
import com.elberen.vcf.trust.authzn.model.SessionTokenResponse;
import com.elberen.vcf.trust.authzn.model.TrustedIssuer;
import com.elberen.vcf.trust.authzn.model.TrustedIssuersResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@Scope(value = "singleton")
public class IMDSClient {

    /**
     * This base URL is prefixed to every path. Spring injects it, like the two retry settings,
     * after construction, so the constructors must not read them.
     */
    @Value("${vcf.authzn.imds-endpoint:http://169.254.100.200}")
    private String imdsBaseUrl;

    /**
     * Passed unchanged to RetryHelper together with baseDelayMs; the defaults are 5 attempts and
     * 1000 ms.
     */
    @Value("${vcf.authzn.retry.max-attempts:5}")
    private int maxRetries;

    @Value("${vcf.authzn.retry.base-delay-ms:1000}")
    private int baseDelayMs;

    // IMDS API paths
    private static final String IMDS_SESSION_TOKEN_PATH = "/api/session-token";
    private static final String IMDS_ACCESS_TOKEN_PATH = "/meta-data/identity/token";
    private static final String IMDS_TRUSTED_ISSUERS_PATH = "/meta-data/identity/issuers";
    /**
     * Carries the session token on the GET requests; the PUT for the token sends a separate TTL
     * header instead.
     */
    private static final String METADATA_SERVICE_TOKEN_HEADER = "X-metadata-service-token";

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Starts as an empty list and is replaced only by a successful, non-empty load. The Lombok
     * getter returns this list itself.
     */
    @Getter
    private List<TrustedIssuer> trustedIssuers;

    @Autowired
    public IMDSClient() {
        // The constructor Spring uses: HTTP/1.1 with a 10-second connect timeout.
        this(HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(10))
                .build());
    }

    // Constructor with a custom HttpClient
    IMDSClient(HttpClient httpClient) {
        this.httpClient = httpClient;
        // Unknown JSON fields are ignored, so extra fields in a response do not break parsing.
        this.objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.trustedIssuers = new ArrayList<>();
    }

    /**
     * Load trusted issuers from IMDS identity/issuers endpoint.
     *
     * @throws IMDSClientException if issuers cannot be loaded from IMDS
     */
    public void loadTrustedIssuers() throws IMDSClientException {
        try {
            // The callable returns Void, so the result is discarded; success shows only as the
            // updated trustedIssuers.
            RetryHelper.executeWithRetry(
                    this::doLoadTrustedIssuers,
                    "Load trusted issuers from IMDS",
                    RetryHelper::isRetryableNetworkError,
                    maxRetries,
                    baseDelayMs
            );
        } catch (IMDSClientException e) {
            // Rethrown unchanged to avoid double wrapping, while any other exception is wrapped
            // with its message.
            throw e;
        } catch (Exception e) {
            throw new IMDSClientException("Failed to load trusted issuers: " + e.getMessage(), e);
        }
    }

    private Void doLoadTrustedIssuers() throws Exception {
        // Get session token first
        String sessionToken = getSessionToken();

        // The session token is fetched inside the retried callable, so each attempt uses a fresh
        // token.
        String responseBody = executeHttpRequest(
                imdsBaseUrl + IMDS_TRUSTED_ISSUERS_PATH,
                "GET",
                "Failed to get trusted Issuer: %s",
                METADATA_SERVICE_TOKEN_HEADER, sessionToken
        );

        TrustedIssuersResponse response = objectMapper.readValue(responseBody, TrustedIssuersResponse.class);

        // A null or empty list counts as failure and leaves the previously loaded trustedIssuers
        // untouched.
        if (response.getTrustedIssuers() == null || response.getTrustedIssuers().isEmpty()) {
            throw new IMDSClientException("No trusted issuers returned from IMDS");
        }

        this.trustedIssuers = response.getTrustedIssuers();
        log.info("Loaded {} trusted issuer(s) from IMDS", trustedIssuers.size());
        for (TrustedIssuer issuer : trustedIssuers) {
            log.debug("IMDS issuer: componentType={}, issuerType={}, openIdConfigUrl={}",
                    issuer.getComponentType(), issuer.getIssuerType(), issuer.getOpenIdConfigurationUrl());
        }

        // A Callable<Void> must return null.
        return null;
    }

    public String getAccessToken() throws IMDSClientException  {

        try {
            // Same retry settings and predicate as loadTrustedIssuers, but every exception is
            // wrapped here, including IMDSClientException.
            return RetryHelper.executeWithRetry(
                    this::doGetAccessToken,
                    "Fetch access token from IMDS",
                    RetryHelper::isRetryableNetworkError,
                    maxRetries,
                    baseDelayMs
            );
        } catch (Exception e) {
            throw new IMDSClientException(String.format("Failed to get IMDS access token: %s", e.getMessage()), e);
        }


    }

    private String doGetAccessToken() throws Exception {
        // Get session token first
        String sessionToken = getSessionToken();

        // Request access token from identity endpoint
        String responseBody = executeHttpRequest(
                imdsBaseUrl + IMDS_ACCESS_TOKEN_PATH,
                "GET",
                "Failed to get IMDS access token: %s",
                METADATA_SERVICE_TOKEN_HEADER, sessionToken
        );

        AccessTokenResponse response = objectMapper.readValue(responseBody, AccessTokenResponse.class);
        // The token value is returned without any check.
        return response.getAccessToken();
    }

    private String getSessionToken() throws IMDSClientException {

        try {
            // Sends a PUT with a TTL header of 300 seconds. The token is not cached, so every data
            // request costs two HTTP calls.
            String responseBody = executeHttpRequest(
                    imdsBaseUrl + IMDS_SESSION_TOKEN_PATH,
                    "PUT",
                    "Failed to get IMDS session token: %s",
                    "X-metadata-service-token-ttl-seconds", "300"
            );

            SessionTokenResponse response = objectMapper.readValue(responseBody, SessionTokenResponse.class);
            return response.getSessionToken();
        } catch (Exception e) {
            throw new IMDSClientException(String.format("Failed to get IMDS session token: %s", e.getMessage()), e);
        }

    }




    /**
     * headers are alternating name/value strings, as HttpRequest.Builder.headers requires an even
     * count; each caller here passes exactly one pair.
     */
    private String executeHttpRequest(final String url, final String method,final String errMsg, final String... headers) throws IMDSClientException {

        try {
            log.debug("Executing request {} {}", url,method);
            // No body is sent, whether the method is GET or PUT.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .method(method,HttpRequest.BodyPublishers.noBody())
                    .headers(headers)
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            // Only status 200 counts as success. A 404, for example, yields an exception whose
            // message contains "SC-404".
            if (response.statusCode() != 200) {
                throw new IMDSClientException(String.format(errMsg,"SC-" + response.statusCode()));
            }

            return response.body();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that send cleared, so the retry loop and callers can
                // still see the interruption.
                Thread.currentThread().interrupt();
            }
            // Every exception from the try ends here, including the non-200 one above. errMsg is
            // filled with "Unexpected error" plus the cause's message, and the cause is kept.
            throw new IMDSClientException(String.format(errMsg,"Unexpected error" +e.getMessage()),e);
        }
    }
}
