/*
 * Implements AuthPermissionService with no paths exempt from authorization and no supported roles;
 * each call builds a new, empty, modifiable collection.
 */
package com.elberen.vcf.trust.authzn.service.impl;

import com.elberen.vcf.trust.authzn.model.AuthorizationRole;
import com.elberen.vcf.trust.authzn.service.spi.AuthPermissionService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@NoArgsConstructor
public class MockAuthPermissionServiceImpl implements AuthPermissionService {
    /**
     * A fresh list per call means a caller that adds paths changes only its own copy.
     */
    @Override
    public List<String> getPathsToSkipAuth() {
        return new ArrayList<>();
    }

    @Override
    public Set<AuthorizationRole> getSupportedAuthorizationRoles() {
        return new HashSet<>();
    }
}
