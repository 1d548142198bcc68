package com.elberen.vcf.trust.authzn.model;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response model for the trustedIssuers endpoint.
 * <p>
 * This class represents the response from the endpoint which returns a list of trusted issuers
 * with detailed issuer information including certificates.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "trustedIssuers"
})))
public class TrustedIssuersResponse {
    // This is null when the field is absent. Each issuer is validated while it is built, so one
    // bad entry fails the whole response.
    private List<TrustedIssuer> trustedIssuers;
}
