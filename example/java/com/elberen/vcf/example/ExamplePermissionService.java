/*
 * Tells the authorization library which roles this host accepts and which paths need no token.
 * @Primary makes this bean the one injected when another AuthPermissionService bean is also
 * present.
 */
package com.elberen.vcf.example;

import com.elberen.vcf.trust.authzn.model.AuthorizationRole;
import com.elberen.vcf.trust.authzn.model.AuthorizationRole.Provider;
import com.elberen.vcf.trust.authzn.service.spi.AuthPermissionService;
import java.util.List;
import java.util.Set;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * The roles this host accepts and the path it leaves open.
 */
@Service
@Primary
public class ExamplePermissionService implements AuthPermissionService {

    @Override
    public Set<AuthorizationRole> getSupportedAuthorizationRoles() {
        // There are two VSP roles and two OPS permissions on the same vcf_ops/vcf-fleet-lcm
        // resource. A token whose role is not in this set, such as vsp:viewer, is refused with 401
        // in InboundAuthorizationTest.
        return Set.of(
                new AuthorizationRole(Provider.VSP, "vsp", "admin"),
                new AuthorizationRole(Provider.VSP, "vcf-fleet-lcm", "admin"),
                new AuthorizationRole(Provider.OPS, "vcf_ops/vcf-fleet-lcm", "manage_lifecycle"),
                new AuthorizationRole(Provider.OPS, "vcf_ops/vcf-fleet-lcm", "view_lifecycle"));
    }

    @Override
    public List<String> getPathsToSkipAuth() {
        // Covers /example/public/status, which ExampleHostStartupTest reaches without a token.
        return List.of("/example/public/**");
    }
}
