// Stand-in for the maker's VSP API client: the service-account calls of the VSP identity service, over OkHttp and Jackson.
package com.elberen.vcf.vsp.api.client;

import com.elberen.vcf.vsp.api.client.invoker.ApiException;
import com.elberen.vcf.vsp.api.client.model.ServiceAccountRequest;
import com.elberen.vcf.vsp.api.client.model.ServiceAccountResponse;
import com.elberen.vcf.vsp.api.client.model.ServiceAccountSecretRotationRequest;
import com.elberen.vcf.vsp.api.client.model.ServiceAccountSecretRotationResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends JSON requests over HTTPS to the fqdn's service-accounts path, each carrying the given
 * Authorization value, and reads JSON answers into model types, ignoring unknown properties. A
 * non-2xx status becomes an ApiException with that status and the body. Failures to write the
 * request, reach the server or parse the answer become an ApiException with code 0. A delete
 * returns nothing.
 */
public class IdentityApi {

    private static final MediaType JSON = MediaType.get("application/json");
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final OkHttpClient httpClient;
    private final HttpUrl serviceAccountsUrl;
    private final String authorization;

    public IdentityApi(OkHttpClient httpClient, String fqdn, String authorization) {
        this.httpClient = httpClient;
        this.serviceAccountsUrl = HttpUrl.get("https://" + fqdn + "/api/v1/identity/service-accounts");
        this.authorization = authorization;
    }

    public ServiceAccountResponse identityServiceAccountsPost(ServiceAccountRequest request) throws ApiException {
        return call(post(serviceAccountsUrl, request), ServiceAccountResponse.class);
    }

    public void identityServiceAccountsDelete(String clientId) throws ApiException {
        HttpUrl url = serviceAccountsUrl.newBuilder().addQueryParameter("clientId", clientId).build();
        call(new Request.Builder().url(url).delete(), null);
    }

    public ServiceAccountSecretRotationResponse identityServiceAccountsRotateSecretPost(
            ServiceAccountSecretRotationRequest request) throws ApiException {
        HttpUrl url = serviceAccountsUrl.newBuilder().addPathSegment("rotate-secret").build();
        return call(post(url, request), ServiceAccountSecretRotationResponse.class);
    }

    private Request.Builder post(HttpUrl url, Object body) throws ApiException {
        try {
            return new Request.Builder().url(url).post(RequestBody.create(MAPPER.writeValueAsBytes(body), JSON));
        } catch (IOException e) {
            throw new ApiException(0, "Cannot write the request body: " + e.getMessage(), e);
        }
    }

    private <T> T call(Request.Builder request, Class<T> responseType) throws ApiException {
        try (Response response = httpClient.newCall(request.header("Authorization", authorization).build()).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), "VSP answered " + response.code() + ": " + body, null);
            }
            return responseType == null ? null : MAPPER.readValue(body, responseType);
        } catch (IOException e) {
            throw new ApiException(0, "VSP call failed: " + e.getMessage(), e);
        }
    }
}
