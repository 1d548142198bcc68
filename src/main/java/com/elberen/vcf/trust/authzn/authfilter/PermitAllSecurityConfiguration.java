/*
 * Installs a security chain that lets every request through with CSRF disabled whenever
 * vcf.authzn.enable-authzn is false or unset, which is the opposite condition from
 * BearerTokenAuthorizationFilter.
 */
package com.elberen.vcf.trust.authzn.authfilter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableWebSecurity
@ConditionalOnProperty(value = "vcf.authzn.enable-authzn", havingValue = "false", matchIfMissing = true)
public class PermitAllSecurityConfiguration {
    @Bean
    public SecurityFilterChain permitAllsecurityFilterChain(HttpSecurity httpSecurity) throws Exception {
       // Requests need no authentication here, and the @SecureBy* method checks still pass because
       // their expressions allow everything when authzCondition reports false.
       return httpSecurity.csrf().disable().authorizeHttpRequests().anyRequest().permitAll().and().build();
    }
}
