package com.elberen.vcf.trust.authzn.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Annotation to indicate that a method is secured so that only LCM Admin user has access to it.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@PreAuthorize("!@authzCondition.isAuthzEnabled() or hasAnyRole('VSP_VSP_ADMIN', 'VSP_VCF_FLEET_LCM_ADMIN', 'OPS_VCF_FLEET_LCM_MANAGE_LIFECYCLE')")
public @interface SecureByFleetLcmAdmin {
}
