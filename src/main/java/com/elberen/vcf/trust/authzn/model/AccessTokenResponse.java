/*
 * Jackson builds this immutable value from a JSON object, reading only accessToken and ignoring
 * any other fields. required = true makes deserialization fail when accessToken is absent.
 * @NonFinal leaves the class open to subclassing.
 */
package com.elberen.vcf.trust.authzn.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * The IMDS reply that carries this instance's identity token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Value
@NonFinal
public class AccessTokenResponse {
    String accessToken;

    @JsonCreator
    public AccessTokenResponse(@JsonProperty(value = "accessToken", required = true) String accessToken) {
        this.accessToken = accessToken;
    }
}
