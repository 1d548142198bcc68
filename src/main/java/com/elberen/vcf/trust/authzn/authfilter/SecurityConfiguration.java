package com.elberen.vcf.trust.authzn.authfilter;

import com.elberen.vcf.trust.authzn.service.spi.AuthPermissionService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity
@Order(2)
@Slf4j
@ConditionalOnProperty(value = "vcf.authzn.enable-authzn", havingValue = "true", matchIfMissing = false)
public class SecurityConfiguration {
    @Autowired
    private BearerTokenAuthorizationFilter vspTokenAuthorizationFilter;

    @Autowired
    private AuthPermissionService authPermissionService;

    @Autowired
    private RequestMappingHandlerMapping requestMappingHandlerMapping;

    @Autowired(required = false)
    @Qualifier("cookieAuthorizationFilter")
    private OncePerRequestFilter cookieAuthorizationFilter;

    @Value("${internal.server.port:0}")
    private int internalPort;

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity httpSecurity) throws Exception {
        List<String> pathsToSkipAuth = authPermissionService.getPathsToSkipAuth();
        
        log.debug("Internal port configured for service {}", internalPort);

        if (internalPort > 0) {
            log.debug("SecurityConfiguration: Excluding internal port {} from bearer token authentication", internalPort);
            httpSecurity.securityMatcher(createNonInternalPortMatcher());
        }

        // Matcher for paths that have NO handler (will result in 404)
        // These should be allowed through so Spring MVC can return a proper 404
        // instead of 401/403 from security
        RequestMatcher noHandlerMatcher = this::hasNoHandler;

        // Matcher for paths that DO have handlers
        RequestMatcher hasHandlerMatcher = request -> !hasNoHandler(request);

        httpSecurity
                .csrf(csrf -> csrf.disable())
                // Skip-auth filter runs BEFORE BasicAuthenticationFilter to set anonymous
                // authentication on skip-auth paths that have none yet
                .addFilterBefore(new SkipAuthAnonymousAuthenticationFilter(pathsToSkipAuth), 
                        BasicAuthenticationFilter.class)
                .addFilterAfter(vspTokenAuthorizationFilter, BasicAuthenticationFilter.class);

        if (cookieAuthorizationFilter != null) {
            httpSecurity.addFilterAfter(cookieAuthorizationFilter, BearerTokenAuthorizationFilter.class);
        }

        httpSecurity
            .authorizeHttpRequests(authorizeRequests -> {
                var auth = authorizeRequests;
                // Skip-auth paths explicitly come first with permitAll
                if (pathsToSkipAuth != null && !pathsToSkipAuth.isEmpty()) {
                    auth = auth.requestMatchers(pathsToSkipAuth.toArray(new String[0])).permitAll();
                }

                // Then paths with NO handler - allow through to get proper 404
                auth = auth.requestMatchers(noHandlerMatcher).permitAll();

                // Finally, any other request requires authentication
                auth.anyRequest().authenticated();
            });

        return httpSecurity.build();
    }

    /**
     * Creates a RequestMatcher that matches requests NOT on the internal port.
     * Used to exclude internal port requests from this filter chain.
     *
     * @return RequestMatcher that matches non-internal port requests
     */
    private RequestMatcher createNonInternalPortMatcher() {
        return request -> {
            int serverPort = request.getServerPort();
            boolean isNotInternalPort = serverPort != internalPort;
            if (!isNotInternalPort) {
                log.debug("SecurityConfiguration: Excluding request on internal port {} from this filter chain", internalPort);
            }
            return isNotInternalPort;
        };
    }

    /**
     * Checks if a request has no handler mapping (i.e., would result in 404).
     * Used to let such requests through without authentication.
     */
    private boolean hasNoHandler(HttpServletRequest request) {
        try {
            HandlerExecutionChain handler = requestMappingHandlerMapping.getHandler(request);
            return handler == null;
        } catch (Exception e) {
            // If we can't determine, treat it as having a handler
            return false;
        }
    }

    /**
     * Filter that runs before BasicAuthenticationFilter to handle skip-auth paths.
     * If a request matches a skip-auth path and no authentication is set yet,
     * it sets up anonymous skip-auth authentication.
     */
    @Slf4j
    private static class SkipAuthAnonymousAuthenticationFilter extends OncePerRequestFilter {
        private final RequestMatcher skipAuthMatcher;

        public SkipAuthAnonymousAuthenticationFilter(List<String> pathsToSkip) {
            if (pathsToSkip != null && !pathsToSkip.isEmpty()) {
                RequestMatcher[] matchers = pathsToSkip.stream()
                        .map(AntPathRequestMatcher::new)
                        .toArray(RequestMatcher[]::new);
                this.skipAuthMatcher = new OrRequestMatcher(matchers);
                log.info("SkipAuthAnonymousAuthenticationFilter configured with {} paths to skip authentication",
                        pathsToSkip.size());
            } else {
                this.skipAuthMatcher = request -> false;
                log.info("SkipAuthAnonymousAuthenticationFilter configured with no skip-auth paths");
            }
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                        FilterChain filterChain) throws ServletException, IOException {
            
            if (skipAuthMatcher.matches(request) && SecurityContextHolder.getContext().getAuthentication() == null) {
                // For skip-auth paths without authentication, set anonymous authentication
                // that holds no admin or manage role, so method-level role checks still apply
                log.debug("Skip-auth filter matched request: {} {} - setting anonymous authentication", 
                        request.getMethod(), request.getRequestURI());
                List<SimpleGrantedAuthority> authorities = List.of(
                        new SimpleGrantedAuthority("ROLE_ANONYMOUS")
                );
                
                UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(
                    "anonymous-skip-auth", null, authorities);
                SecurityContextHolder.getContext().setAuthentication(auth);
                log.debug("Skip-auth anonymous authentication context set with principal 'anonymous-skip-auth' " +
                        "and {} authorities", authorities.size());
            }
            
            filterChain.doFilter(request, response);
        }
    }
}
