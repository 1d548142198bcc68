package com.elberen.vcf.trust.authzn.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * This class represents the response from the session token API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Value
@NonFinal
public class SessionTokenResponse {
    String sessionToken;
    Long expiresAt;

    /**
     * Constructor with all fields.
     *
     * @param sessionToken the session token
     * @param expiresAt expiration time
     */
    @JsonCreator
    public SessionTokenResponse(
            @JsonProperty(value = "sessionToken", required = true) String sessionToken,
            @JsonProperty("expiresAt") Long expiresAt) {
        // Deserialization fails if sessionToken is missing. expiresAt may be absent and then stays
        // null, which is why it is a Long.
        this.sessionToken = sessionToken;
        this.expiresAt = expiresAt;
    }
}
