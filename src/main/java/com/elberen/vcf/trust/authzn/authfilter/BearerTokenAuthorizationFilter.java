/*
 * Authenticates each external HTTP request from a bearer JWT when vcf.authzn.enable-authzn is
 * true. shouldNotFilter first exempts internal-port traffic, configured skip paths and requests
 * with no MVC handler. doFilterInternal then validates the token through JwtValidateService and
 * keeps only the token roles that AuthPermissionService reports as supported. It stores those
 * roles as authorities in the SecurityContext for the @SecureBy* method checks. On any failure,
 * handleException writes a JSON error response and the filter chain is not continued.
 */
package com.elberen.vcf.trust.authzn.authfilter;

import com.elberen.vcf.lcm.common.api.model.ErrorResponse;
import com.elberen.vcf.lcm.errorframework.exception.LcmRestControllerException;
import com.elberen.vcf.lcm.errorframework.handler.LcmRestExceptionHandler;
import com.elberen.vcf.trust.authzn.exception.JWTValidationException;
import com.elberen.vcf.trust.authzn.jwt.JWTValidator;
import com.elberen.vcf.trust.authzn.model.AuthorizationRole;
import com.elberen.vcf.trust.authzn.service.spi.AuthPermissionService;
import com.elberen.vcf.trust.authzn.service.spi.JwtValidateService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.nimbusds.jwt.JWTClaimsSet;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Slf4j
@Component
@ConditionalOnProperty(value = "vcf.authzn.enable-authzn", havingValue = "true", matchIfMissing = false)
@RequiredArgsConstructor
public class BearerTokenAuthorizationFilter extends OncePerRequestFilter {

    @Autowired
    private final LcmRestExceptionHandler handlerExceptionResolver;

    @Autowired
    private final JwtValidateService jwtValidatorService;

    @Autowired
    private final AuthPermissionService authPermissionService;

    @Autowired
    private final RequestMappingHandlerMapping requestMappingHandlerMapping;

    /**
     * Defaults to 0, which turns off the internal-port bypass in shouldNotFilter because that
     * check requires a positive port.
     */
    @Value("${internal.server.port:0}")
    private int internalPort;

