/*
 * Serves five annotated endpoints under /example and one open status endpoint. Each annotated
 * endpoint returns the same map, built from the Spring Security context, so a caller sees which
 * principal and authorities the request ran as. The method bodies perform no checks of their own;
 * who reaches each one is shown by the tests, which answer 401 or 403 before the body runs.
 */
package com.elberen.vcf.example;

import com.elberen.vcf.trust.authzn.annotations.SecureByDepotAdmin;
import com.elberen.vcf.trust.authzn.annotations.SecureByDepotViewer;
import com.elberen.vcf.trust.authzn.annotations.SecureByFleetLcmAdmin;
import com.elberen.vcf.trust.authzn.annotations.SecureByFleetLcmViewer;
import com.elberen.vcf.trust.authzn.annotations.SecureBySddcLcmAdmin;
import java.util.Map;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's API: each method answers with the caller the library authenticated.
 */
@RestController
@RequestMapping("/example")
public class ExampleController {

    @GetMapping("/fleet")
    @SecureByFleetLcmViewer
    public Map<String, Object> viewFleet() {
        return caller();
    }

    @PostMapping("/fleet")
    @SecureByFleetLcmAdmin
    public Map<String, Object> manageFleet() {
        return caller();
    }

    @GetMapping("/depot")
    @SecureByDepotViewer
    public Map<String, Object> viewDepot() {
        return caller();
    }

    @PostMapping("/depot")
    @SecureByDepotAdmin
    public Map<String, Object> manageDepot() {
        return caller();
    }

    @PostMapping("/sddc")
    @SecureBySddcLcmAdmin
    public Map<String, Object> manageSddc() {
        return caller();
    }

    @GetMapping("/public/status")
    public Map<String, Object> status() {
        return Map.of("status", "UP");
    }

    /**
     * Returns {"principal": "none"} when no Authentication is set. Otherwise String.valueOf turns
     * a null name into "null", since Map.of rejects null values. The authorities are sorted so the
     * list order is stable; one VSP fleet admin role gives ["ROLE_VSP_VCF_FLEET_LCM_ADMIN"].
     */
    private static Map<String, Object> caller() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return Map.of("principal", "none");
        }
        return Map.of("principal", String.valueOf(authentication.getName()), "authorities",
                authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).sorted().toList());
    }
}
