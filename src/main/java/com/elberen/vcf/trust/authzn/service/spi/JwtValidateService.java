package com.elberen.vcf.trust.authzn.service.spi;

import com.elberen.vcf.trust.authzn.exception.JWTValidationException;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Set;

/**
 * Validates a stringified JWT and returns its claims. One overload also takes the set of audiences
 * to accept; the other takes none.
 */
public interface JwtValidateService {
    /**
     * Validate the access token.
     *
     * @param jwt         Stringified JWT token.
     * @param expectedAud Expected audience.
     * @return An instance of JWTClaimsSet.
     * @throws JWTValidationException in case of any issue with the validation.
     */
    JWTClaimsSet validateToken(String jwt, Set<String> expectedAud) throws JWTValidationException;


    /**
     * Validate the given token.
     *
     * @param jwt Stringified JWT token.
     * @return An instance of JWTClaimsSet.
     * @throws JWTValidationException in case of any issue with the validation.
     */
    JWTClaimsSet validateToken(String jwt) throws JWTValidationException;
}