    /**
     * The prefix match is case-sensitive and includes the trailing space, so a header such as
     * "bearer abc", or "Bearer" with nothing after it, is rejected.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        // 1. Skip filter for internal port requests (already authenticated by InternalAuthenticationFilter)
        if (internalPort > 0 && request.getLocalPort() == internalPort) {
            log.debug("BearerTokenAuthorizationFilter: Skipping filter for internal port {} request", internalPort);
            return true;
        }

        // Only the servlet path is compared against the skip patterns, so a context path in front
        // of it plays no part in the match.
        String servletPath = request.getServletPath();
        String remoteAddr = request.getRemoteAddr();

        // 2. Check exclusion list from configuration
        List<String> skipAuthPaths = authPermissionService.getPathsToSkipAuth();
        // With an empty list the loop is skipped; otherwise the first matching pattern ends the
        // check and the request gets no token validation.
        if (!skipAuthPaths.isEmpty()) {
            for (String excludedPath : skipAuthPaths) {
                if (pathMatcher.match(excludedPath, servletPath)) {
                    log.debug("Skipping filter for path: {} . ", servletPath);
                    return true;
                }
            }
        }

        // 3. Check if a handler exists for this request
        // If no handler is found, we should skip this filter so that MVC can return a 404
        // instead of this filter blocking with a 401
        try {
            HandlerExecutionChain handler = requestMappingHandlerMapping.getHandler(request);
            if (handler == null) {
                log.debug("No handler found for path: {}. Skipping security filter to allow 404 response.", servletPath);
                return true;
            }
        } catch (Exception e) {
            // A lookup failure is only logged and falls through to return false, so the request is
            // still filtered.
            log.debug("Could not determine handler for path: {}. Proceeding with security filter for safety.", servletPath);
        }

        log.debug("Bearer token filter will be applied for {} from {}.", servletPath, remoteAddr);
        return false;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        try {
            // Extract Authorization header
            String authHeader = request.getHeader(HttpHeaders.AUTHORIZATION);

            log.debug("JWT token authorization filtering");

            // A null header and a header without the exact prefix both end in the
            // JWTValidationException branch below, which writes the error response. For example,
            // "Bearer  abc " passes this check and yields the token "abc" after prefix removal and
            // strip.
            if (authHeader == null || !authHeader.startsWith(BEARER_PREFIX)) {
                log.error("Authorization header is missing or invalid");
                throw JWTValidationException.missingHeaderInToken();
            }

            // if authorization  header contains "Bearer " prefix, it will be removed. The output will containd trimmed token.
            String token = StringUtils.removeStart(authHeader, BEARER_PREFIX).strip();

            // Get supported authorization roles for this application
            Set<AuthorizationRole> supportedRoles = authPermissionService.getSupportedAuthorizationRoles();

            // An empty or null set only logs here. Processing continues, and the same set is still
            // passed to role extraction and to the support check below.
            if (CollectionUtils.isEmpty(supportedRoles)) {
            	log.error("Could not obtain valid roles/permissions for the Java app. Hence skipping the first level "
            			+ "authorization checks for the token received by the Java app. Proceeding and relying "
            			+ "on subsequent API level authorization checks. ");
            }

            // Validate the JWT and extract its claims
            JWTClaimsSet claimsSet = jwtValidatorService.validateToken(token);

            // Extract authorization roles from JWT token
            Set<AuthorizationRole> tokenRoles = JWTValidator.extractRolesFromClaimsSet(claimsSet, supportedRoles);

            // An empty result is rejected before the support check, so a token with no
            // recognizable roles fails with the missing-roles error rather than the mismatch
            // error.
            if (tokenRoles.isEmpty()) {
                log.error("No authorization roles found in JWT token.");
                throw JWTValidationException.missingRolesInToken();
            }

            log.debug("Token contains {} authorization roles", tokenRoles.size());
            tokenRoles.forEach(role -> log.debug("  - {}", role));

            // Validate that at least one token role is supported by this application
            Set<AuthorizationRole> validRoles = new HashSet<>();
            // Unsupported roles are dropped with a warning instead of failing the request. For
            // example, token roles {A, B} checked against supported roles {B, C} grant only B.
            for (AuthorizationRole tokenRole : tokenRoles) {

                if (supportedRoles.contains(tokenRole)) {
                    validRoles.add(tokenRole);
                    log.debug("Token role {} is supported by application", tokenRole);
                } else {
                    log.warn("Token contains unsupported authorization role: {}. This role will be ignored.", tokenRole);
                }
            }

            // This is reached when every token role was dropped above; the mismatch error carries
            // the string forms of both sets.
            if (validRoles.isEmpty()) {
                log.error("None of the token's authorization roles are supported by this application. Access denied.");
                log.error("Token roles: {}", tokenRoles);
                log.error("Supported roles: {}", supportedRoles);
                throw JWTValidationException.mismatchRolesInToken(supportedRoles.toString(), tokenRoles.toString());
            }

            log.trace("{} of {} token roles are valid for this application", validRoles.size(), tokenRoles.size());

            // Create Spring Security Authentication object to initialize Security Context...
            // ...for current request processing.
            // Only the valid roles (that are supported by this application) are granted
            if (SecurityContextHolder.getContext().getAuthentication() != null) {
                log.warn("Security Context for this request already exists. It will be overridden.");
            }

            // Each kept role becomes a SimpleGrantedAuthority named by toAuthorityName. Spring's
            // hasAnyRole in the @SecureBy* annotations compares against authority names carrying
            // its role prefix, so the names produced here decide which annotated methods pass.
            List<GrantedAuthority> authorities = validRoles.stream()
                    .map(role -> (GrantedAuthority) new SimpleGrantedAuthority(role.toAuthorityName()))
                    .collect(Collectors.toList());

            // The sub claim becomes the principal. Credentials are null because the token was
            // already validated, and this three-argument constructor marks the Authentication as
            // authenticated.
            String sub = claimsSet.getClaimAsString("sub");
            UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(sub, null,
                    authorities);

            // add other details
            Map<String, Object> details = new HashMap<>();
            // The details map holds the acct claim and the token type, so later code can read them
            // from the Authentication. getClaimAsString yields null for an absent claim, and that
            // null is stored as is.
            details.put("acct", claimsSet.getClaimAsString("acct"));
            details.put("tokenType", JWTValidator.extractTokenTypeFromClaimsSet(claimsSet));
            authToken.setDetails(details);

            // Set the Security Context
            SecurityContextHolder.getContext().setAuthentication(authToken);

            log.trace("Authorization details initialized in security context for user: {}", sub);

        } catch (JWTValidationException e) {
            // Validation errors from any step above land here. Returning without calling the chain
            // ends the request with the error body already written.
            log.error("JWT token validation failed {} ", e);
            handleException(response, e);
            return;
        } catch (Exception e) {
            // Any other exception, such as a runtime error from the services, is wrapped as an
            // unexpected-validation error so the client still receives the same JSON error shape.
            log.error("Unexpected error during authentication and authorization : {}", e.getMessage());
            JWTValidationException ex = JWTValidationException.unexpectedErrorInTokenValidation(e.getMessage());
            handleException(response, ex);
            return;
        }

        // Continue with the filter chain if authentication and authorization is successful
        filterChain.doFilter(request, response);
    }

    /**
     * Reuses the shared REST exception handler to get the status and the ErrorResponse body. It
     * then writes them straight to the servlet response, because this filter runs before MVC's own
     * exception handling.
     */
    private void handleException(HttpServletResponse response, LcmRestControllerException ex) throws IOException {
        ResponseEntity<ErrorResponse> httpResponse = handlerExceptionResolver
                .handleLcmRestControllerException(ex);

        ErrorResponse errorResponse = httpResponse.getBody();
        ObjectMapper mapper = new ObjectMapper();
        // Registered so that any java.time fields in ErrorResponse can be serialized by this
        // locally created mapper.
        mapper.registerModule(new JavaTimeModule());

        response.setStatus(httpResponse.getStatusCode().value());
        // This header is sent on every error path, including role mismatches, and names the bearer
        // scheme and the VCF realm.
        response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "Bearer realm=\"VCF\"");
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        // The body is written and flushed directly; nothing else writes to this response, because
        // the filter chain is not continued after an error.
        response.getWriter().write(mapper.writeValueAsString(errorResponse));
        response.getWriter().flush();
    }

}
