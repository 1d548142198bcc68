package com.elberen.vcf.trust.authzn.service.spi;

import com.elberen.vcf.trust.authzn.model.AuthorizationRole;

import java.util.List;
import java.util.Set;

/**
 * Lets the application supply the roles it supports and the request paths that are exempt from
 * authorization checks.
 */
public interface AuthPermissionService {

    /**
     *
     * Returns the roles supported in the application.
     *
     * @return actual roles.
     */
    Set<AuthorizationRole> getSupportedAuthorizationRoles();

    /**
     *
     * Returns the paths that to be skipped for authorization.
     *
     */
    List<String> getPathsToSkipAuth();
}
