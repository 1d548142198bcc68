/*
 * Reports whether authorization is on, which the @SecureBy* annotations read through the bean name
 * authzCondition.
 */
package com.elberen.vcf.trust.authzn.authfilter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Condition to check the status of authorization
 */
@Component("authzCondition")
public class AuthZNCondition {
    
    /**
     * Defaults to false when the property is absent.
     */
    @Value("${vcf.authzn.enable-authzn:false}")
    private boolean authznEnabled;

    
    public boolean isAuthzEnabled() {
        return authznEnabled;
    }

}
