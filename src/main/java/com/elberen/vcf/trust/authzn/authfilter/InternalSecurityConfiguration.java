package com.elberen.vcf.trust.authzn.authfilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Security configuration for internal port requests.
 * This configuration is only active when the internal.server.port property is set
 * and provides a separate security filter chain that bypasses authentication and authorization
 * for requests coming to the internal management port.
 */
@Slf4j
@Configuration
@EnableWebSecurity
@Order(0)
@ConditionalOnProperty(name = "internal.server.port", matchIfMissing = false)
public class InternalSecurityConfiguration {

    @Value("${internal.server.port}")
    private int internalPort;

    @Bean
    public SecurityFilterChain internalSecurityFilterChain(HttpSecurity http) throws Exception {
        // Validate that internal port is properly configured
        if (internalPort <= 0) {
            log.warn("Internal port is not properly configured (port={}). Skipping internal security configuration.", internalPort);
            return null;
        }

        log.info("Configuring internal security filter chain for port {} with authentication bypass", internalPort);

        http
            // Only apply this configuration to requests on the internal port
            .securityMatcher(createInternalPortMatcher())
            // Disable CSRF for internal port requests
            .csrf(csrf -> csrf.disable())
            // Add filter to set authentication context for internal port requests
            .addFilterBefore(new InternalAuthenticationFilter(internalPort), AnonymousAuthenticationFilter.class)
            // Permit all requests on the internal port
            .authorizeHttpRequests(authz -> authz
                .anyRequest().permitAll()
            );

        return http.build();
    }

   
    private RequestMatcher createInternalPortMatcher() {
        return request -> {
            boolean isInternalPort = request.getLocalPort() == internalPort;

            if (log.isTraceEnabled()) {
                log.trace("Request to {}:{}{} - isInternalPort: {}",
                    request.getServerName(),
                    request.getServerPort(),
                    request.getRequestURI(),
                    isInternalPort);
            }

            return isInternalPort;
        };
    }

    /**
     * Filter that ensures a valid authentication context is present for internal port requests.
     * This is necessary because BearerTokenAuthorizationFilter skips processing
     * for internal port requests, which would otherwise leave them without an authentication context.
     */
    @Slf4j
    private static class InternalAuthenticationFilter extends OncePerRequestFilter {

        private final int internalPort;

        public InternalAuthenticationFilter(int internalPort) {
            this.internalPort = internalPort;
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request,
                                      HttpServletResponse response,
                                      FilterChain filterChain) throws ServletException, IOException {

            log.debug("InternalAuthenticationFilter processing request to port {} - URI: {}",
                request.getServerPort(), request.getRequestURI());

            // Check if authentication context is already present
            if (SecurityContextHolder.getContext().getAuthentication() == null) {
                // Create a system authentication with broad authorities for internal port requests
                // This allows internal system calls to work without user authentication
                List<SimpleGrantedAuthority> authorities = List.of(
                    // Broad system authorities for internal port requests - matches @SecureBy* annotations
                    new SimpleGrantedAuthority("ROLE_VSP_VSP_ADMIN"),
                    new SimpleGrantedAuthority("ROLE_VSP_VCF_FLEET_LCM_ADMIN"),
                    new SimpleGrantedAuthority("ROLE_VSP_VCF_FLEET_DEPOT_ADMIN"),
                    new SimpleGrantedAuthority("ROLE_OPS_VCF_FLEET_LCM_MANAGE_LIFECYCLE"),
                    new SimpleGrantedAuthority("ROLE_OPS_VCF_FLEET_LCM_VIEW_LIFECYCLE"),
                    new SimpleGrantedAuthority("ROLE_OPS_VCF_FDS_DEPOT.MANAGE"),
                    new SimpleGrantedAuthority("ROLE_OPS_VCF_FDS_DEPOT.VIEW")
                );

                UsernamePasswordAuthenticationToken auth =
                    new UsernamePasswordAuthenticationToken("internal-system", null, authorities);
                SecurityContextHolder.getContext().setAuthentication(auth);

                log.debug("Internal port authentication context set for port {} with principal '{}' and {} authorities",
                    internalPort, "internal-system", authorities.size());
                log.debug("Granted authorities for internal port {}: {}", internalPort, authorities);
            } else {
                log.debug("Authentication already exists for internal port request: {}",
                    SecurityContextHolder.getContext().getAuthentication().getPrincipal());
            }

            filterChain.doFilter(request, response);
        }
    }
}
